/*
 * Exercises the app's background work under Robolectric: the boot broadcast and its alarm, PubNub
 * signals turned into notifications, the saved online indicator and location, interstitial ads,
 * unzipping books and releasing sounds. Most tests sign up users, start the app from LoginActivity
 * or send signals from a Partner, then run alarms and services and poll with waitFor until the
 * expected effect shows. The ShownAd shadow keeps the ad unit passed to InterstitialAd.show in a
 * static field, so the ad tests clear it first and then compare it with the ad_unit string. Each
 * Partner is closed in a finally block, so a failing wait does not leave it open.
 */
package com.torlazo.qualitytime.utils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.android.gms.ads.InterstitialAd;
import com.parse.ParseGeoPoint;
import com.parse.ParseUser;
import com.torlazo.qualitytime.AppTest;
import com.torlazo.qualitytime.Partner;
import com.torlazo.qualitytime.R;
import com.torlazo.qualitytime.auth.LoginActivity;
import com.torlazo.qualitytime.call.LivingRoomActivity;
import com.torlazo.qualitytime.utils.parse.ParseManager;
import com.torlazo.qualitytime.utils.pubnub.PubnubAlarm;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;

/** What runs behind the screens: PubNub service, notifications, online indicator, location, ads. */
public class BackgroundTest extends AppTest {

    /**
     * Starts from the login screen and returns the LivingRoomActivity that next yields from it;
     * the tests call it only after signUp.
     */
    private static LivingRoomActivity openApp() {
        return next(Robolectric.buildActivity(LoginActivity.class).setup().get(), LivingRoomActivity.class);
    }

    /** The backend's message to every user, on the channel all phones listen to. */
    private static void publishToEveryone(JSONObject message) throws Exception {
        // URLEncoder writes a space as '+', which a URL path does not read as a space, so each '+'
        // becomes %20; a literal '+' in the JSON is already %2B, so only spaces are affected, e.g.
        // "Dinner time" reaches the path as Dinner%20time.
        String body = URLEncoder.encode(message.toString(), "UTF-8").replace("+", "%20");
        // Uses the PubNub REST publish path on a local server at port 8091, on the notifs channel;
        // the last path segment carries the encoded message.
        URL url = new URL("http://127.0.0.1:8091/publish/pub/YOUR_PUBNUB_SUBSCRIBE_KEY/0/notifs/0/" + body);
        ((HttpURLConnection) url.openConnection()).getInputStream().close();
    }

    /**
     * Only the notification with id 0 is looked at; the check re-reads it on every poll and tests
     * for null first, since nothing may have been posted yet.
     */
    private static Notification waitForNotification(final String title) {
        final NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(title, () -> shadowOf(nm).getNotification(0) != null
                && title.equals(shadowOf(shadowOf(nm).getNotification(0)).getContentTitle()));
        return shadowOf(nm).getNotification(0);
    }

    @Test
    public void afterBootPubnubSignalsBecomeNotificationsThatOpenTheLivingRoom() throws Exception {
        ParseUser bob = signUp("Bob");
        ParseUser ann = signUp("Ann");
        Partner partner = new Partner(bob, ann);
        try {
            // Idling the main looper after the boot broadcast lets its receivers run before the
            // scheduled alarm is peeked.
            app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
            shadowOf(Looper.getMainLooper()).idle();
            AlarmManager am = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
            // peekNextScheduledAlarm gives null when no alarm was set, so the test fails here
            // unless boot scheduled one, and the assertion then requires that it targets
            // PubnubAlarm.
            Intent alarm = shadowOf(shadowOf(am).peekNextScheduledAlarm().operation).getSavedIntent();
            assertEquals(PubnubAlarm.class.getName(), alarm.getComponent().getClassName());
            // Runs the scheduled alarm and the services before any signal is sent, which the waits
            // below rely on.
            fireAlarmsAndServices();

            partner.send("com.torlazo.qualitytime.CONTACT_REQUEST");
            waitForNotification("You have a new friend request");
            partner.send("com.torlazo.qualitytime.ACCEPT_CONTACT_REQUEST", "INTENT_KEY_OTHER_NAME", "Bob");
            waitForNotification("Bob accepted your friend request");
            // Appending run to the title ties the expected notification to this run of the test.
            publishToEveryone(new JSONObject().put("action", "qtl.notif").put("message", "Dinner time " + run));
            Notification notif = waitForNotification("Dinner time " + run);
            // The notification's content PendingIntent must open LivingRoomActivity, read from the
            // intent it saved.
            Intent open = shadowOf(notif.contentIntent).getSavedIntent();
            assertEquals(LivingRoomActivity.class.getName(), open.getComponent().getClassName());
        } finally {
            partner.close();
        }
    }

