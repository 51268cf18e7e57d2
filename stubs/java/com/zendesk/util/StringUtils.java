/*
 * Stand-in for the maker's utility library (com.zendesk.util.StringUtils): only the members the
 * chat library calls, written from its callers.
 */
package com.zendesk.util;

import java.util.ArrayList;
import java.util.List;

public final class StringUtils {

    private static final String CSV_SEPARATOR = ",";

    private StringUtils() {
    }

    public static boolean hasLength(String value) {
        return value != null && value.length() > 0;
    }

    public static boolean hasLengthMany(String... values) {
        for (String value : values) {
            if (!hasLength(value)) {
                return false;
            }
        }
        return true;
    }

    public static boolean isEmpty(String value) {
        return !hasLength(value);
    }

    public static boolean isNumeric(String value) {
        if (isEmpty(value)) {
            return false;
        }
        for (int i = 0; i < value.length(); i++) {
            if (!Character.isDigit(value.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Null becomes the empty string, so the value can be formatted into text as it is.
     */
    public static String ensureEmpty(String value) {
        return value == null ? "" : value;
    }

    /**
     * The reverse of {@link #toCsvString(List)}; null or empty text gives an empty list, and each
     * value is trimmed.
     */
    public static List<String> fromCsv(String csv) {
        List<String> values = new ArrayList<>();
        if (isEmpty(csv)) {
            return values;
        }
        for (String value : csv.split(CSV_SEPARATOR)) {
            if (hasLength(value.trim())) {
                values.add(value.trim());
            }
        }
        return values;
    }

    public static String toCsvString(List<String> values) {
        StringBuilder builder = new StringBuilder();
        for (String value : values) {
            if (builder.length() > 0) {
                builder.append(CSV_SEPARATOR);
            }
            builder.append(value);
        }
        return builder.toString();
    }
}
