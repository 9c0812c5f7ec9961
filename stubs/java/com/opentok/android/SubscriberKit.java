// Stand-in for the OpenTok Android SDK (remote video): a plain view in place of the partner's video.
package com.opentok.android;

import android.content.Context;
import android.view.View;

public class SubscriberKit {

    public interface SubscriberListener {
        void onConnected(SubscriberKit subscriber);
        void onDisconnected(SubscriberKit subscriber);
        void onError(SubscriberKit subscriber, OpentokError error);
    }

    private final View mView;
    private final Stream mStream;
    SubscriberListener mListener;

    public SubscriberKit(Context context, Stream stream) {
        mView = new View(context);
        mStream = stream;
    }

    public void setSubscriberListener(SubscriberListener listener) {
        mListener = listener;
    }

    public View getView() {
        return mView;
    }

    public Stream getStream() {
        return mStream;
    }
}
