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
    private static int a = 4000;

    /**
     * A signal to disable the level-filtered logging.
     */
    private static boolean b = false;
    /**
     * same log level used in {@link Log}.
     */
    private static int c = Log.WARN;

    /**
     * A signal for logging statements passed with an explicit priority.
     */
    private static boolean d = false;

    /**
     * Current minimum priority for level-filtered logging, as a Log constant.
     */
    public static int c() {
        return c;
    }

    public static void a(String tag, String string, Throwable t) {
        b(Log.DEBUG, tag, string, t);
    }

    public static void a(String tag, String string) {
        b(Log.DEBUG, tag, string);
    }

    public static void b(String tag, String string, Throwable t) {
        b(Log.ERROR, tag, string, t);
    }

    public static void b(String tag, String string) {
        b(Log.ERROR, tag, string);
    }

    public static void d(String tag, String string) {
        b(Log.VERBOSE, tag, string);
    }

    public static void e(String tag, String string) {
        b(Log.WARN, tag, string);
    }

    public static void a(int priority, String tag, String string, Throwable t) {
        c(priority, tag, string, t);
    }

    public static void a(int priority, String tag, String string) {
        c(priority, tag, string);
    }

    /**
     * The throwable's stack trace follows the message after a newline, then the level filter
     * applies.
     */
    private static void b(final int priority, final String tag, final String message,
                          final Throwable throwable) {
        String messageStackTrace = message + "\n" + Log.getStackTraceString(throwable);
        b(priority, tag, messageStackTrace);
    }

    private static void b(int priority, String tag, String string) {
        // Only print when logging is not disabled and the priority reaches the log level.
        if (!b && (c <= priority)) {
            d(priority, tag, string);
        }
    }

    private static void c(final int priority, final String tag, final String message,
                          final Throwable throwable) {
        String messageStackTrace = message + "\n" + Log.getStackTraceString(throwable);

        c(priority, tag, messageStackTrace);
    }

    /**
     * Explicit-priority path: only d gates it, so neither the level c nor the flag b applies here.
     */
    private static void c(final int priority, final String tag, final String message) {
        if (d) {
            d(priority, tag, message);
        }
    }

    /**
     * Prints the message in chunks of at most a characters, always under the tag "FlurryAgent";
     * the tag argument is not used for printing.
     */
    private static void d(int priority, String tag, String string) {
        // A null or empty message prints nothing, because the loop never runs.
        int len = TextUtils.isEmpty(string) ? 0 : string.length();

        for (int pos = 0; pos < len; ) {
            // For example, with len 9000 and a 4000 the chunks are [0,4000), [4000,8000) and
            // [8000,9000).
            int endPos = a > (len - pos) ? len : pos + a;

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
