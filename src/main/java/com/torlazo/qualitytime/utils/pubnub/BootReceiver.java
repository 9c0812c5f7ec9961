/*
 * Schedules a repeating wake-up alarm that broadcasts to PubnubAlarm, which in turn starts
 * PubnubService on every tick. onReceive fetches the AlarmManager into the am field first, because
 * setRepeatingAlarm reads that field and would fail if it were called before onReceive.
 */
package com.torlazo.qualitytime.utils.pubnub;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        setRepeatingAlarm(context);
    }

    AlarmManager am;

    /**
     * Schedules PubnubAlarm to fire every 5 minutes.
     */
    public void setRepeatingAlarm(Context context) {
        Intent intent = new Intent(context, PubnubAlarm.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        // The first tick fires at once, because the start time is the current time. After that it
        // repeats every 5 * 60 * 1000 = 300000 ms, and the wake-up type fires it even while the
        // device sleeps.
        am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 5 * 60 * 1000, pendingIntent);
    }
}
