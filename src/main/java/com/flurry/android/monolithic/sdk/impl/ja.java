package com.flurry.android.monolithic.sdk.impl;

import android.text.TextUtils;
import android.util.Log;

/**
 * A static abstraction for logging.
 * It has some utility methods to print a string in multiple chunks and add stack trace information.
 */
public final class ja {
    /**
     * Maximum length of one printed chunk.
     */
    private static int maxChunkLength = 4000;

    /**
     * A signal to disable the level-filtered logging.
     */
    private static boolean isLoggingDisabled = false;
    /**
     * same log level used in {@link Log}.
     */
    private static int logLevel = Log.WARN;

    /**
     * A signal for logging statements passed with an explicit priority.
     */
    private static boolean isPriorityLoggingEnabled = false;

    /**
     * Current minimum priority for level-filtered logging, as a Log constant.
     */
    public static int getLogLevel() {
        return logLevel;
    }

    public static void debug(String tag, String string, Throwable t) {
        logFiltered(Log.DEBUG, tag, string, t);
    }

    public static void debug(String tag, String string) {
        logFiltered(Log.DEBUG, tag, string);
    }

    public static void error(String tag, String string, Throwable t) {
        logFiltered(Log.ERROR, tag, string, t);
    }

    public static void error(String tag, String string) {
        logFiltered(Log.ERROR, tag, string);
    }

    public static void verbose(String tag, String string) {
        logFiltered(Log.VERBOSE, tag, string);
    }

    public static void warn(String tag, String string) {
        logFiltered(Log.WARN, tag, string);
    }

    public static void log(int priority, String tag, String string, Throwable t) {
        logWithPriority(priority, tag, string, t);
    }

    public static void log(int priority, String tag, String string) {
        logWithPriority(priority, tag, string);
    }

    /**
     * The throwable's stack trace follows the message after a newline, then the level filter
     * applies.
     */
    private static void logFiltered(final int priority, final String tag, final String message,
                                    final Throwable throwable) {
        String messageStackTrace = message + "\n" + Log.getStackTraceString(throwable);
        logFiltered(priority, tag, messageStackTrace);
    }

    private static void logFiltered(int priority, String tag, String string) {
        // Only print when logging is not disabled and the priority reaches the log level.
        if (!isLoggingDisabled && (logLevel <= priority)) {
            printInChunks(priority, tag, string);
        }
    }

    private static void logWithPriority(final int priority, final String tag,
                                        final String message, final Throwable throwable) {
        String messageStackTrace = message + "\n" + Log.getStackTraceString(throwable);

        logWithPriority(priority, tag, messageStackTrace);
    }

    /**
     * Explicit-priority path: only isPriorityLoggingEnabled gates it, so neither logLevel nor
     * isLoggingDisabled applies here.
     */
    private static void logWithPriority(final int priority, final String tag,
                                        final String message) {
        if (isPriorityLoggingEnabled) {
            printInChunks(priority, tag, message);
        }
    }

    /**
     * Prints the message in chunks of at most maxChunkLength characters, always under the tag
     * "FlurryAgent"; the tag argument is not used for printing.
     */
    private static void printInChunks(int priority, String tag, String string) {
        // A null or empty message prints nothing, because the loop never runs.
        int len = TextUtils.isEmpty(string) ? 0 : string.length();

        for (int pos = 0; pos < len; ) {
            // For example, with len 9000 and maxChunkLength 4000 the chunks are [0,4000),
            // [4000,8000) and [8000,9000).
            int endPos = maxChunkLength > (len - pos) ? len : pos + maxChunkLength;

            String substring = string.substring(pos, endPos);
            int rc = Log.println(priority, "FlurryAgent", substring);

            // Log.println returns the number of bytes written; a non-positive result stops the
            // remaining chunks.
            if (rc <= 0) {
                break;
            }

            pos = endPos;
        }
    }
}
