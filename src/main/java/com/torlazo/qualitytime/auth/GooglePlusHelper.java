/*
 * Signs a user in with Google+ through a Play services PlusClient and reports the account name and
 * profile of the signed-in person to the host activity. A tap on the sign-in button builds and
 * connects a new client and shows a progress dialog. If the connection fails and the failure has a
 * resolution, the resolution is launched under request code 9000, and onActivityResult reconnects
 * when that request returns OK. Once connected, the helper loads the person "me" and passes it
 * with the account name to Callbacks.onPersonLoaded. The client lives in a static field, so every
 * instance shares it.
 */
package com.torlazo.qualitytime.auth;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.plus.PlusClient;
import com.google.android.gms.plus.model.people.Person;
import com.google.android.gms.plus.model.people.PersonBuffer;
import com.torlazo.qualitytime.utils.Utilities;

public class GooglePlusHelper implements GooglePlayServicesClient.ConnectionCallbacks,
        GooglePlayServicesClient.OnConnectionFailedListener, PlusClient.OnPeopleLoadedListener {
    private Context mContext;
    /**
     * Static, so init in any instance replaces the client, and onStop or disconnect on any
     * instance acts on the latest one.
     */
    private static PlusClient mPlusClient;
    /**
     * Set only on a tap, so onPeopleLoaded reports nothing for a connection made before any tap.
     */
    private Callbacks mCallbacks;

    private ProgressDialog mConnectionProgressDialog;
    private Button vSignInButton;

    public GooglePlusHelper(Context context) {
        mContext = context;
    }

    public void onStop() {
        if (mPlusClient != null) {
            mPlusClient.disconnect();
        }
    }

    /**
     * Builds a client that asks for the listed scopes and activity types, with this helper as both
     * connection and failure listener, and starts connecting. The outcome comes back through
     * onConnected or onConnectionFailed.
     */
    public void init() {
        // A client made earlier (an earlier tap) is replaced, so it is disconnected first.
        if (mPlusClient != null) {
            mPlusClient.disconnect();
        }
        mPlusClient = new PlusClient.Builder(mContext, this, this)
                .setScopes("https://www.googleapis.com/auth/plus.login", "https://www.googleapis.com/auth/appstate",
                        "https://www.googleapis.com/auth/plus.me").setActions("http://schemas.google.com/AddActivity",
                        "http://schemas.google.com/BuyActivity").build();
        mPlusClient.connect();

        // A fresh dialog is made on each call. The click handler shows it and hideProgressDialog
        // dismisses it.
        mConnectionProgressDialog = new ProgressDialog(mContext);
        mConnectionProgressDialog.setMessage("Signing in...");
    }

    public void setSignInButton(Button button) {
        vSignInButton = button;
        vSignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // init runs before the Callbacks check, so the client starts connecting even when
                // the check then throws.
                init();
                if (!(mContext instanceof Callbacks)) {
                    throw new IllegalStateException("Activity must implement GooglePlusHelper.Callbacks");
                }
                mCallbacks = (Callbacks) mContext;
                mConnectionProgressDialog.show();
            }
        });
    }

    /**
     * Only an OK result for the request code used in onConnectionFailed retries the connection.
     * Any other result, including a cancel, leaves the dialog showing.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 9000 && resultCode == Activity.RESULT_OK) {
            if (mPlusClient != null) {
                mPlusClient.connect();
            }
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // Failures are handled only while the dialog is showing, that is, during a sign-in the
        // user started; any other failure is ignored.
        if (mConnectionProgressDialog.isShowing()) {
            if (result.hasResolution()) {
                try {
                    result.startResolutionForResult((Activity) mContext, 9000);
                } catch (IntentSender.SendIntentException e) {
                    // If the resolution intent can't be sent, connecting again gives Play services
                    // another try, which may come back here with a new result.
                    mPlusClient.connect();
                }
            } else {
                hideProgressDialog();
                Toast.makeText(mContext, "Google+ sign-in failed", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        // The person arrives later through onPeopleLoaded; the lines below only log the client's
        // state.
        mPlusClient.loadPeople(this, "me");

        Utilities.logD(">>> G+ = " + mPlusClient.isConnected());
        Utilities.logD(">>> G+ = " + mPlusClient.getAccountName());
        Utilities.logD(">>> G+ = " + mPlusClient.getCurrentPerson());
    }

    @Override
    public void onDisconnected() {
        Toast.makeText(mContext, "User is disconnected!", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onPeopleLoaded(ConnectionResult status, PersonBuffer personBuffer, String nextPageToken) {
        Utilities.logD(">>> status = " + status + " personBuffer = " + personBuffer);

        // Any status other than SUCCESS is dropped without hiding the dialog.
        if (status.getErrorCode() == ConnectionResult.SUCCESS) {
            try {
                int count = personBuffer.getCount();
                assert (count == 1);

                // The first buffer entry is taken as the current user, since only "me" is
                // requested.
                Person person = personBuffer.get(0);
                if (mCallbacks != null) {
                    mCallbacks.onPersonLoaded(mPlusClient.getAccountName(), person);
                }
            } finally {
                // Closed in finally so the buffer is released even if the callback throws.
                personBuffer.close();
            }
        }
    }

    public void hideProgressDialog() {
        if (mConnectionProgressDialog != null) {
            mConnectionProgressDialog.dismiss();
        }
    }

    /**
     * Call only after init, since mPlusClient is null until then. The default account is cleared
     * before disconnecting, so the reconnect that follows runs without a stored account.
     */
    public void disconnect() {
        if (mPlusClient.isConnected()) {
            mPlusClient.clearDefaultAccount();
            mPlusClient.disconnect();
            mPlusClient.connect();
        }
    }

    public interface Callbacks {
        public void onPersonLoaded(String email, Person person);
    }
}
