// Stand-in for the Facebook Android SDK 3.x (sign-in service): opening succeeds only with a Facebook account on the device, which a test puts there.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Session {

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static class OpenRequest {
        private StatusCallback mCallback;

        public OpenRequest(Activity activity) {
        }

        public OpenRequest setCallback(StatusCallback callback) {
            mCallback = callback;
            return this;
        }

        // The stand-in account grants every permission asked for.
        public OpenRequest setPermissions(List<String> permissions) {
            return this;
        }
    }

    private static final String SAVED_STATE = "com.facebook.sdk.Session.state";
    private static Session sActiveSession;
    // The account signed in to Facebook on the device: {id, name, email}, or null.
    private static String[] sDeviceAccount;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<StatusCallback> mCallbacks = new ArrayList<StatusCallback>();
    private SessionState mState = SessionState.CREATED;
    String[] mUser;

    /**
     * Loads no cached token, unlike the SDK, so a new session always starts in CREATED.
     */
    public Session(Context context) {
    }

    public static void setDeviceAccount(String id, String name, String email) {
        sDeviceAccount = id == null ? null : new String[] {id, name, email};
    }

    public static Session getActiveSession() {
        return sActiveSession;
    }

    public static void setActiveSession(Session session) {
        sActiveSession = session;
    }

    public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
        Session session = new Session(activity);
        setActiveSession(session);
        if (allowLoginUI) {
            session.openForRead(new OpenRequest(activity).setCallback(callback));
        }
        return session;
    }

    public static void saveSession(Session session, Bundle bundle) {
        if (session != null) {
            bundle.putString(SAVED_STATE, session.mState.name());
        }
    }

    /**
     * Restores only the saved state name and takes the current device account instead of a saved
     * token; cachingStrategy is ignored.
     */
    public static Session restoreSession(Context context, Object cachingStrategy, StatusCallback callback, Bundle bundle) {
        String state = bundle.getString(SAVED_STATE);
        if (state == null) {
            return null;
        }
        Session session = new Session(context);
        session.mState = SessionState.valueOf(state);
        session.mUser = sDeviceAccount;
        session.addCallback(callback);
        return session;
    }

    public SessionState getState() {
        return mState;
    }

    public boolean isOpened() {
        return mState.isOpened();
    }

    public boolean isClosed() {
        return mState.isClosed();
    }

    public void addCallback(StatusCallback callback) {
        if (callback != null && !mCallbacks.contains(callback)) {
            mCallbacks.add(callback);
        }
    }

    public void removeCallback(StatusCallback callback) {
        mCallbacks.remove(callback);
    }

    // Logging in answers at once from the device account; no login screen is started.
    public void openForRead(OpenRequest request) {
        addCallback(request.mCallback);
        mState = SessionState.OPENING;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mUser = sDeviceAccount;
                if (mUser != null) {
                    changeState(SessionState.OPENED, null);
                } else {
                    changeState(SessionState.CLOSED_LOGIN_FAILED, new Exception("No Facebook account on the device"));
                }
            }
        });
    }

    /**
     * Always false here, where the SDK would take its login activity's result.
     */
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void closeAndClearTokenInformation() {
        mUser = null;
        changeState(SessionState.CLOSED, null);
    }

    private void changeState(SessionState state, Exception exception) {
        mState = state;
        for (StatusCallback callback : new ArrayList<StatusCallback>(mCallbacks)) {
            callback.call(this, state, exception);
        }
    }
}
