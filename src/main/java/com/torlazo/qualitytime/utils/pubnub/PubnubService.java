/*
 * Each time PubnubAlarm starts it, this service subscribes the logged-in Parse user through
 * PubnubManager and runs a once-a-day interstitial check kept in default shared preferences.
 * Incoming JSON messages with an "action" field are re-sent as ordered broadcasts limited to this
 * app's package, and the remaining fields go in a "data" string extra. onStart writes the
 * preference flags before launching PushListener, whose background step reads them. Showing the
 * interstitial takes two ticks: one sets INTENT_KEY_SHOW_ON_NEXT_TICK once a day has passed, and a
 * later one broadcasts SHOW_INTERSTITIAL and records the time.
 */
package com.torlazo.qualitytime.utils.pubnub;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.torlazo.qualitytime.utils.Utilities;
import com.parse.ParseUser;
import com.pubnub.api.Callback;

import org.json.JSONObject;

/**
 * Pubnub service. Subscribes to the user's and notifications channel and
 * triggers the interstitial broadcast.
 */

public class PubnubService extends Service {

    PushListener mPushListener = new PushListener();

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound, so binding returns null.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Builds and configures the shared Pubnub client before the first subscribe needs it.
        PubnubManager.getInstance();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        Utilities.logD("Here onStart PubnubService");
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        // Cleared on every start, so the check in PushListener is open again on this tick.
        editor.putBoolean("PREFS_OPENED_INTERSTITIAL", false);
        // Each alarm tick starts the service again: the time of the last interstitial is kept, and
        // set to now only on the first start.
        editor.putLong("PREFS_LAST_INTERSTITIAL", prefs.getLong("PREFS_LAST_INTERSTITIAL", System.currentTimeMillis()));
        // commit is synchronous, so these values are stored before PushListener reads them on its
        // background thread.
        editor.commit();
        // An AsyncTask can execute only once, so each start builds a fresh PushListener.
        new PushListener().execute();
    }

    /**
     * Subscribes to appropriate channels
     */
    class PushListener extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                ParseUser user = ParseUser.getCurrentUser();

                // With no logged-in user no subscription is made, but the interstitial check below
                // still runs.
                if (user != null) {
                    PubnubManager.getInstance().subscribe(user,
                            new Callback() {
                                @Override
                                public void successCallback(
                                        String channel, Object message) {
                                    if (message instanceof JSONObject) {
                                        JSONObject data = (JSONObject) message;
                                        // remove both returns the action and strips it from the
                                        // message. So {fromId, toId, action: X} is broadcast as
                                        // action X with data {fromId, toId}.
                                        String action = (String) data.remove("action");
                                        Utilities.logD("Here successCallback received " + action + " with " + data);
                                        if (action != null) {
                                            Intent intent = new Intent();
                                            intent.setAction(action);
                                            // setPackage keeps delivery to receivers inside this
                                            // app.
                                            intent.setPackage(PubnubService.this.getPackageName());
                                            intent.putExtra("data", data.toString());
                                            // High priority receivers can take precedence in
                                            // ordered broadcasts.
                                            PubnubService.this.sendOrderedBroadcast(intent,
                                                    null);
                                        }
                                    }
                                }
                            });
                }
            } catch (Exception e) {
                // Any failure while subscribing is only printed, and the preference checks still
                // run.
                e.printStackTrace();
            }
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PubnubService.this);
            SharedPreferences.Editor editor = prefs.edit();
            boolean showNow = prefs.getBoolean("INTENT_KEY_SHOW_ON_NEXT_TICK", false);
            if (prefs.getBoolean("PREFS_OPENED_INTERSTITIAL", false) == false) {
                if (showNow) {
                    Intent intent = new Intent("com.torlazo.qualitytime.SHOW_INTERSTITIAL");
                    PubnubService.this.sendBroadcast(intent);
                    // Clearing the flag, marking the interstitial opened and recording now makes
                    // the next 24-hour count start from this broadcast.
                    editor.putBoolean("INTENT_KEY_SHOW_ON_NEXT_TICK", false);
                    editor.putBoolean("PREFS_OPENED_INTERSTITIAL", true);
                    editor.putLong("PREFS_LAST_INTERSTITIAL", System.currentTimeMillis());
                    editor.commit();
                } else {
                    long currentTime = System.currentTimeMillis();
                    long lastTime = prefs.getLong("PREFS_LAST_INTERSTITIAL", 0);
                    // at least one day since the last interstitial
                    if (currentTime - lastTime >= 86400000L) {
                        editor.putBoolean("INTENT_KEY_SHOW_ON_NEXT_TICK", true);
                        editor.commit();
                    }
                }
            }
            return true;
        }
    }

}
