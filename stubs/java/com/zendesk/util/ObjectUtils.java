/*
 * Stand-in for the maker's utility library (com.zendesk.util.ObjectUtils): hands on to the JDK.
 */
package com.zendesk.util;

import java.util.Objects;

public final class ObjectUtils {

    private ObjectUtils() {
    }

    public static boolean equals(Object first, Object second) {
        return Objects.equals(first, second);
    }
}
