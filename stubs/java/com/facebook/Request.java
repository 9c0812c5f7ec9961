// Stand-in for the Facebook Android SDK 3.x (Graph API request): "me" answers with the account that opened the session.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

public class Request {

    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    private final Session mSession;
    private final GraphUserCallback mCallback;

    private Request(Session session, GraphUserCallback callback) {
        mSession = session;
        mCallback = callback;
    }

    public static Request newMeRequest(Session session, GraphUserCallback callback) {
        return new Request(session, callback);
    }

    /**
     * Answers from the session's stored account without the SDK's network call; a session that is
     * not open gives a null user.
     */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                String[] me = mSession.isOpened() ? mSession.mUser : null;
                GraphUser user = me == null ? null : new GraphUser(me[0], me[1], me[2]);
                mCallback.onCompleted(user, new Response());
            }
        });
    }
}
