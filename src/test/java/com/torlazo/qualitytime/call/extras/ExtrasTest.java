/*
 * Robolectric tests for the clock, map and TV screens that a call can open. Each in-call test
 * first runs inCall, which signs up the partner and then the user, registers the partner with
 * ParseManager, starts PubnubService and builds a Partner that sends and expects the call's
 * signals. Each test then drives one screen and checks what it shows, which signals it sends and
 * how it reacts to the partner's signals. The clock test replaces the default time zone, and
 * hangUp restores it and closes the Partner. FittedBounds records the bounds the map fits its
 * camera to, and field reads private state of screens, map and player by reflection.
 */
package com.torlazo.qualitytime.call.extras;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.youtube.player.YouTubePlayer;
import com.parse.ParseGeoPoint;
import com.parse.ParseUser;
import com.torlazo.qualitytime.AppTest;
import com.torlazo.qualitytime.Partner;
import com.torlazo.qualitytime.R;
import com.torlazo.qualitytime.call.CallActivity;
import com.torlazo.qualitytime.call.LivingRoomActivity;
import com.torlazo.qualitytime.call.LivingRoomActivityTest;
import com.torlazo.qualitytime.utils.parse.ParseManager;
import com.torlazo.qualitytime.utils.pubnub.PubnubService;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Issue 15: the clock, the map and the TV of a call. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExtrasTest extends AppTest {
    /**
     * Prefix of every call signal's action name, so Q + "CALL_SEND_TIME" is the full action that
     * Partner sends or expects.
     */
    static final String Q = "com.torlazo.qualitytime.";

    /**
     * JUnit builds a fresh instance for each test, so this holds the zone in force before that
     * test calls setDefault, and hangUp puts it back.
     */
    private final TimeZone zone = TimeZone.getDefault();
    /**
     * Set only by inCall; tests that only sign up leave it null, which is why hangUp checks it
     * before closing.
     */
    private Partner bob;

    @After
    public void hangUp() {
        TimeZone.setDefault(zone);
        if (bob != null) bob.close();
    }

    @Test
    public void clockShowsBothTimesAndBackClosesIt() throws Exception {
        inCall(null);
        // A zone where it is now 12:05:30 PM.
        long now = System.currentTimeMillis(), day = 86400000L;
        // Picks an offset that puts local time at 12:05:30 now: the target time of day minus the
        // current time, taken modulo a day. If the current UTC time of day is 09:00:00, the result
        // is 43530000 − 32400000 = 11130000 ms (+3h05m30s).
        long offset = Math.floorMod(12 * 3600000L + 5 * 60000L + 30000L - now, day);
        // Keeps the offset within ±12 h without changing the local time of day. At 20:00:00 UTC,
        // floorMod gives 57930000 ms (16h05m30s), which becomes −28470000 ms (−7h54m30s).
        if (offset >= day / 2) offset -= day;
        TimeZone.setDefault(new SimpleTimeZone((int) offset, "Test"));
        int hours = (int) (offset / 3600000L);

        ActivityController<ClockActivity> shown = Robolectric.buildActivity(ClockActivity.class).setup();
        ClockActivity clock = shown.get();
        assertEquals("Ann", text(clock, R.id.clock_name1));
        assertEquals("12:05 PM", text(clock, R.id.clock_time1));
        assertEquals("GMT " + (hours > 0 ? "+" : "") + hours, text(clock, R.id.clock_tz1));
        assertEquals("Bob", text(clock, R.id.clock_name2));
        // Opening the clock sends the user's own time to the partner as unpadded strings: "12",
        // "5", and the zone's whole hours.
        JSONObject sent = bob.expect(Q + "CALL_SEND_TIME");
        assertEquals("12", sent.getString("INTENT_KEY_OTHER_HOUR"));
        assertEquals("5", sent.getString("INTENT_KEY_OTHER_MINUTE"));
        assertEquals("" + hours, sent.getString("INTENT_KEY_OTHER_TZ"));

        bob.send(Q + "CALL_SEND_TIME", "INTENT_KEY_OTHER_HOUR", "15", "INTENT_KEY_OTHER_MINUTE", "7",
                "INTENT_KEY_OTHER_SECOND", "0", "INTENT_KEY_OTHER_TZ", "-5");
        // The partner's 15:07 must appear in 12-hour form as "3:07 PM"; the signal arrives
        // asynchronously, hence the wait.
        waitFor("the partner's time", () -> text(clock, R.id.clock_time2).equals("3:07 PM"));
        assertEquals("GMT -5", text(clock, R.id.clock_tz2));

        // Advancing the main looper by a minute must make the clock resend its time, which the
        // next line expects.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        bob.expect(Q + "CALL_SEND_TIME");
        clock.findViewById(R.id.backBtn).performClick();
        bob.expect(Q + "CALL_CLOSE_CLOCK");
        assertTrue(clock.isFinishing());
        shown.pause().stop().destroy();
        // After destroy, no mUpdateTime runnable may remain posted on mClockHandler, so the
        // per-minute update stops with the screen.
        assertFalse(LivingRoomActivityTest.posted(clock, "mClockHandler", "mUpdateTime"));
    }

    @Test
    public void clockOutsideACallShowsOnlyTheUser() throws Exception {
        // Signs up without inCall, so there is no partner and each of the partner's five views
        // checked below must be GONE.
        signUp("Ann");
        ClockActivity clock = Robolectric.buildActivity(ClockActivity.class).setup().get();
        assertEquals("Ann", text(clock, R.id.clock_name1));
        for (int id : new int[] {R.id.clock_name2, R.id.clock_clock2, R.id.clock_time2, R.id.clock_tz2, R.id.clock_dashedLine2}) {
            assertEquals(View.GONE, clock.findViewById(id).getVisibility());
        }
    }

    /** The maps service's part: the bounds the app fits the camera to. */
    @Implements(CameraUpdateFactory.class)
    public static class FittedBounds {
        static LatLngBounds fitted;

        @Implementation
        protected static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
            // Records the bounds, then runs the real factory method through Shadow.directlyOn so
            // the map still gets a working CameraUpdate.
            fitted = bounds;
            return Shadow.directlyOn(CameraUpdateFactory.class, "newLatLngBounds",
                    ClassParameter.from(LatLngBounds.class, bounds), ClassParameter.from(int.class, padding));
        }
    }

    @Test
    @Config(shadows = FittedBounds.class)
    public void mapShowsBothUsersAndMirrorsTheCamera() throws Exception {
        FittedBounds.fitted = null;
        inCall(new ParseGeoPoint(48.85, 2.35));
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        ShadowLocationManager device = shadowOf(lm);
        ActivityController<LivingRoomActivity> room = Robolectric.buildActivity(LivingRoomActivity.class).setup();
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(52.52);
        here.setLongitude(13.40);
        // Feeds the same fix to every provider so the app receives it whichever provider it
        // listens on.
        for (String provider : lm.getAllProviders()) device.simulateLocation(provider, here);
        ParseUser ann = ParseUser.getCurrentUser();
        waitFor("the location saved", () -> ann.has("location") && !ann.isDirty());
        assertEquals(52.52, ParseUser.getQuery().get(ann.getObjectId()).getParseGeoPoint("location").getLatitude(), 1e-6);

        room.get().findViewById(R.id.imgLivingRoomMap).performClick();
        MapActivity map = next(room.get(), MapActivity.class);
        // The room goes behind the map as it would on the device.
        room.pause().stop();
        GoogleMap google = ((MapView) map.findViewById(R.id.mapView)).getMap();
        waitFor("the camera fitted to both", () -> FittedBounds.fitted != null);
        assertEquals("[Ann, Bob]", markers(google).toString());
        LatLngBounds both = FittedBounds.fitted;
        // The partner at (48.85, 2.35) lies south-west of the user at (52.52, 13.40), so the two
        // points become the corners; 13.40 prints as "13.4" through double's toString.
        assertEquals("48.85 2.35 52.52 13.4", both.southwest.latitude + " " + both.southwest.longitude + " "
                + both.northeast.latitude + " " + both.northeast.longitude);

        // The down and up events of a short drag must make the map send its camera to the partner.
        touch(map.findViewById(R.id.mapView));
        JSONObject moved = bob.expect(Q + "CALL_MAP_MOVE");
        CameraPosition shown = google.getCameraPosition();
        assertEquals(shown.target.latitude, moved.getDouble("INTENT_KEY_MAP_LAT"), 1e-9);
        assertEquals(shown.target.longitude, moved.getDouble("INTENT_KEY_MAP_LON"), 1e-9);
        assertEquals(shown.zoom, moved.getDouble("INTENT_KEY_MAP_ZOOM"), 1e-3);

        bob.send(Q + "CALL_MAP_MOVE", "INTENT_KEY_MAP_BEARING", "30", "INTENT_KEY_MAP_ZOOM", "9", "INTENT_KEY_MAP_TILT", "10",
                "INTENT_KEY_MAP_LAT", "40.4", "INTENT_KEY_MAP_LON", "-3.7");
        // Zoom 9 marks that the partner's camera has been applied; the other fields are checked
        // only after that.
        waitFor("the partner's camera", () -> google.getCameraPosition().zoom == 9);
        CameraPosition camera = google.getCameraPosition();
        assertEquals(40.4, camera.target.latitude, 1e-9);
        assertEquals(-3.7, camera.target.longitude, 1e-9);
        assertEquals(30, camera.bearing, 0);
        assertEquals(10, camera.tilt, 0);

        map.findViewById(R.id.backBtn).performClick();
        bob.expect(Q + "CALL_CLOSE_MAP");
        assertTrue(map.isFinishing());
    }

    @Test
    public void mapAloneZoomsOnTheUser() throws Exception {
        ParseUser ann = signUp("Ann");
        // Without a stored location, no marker is placed.
        MapActivity nowhere = Robolectric.buildActivity(MapActivity.class).setup().get(); // no location stored yet
        assertEquals("[]", markers(((MapView) nowhere.findViewById(R.id.mapView)).getMap()).toString());
        ann.put("location", new ParseGeoPoint(52.52, 13.40));
        ann.save();
        MapActivity map = Robolectric.buildActivity(MapActivity.class).setup().get();
        MapView view = (MapView) map.findViewById(R.id.mapView);
        // Once the user has a location, the lone map zooms to level 15 on it with a single marker.
        waitFor("the camera on the user", () -> view.getMap().getCameraPosition().zoom == 15);
        assertEquals("[Ann]", markers(view.getMap()).toString());
        assertEquals(52.52, view.getMap().getCameraPosition().target.latitude, 1e-9);
    }

    @Test
    public void tvPlaysThePlaylistMutedAndTheRemoteGoesNext() throws Exception {
        inCall(null);
        TvActivity tv = Robolectric.buildActivity(TvActivity.class).setup().get();
        // The player is set asynchronously after the screen is set up, so the test waits for the
        // private field.
        waitFor("the player", () -> field(tv, TvActivity.class, "mYoutubePlayer") != null);
        YouTubePlayer player = (YouTubePlayer) field(tv, TvActivity.class, "mYoutubePlayer");
        assertEquals("PL7JAWfzwSLLgR_-MtNGjvyV4g_2-lxoiW", field(player, player.getClass(), "mPlaylistId"));
        // The call's static music player must be muted on both channels while the TV plays.
        android.media.MediaPlayer music = (android.media.MediaPlayer) field(null, CallActivity.class, "mPlayer");
        assertEquals(0f, shadowOf(music).getLeftVolume(), 0);
        assertEquals(0f, shadowOf(music).getRightVolume(), 0);

        View remote = tv.findViewById(R.id.extraItem);
        List<Object> videos = new ArrayList<Object>();
        for (int i = 0; i < 3; i++) {
            remote.performClick();
            videos.add(field(player, player.getClass(), "mIndex"));
        }
        // Each remote click advances the player's index, and the third wraps it back to 0.
        assertEquals("[1, 2, 0]", videos.toString());

        tv.findViewById(R.id.backBtn).performClick();
        bob.expect(Q + "CALL_CLOSE_TV");
        assertTrue(tv.isFinishing());
    }

    @Test
    public void partnerClosesTheClockMapAndTv() throws Exception {
        ParseGeoPoint home = new ParseGeoPoint(48.85, 2.35);
        inCall(home);
        // The user also gets a location so the map screen has something to show.
        ParseUser.getCurrentUser().put("location", home);
        // Pairs each screen with the signal the partner sends to close it.
        Object[][] screens = {{ClockActivity.class, "CALL_CLOSE_CLOCK"}, {MapActivity.class, "CALL_CLOSE_MAP"}, {TvActivity.class, "CALL_CLOSE_TV"}};
        for (Object[] screen : screens) {
            @SuppressWarnings("unchecked")
            ActivityController<? extends Activity> c = Robolectric.buildActivity((Class<? extends Activity>) screen[0]).setup();
            bob.send(Q + screen[1]);
            waitFor(screen[1].toString(), () -> c.get().isFinishing());
            // Each screen is torn down before the next one is built.
            c.pause().stop().destroy();
        }
    }

    /** Ann is in a call with Bob, who is at home if given; her phone listens to his signals. */
    private void inCall(ParseGeoPoint home) throws Exception {
        // The partner is signed up first and the user last, so the user is the current Parse user
        // when the call starts.
        ParseUser partner = signUp("Bob");
        if (home != null) {
            partner.put("location", home);
            partner.save();
        }
        ParseUser ann = signUp("Ann");
        ParseManager.setOther(partner);
        Robolectric.buildService(PubnubService.class).create().startCommand(0, 1);
        // Gives the PubNub client time to subscribe before the partner sends anything.
        settle(1500);
        bob = new Partner(partner, ann);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** A finger down and up on the view, as a short map gesture. */
    private static void touch(View view) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
        // Both events share down time t; the up event comes 300 ms later, 30 px right and 10 px
        // down.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, 80, 60, 0));
    }

    /** The titles of the markers the stand-in map keeps. */
    private static List<Object> markers(GoogleMap map) throws Exception {
        List<Object> titles = new ArrayList<Object>();
        // Reads the map's private mMarkers list and each marker's mTitle field by reflection.
        for (Object marker : (List<?>) field(map, GoogleMap.class, "mMarkers")) {
            titles.add(field(marker, marker.getClass(), "mTitle"));
        }
        return titles;
    }

    /** A field that the screen or the stand-in keeps to itself. */
    private static Object field(Object owner, Class<?> type, String name) throws Exception {
        // getDeclaredField finds only fields declared by that exact class, not inherited ones, so
        // callers pass the declaring class; a null owner reads a static field.
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }
}
