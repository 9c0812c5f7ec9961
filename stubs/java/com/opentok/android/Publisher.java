// Stand-in for the OpenTok Android SDK (camera publisher): the publisher an app creates.
package com.opentok.android;

import android.content.Context;

public class Publisher extends PublisherKit {

    public Publisher(Context context) {
        super(context);
    }

    // The plain view has no video to scale.
    public void setStyle(String key, String value) {
    }
}
