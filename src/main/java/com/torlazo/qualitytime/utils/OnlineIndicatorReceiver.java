package com.torlazo.qualitytime.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.parse.ParseUser;

import java.util.Date;

/**
 * Receives the com.torlazo.qualitytime.ONLINE_INDICATOR_ALARM broadcast that LivingRoomActivity
 * repeats every 30 s. Saving the logged-in user refreshes its updatedAt, which the contacts list
 * compares to show who is online. The SDK skips saving an unchanged object, so the time is put
 * in "lastSeen" first.
 */
public class OnlineIndicatorReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ParseUser user = ParseUser.getCurrentUser();
        if (user != null) {
            user.put("lastSeen", new Date());
            user.saveInBackground();
        }
    }
}
