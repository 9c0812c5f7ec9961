package com.parse;

/** Lives in package com.parse to reach the package-private Parse.destroy() between tests. */
public final class ParseTestHelper {
    private ParseTestHelper() {}

    public static void reset() {
        if (!Parse.isInitialized()) return;
        // Without a ConnectivityNotifier the command cache's onDestroy() throws, which would stop
        // Parse.destroy() half-way.
        ParseEventuallyQueue q = Parse.eventuallyQueue;
        Parse.eventuallyQueue = null;
        try {
            if (q != null) q.onDestroy();
        } catch (NullPointerException ignored) {
        }
        Parse.destroy();
    }
}
