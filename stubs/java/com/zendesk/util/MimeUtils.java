/*
 * Stand-in for the maker's utility library (com.zendesk.util.MimeUtils): hands on to the JDK's
 * file name map.
 */
package com.zendesk.util;

import java.net.URLConnection;

public final class MimeUtils {

    private MimeUtils() {
    }

    /**
     * Null when the JDK knows no type for the extension.
     */
    public static String guessMimeTypeFromExtension(String extension) {
        if (StringUtils.isEmpty(extension)) {
            return null;
        }
        return URLConnection.getFileNameMap().getContentTypeFor("file." + extension);
    }
}
