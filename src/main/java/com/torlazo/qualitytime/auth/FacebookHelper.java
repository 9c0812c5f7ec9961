/*
 * Drives Facebook login for a host activity through the Facebook SDK's single active Session. The
 * constructor restores or creates that session, and it opens the session silently when a cached
 * token is found. The login button opens the session with the email permission. The host must
 * forward onStart, onStop, onActivityResult and onSaveInstanceState so that the status callback
 * stays registered and login results reach the session. When the session opens,
 * SessionStatusCallback fetches the current user asynchronously and hands it to the host's
 * Callbacks; on failure it closes the progress dialog and shows the error.
 */
package com.torlazo.qualitytime.auth;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.List;

public class FacebookHelper {
    private Button vButton;
    private Context mContext;
    /**
     * One callback instance is used by every open request and by onStart/onStop, so removeCallback
     * in onStop removes the same object that onStart added.
     */
    private Session.StatusCallback mStatusCallback = new SessionStatusCallback();
    /**
     * Static, so the host set by the most recently built helper receives every Graph user result,
     * including results from callbacks of earlier instances.
     */
    private static Callbacks mCallbacks;

    /**
     * Created on each tap. A successful open does not dismiss it here; the host closes it through
     * hideProgressDialog once its own sign-in finishes.
     */
    protected ProgressDialog mConnectionProgressDialog;

    /**
     * The context must be an Activity that implements Callbacks, because it is cast to Activity
     * when the session is opened.
     */
    public FacebookHelper(Context context, Bundle savedInstanceState) {
        mContext = context;
        if (!(mContext instanceof Callbacks)) {
            throw new IllegalStateException("Activity must implement GooglePlusHelper.Callbacks");
        }
        mCallbacks = (Callbacks) mContext;

        // An already active session is kept as it is, so the restore and the silent open run only
        // when no session exists yet.
        Session session = Session.getActiveSession();
        if (session == null) {
            if (savedInstanceState != null) {
                session = Session.restoreSession(context, null, mStatusCallback, savedInstanceState);
            }
            Log.d("DEBUG", "b session = " + session);
            if (session == null) {
                session = new Session(context);
            }
            Log.d("DEBUG", "c session = " + session);
            Session.setActiveSession(session);

            // CREATED_TOKEN_LOADED means a token was found in the cache, so the session is opened
            // at once, without the user tapping the button.
            if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
                session.openForRead(new Session.OpenRequest((Activity) context).setCallback(mStatusCallback));
            }
            Log.d("DEBUG", "d session = " + session);
        }
    }

    public void setLoginButton(Button button) {
        vButton = button;
        vButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mConnectionProgressDialog = new ProgressDialog(mContext);
                mConnectionProgressDialog.setMessage("Signing in...");
                mConnectionProgressDialog.show();

                Session session = Session.getActiveSession();
                Log.d("DEBUG", "f session = " + session);
                // A session that is neither opened nor closed, such as a freshly created one, is
                // opened here with the email permission, which the email property read in
                // LoginActivity depends on.
                if (!session.isOpened() && !session.isClosed()) {
                    Session.OpenRequest request = new Session.OpenRequest((Activity) mContext);
                    request.setCallback(mStatusCallback);
                    List<String> perms = new ArrayList<String>();
                    perms.add("email");
                    request.setPermissions(perms);
                    session.openForRead(request);
                } else {
                    // Otherwise, when the session is already opened or closed, the SDK's
                    // openActiveSession is used with the login UI allowed.
                    Session.openActiveSession((Activity) mContext, true, mStatusCallback);
                }
            }
        });
    }

    /**
     * Pairs with onStop. Both assume an active session, and the constructor always sets one.
     */
    public void onStart() {
        Session.getActiveSession().addCallback(mStatusCallback);
    }

    public void onStop() {
        Session.getActiveSession().removeCallback(mStatusCallback);
    }

    /**
     * Forwarding the activity result lets the session finish a login started from the button,
     * which then fires the status callback.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Session.getActiveSession().onActivityResult((Activity) mContext, requestCode, resultCode, data);
    }

    /**
     * Stores the session in the bundle that the constructor later passes to Session.restoreSession
     * after the activity is recreated.
     */
    protected void onSaveInstanceState(Bundle outState) {
        Session session = Session.getActiveSession();
        Session.saveSession(session, outState);
    }

    public void hideProgressDialog() {
        if (mConnectionProgressDialog != null) {
            mConnectionProgressDialog.dismiss();
        }
    }

    private class SessionStatusCallback implements Session.StatusCallback {

        @Override
        public void call(Session session, SessionState state, Exception exception) {
            Log.d("DEBUG", "h session = " + session);
            if (session.isOpened()) {
                Request.newMeRequest(session, new Request.GraphUserCallback() {

                    @Override
                    public void onCompleted(GraphUser user, Response response) {
                        // A null user means the request returned no user, so nothing is reported
                        // and the dialog stays up.
                        if (user != null && mCallbacks != null) {
                            mCallbacks.onGraphUserLoaded(user);
                        }
                    }
                }).executeAsync();
            } else if (exception != null) {
                // Login cancelled or failed: the dialog closes and the user is told why.
                hideProgressDialog();
                Toast.makeText(mContext, exception.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }

    public interface Callbacks {
        public void onGraphUserLoaded(GraphUser user);
    }
}
