/*
 * Catches app pushes whose action ends in "_PARSE" and sends them out again under the plain
 * action, confined to this app's package. Only the "com.parse.Data" payload is copied to the new
 * intent.
 */
package com.torlazo.qualitytime.utils.parse;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.torlazo.qualitytime.utils.Utilities;

/**
 * BroadcastReceiver for receiving Parse related messages and forwarding
 * them under their original action.
 */
public class ParsePushReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Aborting stops other receivers from handling the suffixed broadcast, but this works only
        // when the broadcast is ordered.
        if (isOrderedBroadcast()) {
            abortBroadcast();
        }

        String action = ParseManager.deparsifyIntentAction(intent.getAction());
        Utilities.logD("ParsePushReceiveer " + action);

        Intent newIntent = new Intent();
        newIntent.setAction(action);
        // Setting the package limits delivery of the rebroadcast to this app's own receivers.
        newIntent.setPackage(context.getPackageName());
        newIntent.putExtra("com.parse.Data", intent.getExtras().getString("com.parse.Data"));
        context.sendOrderedBroadcast(newIntent, null);
    }
}
