/*
 * Stand-in for the maker's utility library (com.zendesk.util.CollectionUtils): only the members
 * the chat library calls.
 */
package com.zendesk.util;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

public final class CollectionUtils {

    private CollectionUtils() {
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isNotEmpty(Collection<?> collection) {
        return !isEmpty(collection);
    }

    /**
     * A read-only view; null gives an empty list.
     */
    public static <T> List<T> unmodifiableList(List<T> list) {
        return list == null ? Collections.<T>emptyList() : Collections.unmodifiableList(list);
    }
}
