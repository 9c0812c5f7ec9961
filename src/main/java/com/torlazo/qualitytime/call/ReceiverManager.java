/*
 * Turns three broadcast actions into a status-bar notification that opens LivingRoomActivity when
 * tapped. A friend request uses fixed text. An accepted request and a general notification parse
 * the "data" extra as JSON and take the name or message from it. A null or unknown action is
 * ignored, and on a JSON error the trace is printed and no notification is shown.
 */
package com.torlazo.qualitytime.call;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.torlazo.qualitytime.R;
import com.torlazo.qualitytime.utils.Utilities;

import org.json.JSONException;
import org.json.JSONObject;

public class ReceiverManager extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Utilities.logD(">>> onReceive " + intent);
        Utilities.logD(">>> onReceive " + action);
        if (action != null) {
        	if(action.equals("com.torlazo.qualitytime.CONTACT_REQUEST")) {
        		// 1. someone requested me as a friend
        		String text = "You have a new friend request";
        		createNotification(context, text);
        	} else if(action.equals("com.torlazo.qualitytime.ACCEPT_CONTACT_REQUEST")) {
        		// 2. someone accepted my friend request
        		try {
        			JSONObject data = new JSONObject(intent.getStringExtra("data"));
        			// The accepter's display name comes from this key inside the JSON payload, not
        			// from a separate intent extra.
        			String name = data.getString("INTENT_KEY_OTHER_NAME");
        			String text = name + " accepted your friend request";
        			createNotification(context, text);
        		} catch (JSONException e) {
        			e.printStackTrace();
        		}
        	} else if (action.equals("qtl.notif")) {
        		// This is a regular notification
        		try {
					JSONObject data = new JSONObject(intent.getStringExtra("data"));
					String text = data.getString("message");
					createNotification(context, text);
				} catch (JSONException e) {
					e.printStackTrace();
				}
        	}
        }
    }
    
    private void createNotification(Context context, String text) {
    	NotificationManager nf = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
    	Intent intent = new Intent(context, LivingRoomActivity.class);
    	// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every notification,
    	// updating it rather than creating a new one.
    	PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		// getNotification() builds the Notification from the builder's settings; setAutoCancel
		// removes it once the user taps it.
		Notification notif = new NotificationCompat.Builder(context)
			.setSmallIcon(R.drawable.ic_notification)
			.setTicker(text)
			.setContentTitle(text)
			.setAutoCancel(true)
			.setContentIntent(pIntent)
			.getNotification();
		// The fixed id 0 makes each new notification replace the previous one instead of stacking.
		nf.notify(0, notif);
    }
}
