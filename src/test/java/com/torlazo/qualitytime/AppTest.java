package com.torlazo.qualitytime;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.BillingService;
import com.parse.ParseException;
import com.parse.ParseTestHelper;
import com.parse.ParseUser;
import com.torlazo.qualitytime.utils.PrefsManager;
import com.torlazo.qualitytime.utils.parse.ParseManager;
import com.torlazo.qualitytime.utils.pubnub.PubnubService;

import java.util.UUID;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/**
 * Base of the app's tests: the application starts as on a phone (QtlApplication points Parse at
 * the local backend); helpers wait for callbacks and play the host's part (alarms, services).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected final String run = UUID.randomUUID().toString().substring(0, 8);

    /** The host's media: every sound file plays, a day long (a looping player's restarts pile up). */
    @Before
    public void phoneHasMedia() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(86400000, 0));
    }

    @After
    public void resetApp() {
        ParseUser.logOut();
        ParseManager.setOther(null);
        BillingService.reset();
        com.facebook.Session.setDeviceAccount(null, null, null);
        com.google.android.gms.plus.PlusClient.setDeviceAccount(null, null, null);
        ParseTestHelper.reset();
        ReflectionHelpers.setStaticField(PrefsManager.class, "mInstance", null); // the next test is a new process
    }

    /** Runs the main looper until the condition holds; network callbacks arrive meanwhile. */
    public static void waitFor(String what, Callable<Boolean> condition) {
        long deadline = System.currentTimeMillis() + 20000;
        try {
            while (!condition.call()) {
                shadowOf(Looper.getMainLooper()).idle();
                if (System.currentTimeMillis() > deadline) fail("timed out waiting for " + what);
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper for a while (for things that have no visible end). */
    public static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A new account on the backend, signed up as SignupActivity does; it stays logged in. */
    protected ParseUser signUp(String name) throws ParseException {
        ParseUser.logOut();
        ParseUser user = ParseManager.createParseUser(name.toLowerCase() + run, "secret", name,
                ParseManager.PARSE_USER_TYPE.REGULAR);
        user.setEmail(name.toLowerCase() + run + "@example.com");
        user.signUp();
        user.put("objectId_copy", user.getObjectId());
        user.save();
        return user;
    }

    protected static ParseUser logIn(ParseUser user) throws ParseException {
        ParseUser.logOut();
        return ParseUser.logIn(user.getUsername(), "secret");
    }

    /** Builds and shows the next activity that the given one started, as the system would. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) fail("no activity started from " + from.getClass().getSimpleName());
        if (!expected.getName().equals(intent.getComponent().getClassName())) {
            fail("started " + intent.getComponent().getClassName() + ", expected " + expected.getName());
        }
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** The host's part: fires every alarm the app scheduled and starts the services asked for. */
    protected static void fireAlarmsAndServices() throws Exception {
        AlarmManager am = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager shadow = shadowOf(am);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadow.getScheduledAlarms()) {
            alarm.operation.send();
        }
        shadowOf(Looper.getMainLooper()).idle();
        Intent service;
        while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (service.getComponent().getClassName().equals(PubnubService.class.getName())) {
                Robolectric.buildService(PubnubService.class, service).create().startCommand(0, 1);
            }
        }
        settle(1500); // the PubNub client subscribes before anything is sent to it
    }
}
