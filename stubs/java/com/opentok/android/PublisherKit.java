// Stand-in for the OpenTok Android SDK (camera publisher): a plain view in place of the camera video.
package com.opentok.android;

import android.content.Context;
import android.view.View;

public class PublisherKit {

    public interface PublisherListener {
        void onStreamCreated(PublisherKit publisher, Stream stream);
        void onStreamDestroyed(PublisherKit publisher, Stream stream);
        void onError(PublisherKit publisher, OpentokError exception);
    }

    private final View mView;
    PublisherListener mListener;

    public PublisherKit(Context context) {
        mView = new View(context);
    }

    public void setPublisherListener(PublisherListener listener) {
        mListener = listener;
    }

    public View getView() {
        return mView;
    }
}