    @Test
    public void onlineIndicatorAndLocationAreSavedOnTheUser() throws Exception {
        final ParseUser ann = signUp("Ann");
        // Kept before the app runs, so the wait can tell a save made by the app from the one made
        // at signup.
        final Date saved = ann.getUpdatedAt();
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        openApp();
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(48.2);
        here.setLongitude(16.37);
        here.setTime(System.currentTimeMillis());
        // Feeds a fix to the GPS provider while the app is open, before alarms and services run.
        shadowOf(lm).simulateLocation(here);
        fireAlarmsAndServices();
        // Fetches the user again on each poll; the coordinates are compared exactly, so 48.2 and
        // 16.37 must come back unchanged.
        waitFor("user saved", () -> {
            ParseUser user = ParseUser.getQuery().get(ann.getObjectId());
            ParseGeoPoint at = user.getParseGeoPoint("location");
            return user.getUpdatedAt().after(saved) && user.getDate("lastSeen") != null
                    && at != null && at.getLatitude() == 48.2 && at.getLongitude() == 16.37;
        });
    }

    /** The ad service's part: the unit an ad is shown from, once the app shows it. */
    @Implements(InterstitialAd.class)
    public static class ShownAd {
        /**
         * Static so the test can read it without reaching the shadow instance; it keeps its value
         * between tests, which is why each ad test sets it to null first.
         */
        static String shown;
        private String unit;

        @Implementation
        protected void setAdUnitId(String adUnitId) {
            unit = adUnitId;
        }

        @Implementation
        protected void show() {
            // Copies the unit set on this ad, so shown stays null if show runs before setAdUnitId.
            shown = unit;
        }
    }

    @Test
    @Config(shadows = ShownAd.class)
    public void showInterstitialSignalShowsAnAd() throws Exception {
        ShownAd.shown = null;
        ParseUser bob = signUp("Bob");
        ParseUser ann = signUp("Ann");
        ParseManager.setOther(bob);
        Partner partner = new Partner(bob, ann);
        try {
            final LivingRoomActivity room = openApp();
            fireAlarmsAndServices();
            partner.send("com.torlazo.qualitytime.SHOW_INTERSTITIAL");
            // Passes only once the unit shown equals the app's ad_unit string, not just when some
            // ad was shown.
            waitFor("ad shown", () -> room.getString(R.string.ad_unit).equals(ShownAd.shown));
        } finally {
            partner.close();
        }
    }

    @Test
    @Config(shadows = ShownAd.class)
    public void aDayAfterTheLastAdTheAlarmShowsTheNext() throws Exception {
        ShownAd.shown = null;
        signUp("Ann");
        final LivingRoomActivity room = openApp();
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app());
        // Sets the last interstitial two days back (2 × 86,400,000 ms), so the next tick should
        // find an ad due.
        prefs.edit().putLong("PREFS_LAST_INTERSTITIAL", System.currentTimeMillis() - 2 * 86400000L).commit();
        fireAlarmsAndServices(); // this tick finds the day gone by
        // The first tick only raises this flag; the ad is shown on the second tick, so both ticks
        // are needed and in this order.
        waitFor("an ad due", () -> prefs.getBoolean("INTENT_KEY_SHOW_ON_NEXT_TICK", false));
        fireAlarmsAndServices(); // the next one shows it
        waitFor("ad shown", () -> room.getString(R.string.ad_unit).equals(ShownAd.shown));
    }

    @Test
    public void booksWithFoldersUnzip() throws Exception {
        // The archive has no .zip extension; getUnzippedPath is then asked for the target folder
        // from the same path.
        File zip = new File(app().getExternalFilesDir(null), "b-folders");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // A directory entry with no data, which unzip has to create as a folder, not as an
            // empty file.
            out.putNextEntry(new ZipEntry("pages/"));
            out.putNextEntry(new ZipEntry("pages/page1.png"));
            out.write(new byte[] {1, 2, 3});
            out.putNextEntry(new ZipEntry("more/page2.png")); // its folder has no entry of its own
            out.write(new byte[] {4});
        }
        assertTrue(Utilities.unzip(app(), zip.getPath()));
        File unzipped = Utilities.getUnzippedPath(zip.getPath());
        // The lengths 3 and 1 prove each file received all its bytes, including the one whose
        // folder came only from its path.
        assertEquals(3, new File(unzipped, "pages/page1.png").length());
        assertEquals(1, new File(unzipped, "more/page2.png").length());
    }

    @Test
    public void aSoundIsReleasedOnceItHasPlayed() {
        // Each source reports a 300 ms duration and no preparation delay, so playback ends well
        // within the one second idled below.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
        // Collects every player shadow as it is created; the assertions read the first, so
        // playSound is expected to create one.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        Utilities.playSound(app(), R.raw.noti);
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // END is the state after release, unlike PLAYBACK_COMPLETED, which a player that finished
        // but was not released would be left in.
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
    }
}
