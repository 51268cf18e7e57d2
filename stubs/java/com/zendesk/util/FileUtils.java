/*
 * Stand-in for the maker's utility library (com.zendesk.util.FileUtils): only the member the chat
 * library calls.
 */
package com.zendesk.util;

public final class FileUtils {

    private FileUtils() {
    }

    /**
     * The text after the last dot, without the dot; empty when the name has none.
     */
    public static String getFileExtension(String fileName) {
        if (fileName == null) {
            return "";
        }
        int dot = fileName.lastIndexOf('.');
        return dot < 0 ? "" : fileName.substring(dot + 1);
    }
}
