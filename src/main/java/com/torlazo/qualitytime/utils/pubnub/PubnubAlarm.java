/*
 * Receives each alarm tick scheduled by BootReceiver and starts PubnubService, so the service's
 * onStart runs once per tick.
 */
package com.torlazo.qualitytime.utils.pubnub;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PubnubAlarm extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Create an Intent to start the PubnubService
        Intent myIntent = new Intent(context, PubnubService.class);

        context.startService(myIntent);
    }
}
