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

    /** Sets when the object was last saved, as an older copy of it (say, from the disk) has it. */
    public static void setUpdatedAt(ParseObject object, java.util.Date date) {
        object.setState(object.getState().newBuilder().updatedAt(date).build());
    }
}
