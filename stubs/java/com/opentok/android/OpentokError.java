// Stand-in for the OpenTok Android SDK: an error reported to a listener.
package com.opentok.android;

public class OpentokError {

    private final String mMessage;

    OpentokError(String message) {
        mMessage = message;
    }

    public String getMessage() {
        return mMessage;
    }
}
