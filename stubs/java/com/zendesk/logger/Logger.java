/*
 * Stand-in for the maker's logger (com.zendesk.logger.Logger): hands on to java.util.logging,
 * one JDK logger a tag.
 */
package com.zendesk.logger;

import java.util.logging.Level;

public final class Logger {

    private Logger() {
    }

    public static void d(String tag, String message, Object... args) {
        log(Level.FINE, tag, message, args);
    }

    public static void w(String tag, String message, Object... args) {
        log(Level.WARNING, tag, message, args);
    }

    public static void e(String tag, String message, Object... args) {
        log(Level.SEVERE, tag, message, args);
    }

    /**
     * The message is a format only when arguments are given; a trailing Throwable is logged with
     * its stack trace.
     */
    private static void log(Level level, String tag, String message, Object... args) {
        java.util.logging.Logger logger = java.util.logging.Logger.getLogger(tag);
        if (!logger.isLoggable(level)) {
            return;
        }
        String text = args.length == 0 ? message : String.format(message, args);
        Object last = args.length == 0 ? null : args[args.length - 1];
        if (last instanceof Throwable) {
            logger.log(level, text, (Throwable) last);
        } else {
            logger.log(level, text);
        }
    }
}
