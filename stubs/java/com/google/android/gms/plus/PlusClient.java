// Stand-in for Google Play services (Google+ PlusClient, sign-in service): connects only with a Google account on the device, which a test puts there.
package com.google.android.gms.plus;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.plus.model.people.Person;
import com.google.android.gms.plus.model.people.PersonBuffer;

import java.util.ArrayList;
import java.util.List;

public class PlusClient {

    public interface OnPeopleLoadedListener {
        void onPeopleLoaded(ConnectionResult status, PersonBuffer personBuffer, String nextPageToken);
    }

    public static class Builder {
        private final GooglePlayServicesClient.ConnectionCallbacks mCallbacks;
        private final GooglePlayServicesClient.OnConnectionFailedListener mFailedListener;

        /**
         * The context is not kept, unlike the real client, which binds to Google Play services
         * through it.
         */
        public Builder(Context context, GooglePlayServicesClient.ConnectionCallbacks callbacks,
                GooglePlayServicesClient.OnConnectionFailedListener failedListener) {
            mCallbacks = callbacks;
            mFailedListener = failedListener;
        }

        // The stand-in account grants every scope and action asked for.
        public Builder setScopes(String... scopes) {
            return this;
        }

        public Builder setActions(String... actions) {
            return this;
        }

        public PlusClient build() {
            return new PlusClient(mCallbacks, mFailedListener);
        }
    }

    // The Google account on the device: {id, displayName, email}, or null.
    private static String[] sDeviceAccount;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final GooglePlayServicesClient.ConnectionCallbacks mCallbacks;
    private final GooglePlayServicesClient.OnConnectionFailedListener mFailedListener;
    private boolean mConnecting;
    private boolean mAccountCleared;
    private String[] mAccount;

    private PlusClient(GooglePlayServicesClient.ConnectionCallbacks callbacks,
            GooglePlayServicesClient.OnConnectionFailedListener failedListener) {
        mCallbacks = callbacks;
        mFailedListener = failedListener;
    }

    /**
     * Not part of the real PlusClient: tests call it to put an account on the device or, with a
     * null id, to remove it, and every later connect reads it.
     */
    public static void setDeviceAccount(String id, String name, String email) {
        sDeviceAccount = id == null ? null : new String[] {id, name, email};
    }

    public void connect() {
        mConnecting = true;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!mConnecting) {
                    return;
                }
                mConnecting = false;
                if (sDeviceAccount == null || mAccountCleared) {
                    mFailedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED));
                } else {
                    mAccount = sDeviceAccount;
                    mCallbacks.onConnected(null);
                }
            }
        });
    }

    public void disconnect() {
        mConnecting = false;
        mAccount = null;
    }

    public boolean isConnected() {
        return mAccount != null;
    }

    // This client asks for an account again before it connects.
    public void clearDefaultAccount() {
        mAccountCleared = true;
    }

    public String getAccountName() {
        return mAccount == null ? null : mAccount[2];
    }

    public Person getCurrentPerson() {
        return mAccount == null ? null : new Person(mAccount[0], mAccount[1]);
    }

    // Only the signed-in person ("me" or their id) is known to the stand-in.
    public void loadPeople(final OnPeopleLoadedListener listener, final String... personIds) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mAccount == null) {
                    listener.onPeopleLoaded(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED), null, null);
                    return;
                }
                List<Person> people = new ArrayList<Person>();
                for (String id : personIds) {
                    if (id.equals("me") || id.equals(mAccount[0])) {
                        people.add(getCurrentPerson());
                    }
                }
                listener.onPeopleLoaded(new ConnectionResult(ConnectionResult.SUCCESS), new PersonBuffer(people), null);
            }
        });
    }
}
