// Stand-in for the OpenTok Android SDK (remote video): a subscriber to one stream.
package com.opentok.android;

import android.content.Context;

public class Subscriber extends SubscriberKit {

    public Subscriber(Context context, Stream stream) {
        super(context, stream);
    }
}
