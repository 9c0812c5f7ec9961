/*
 * Robolectric tests that open LivingRoomActivity through the login screen and check what the room
 * shows and does. One test checks that its items render the expected asset images and that taps
 * and partner messages change item states in both directions. Others check that furniture opens
 * the matching screen both locally and when the partner sends the action, that the closed room
 * drops its handler callbacks, and that the logout dialog can rate, cancel or log out. A Partner
 * built from two signed-up users exchanges broadcast actions with the room, and each test closes
 * it in a finally block.
 */
package com.torlazo.qualitytime.call;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.facebook.Session;
import com.parse.ParseUser;
import com.torlazo.qualitytime.AppTest;
import com.torlazo.qualitytime.Partner;
import com.torlazo.qualitytime.R;
import com.torlazo.qualitytime.auth.LoginActivity;
import com.torlazo.qualitytime.call.draw.DrawActivity;
import com.torlazo.qualitytime.call.eat.EatTogetherActivity;
import com.torlazo.qualitytime.call.extras.ClockActivity;
import com.torlazo.qualitytime.call.extras.LegalActivity;
import com.torlazo.qualitytime.call.extras.MapActivity;
import com.torlazo.qualitytime.call.extras.TvActivity;
import com.torlazo.qualitytime.call.games.ChooseGameActivity;
import com.torlazo.qualitytime.call.story.BookShelfActivity;
import com.torlazo.qualitytime.utils.parse.ParseManager;
import com.torlazo.qualitytime.utils.views.ClockWithSetTime;
import com.torlazo.qualitytime.utils.views.LogoutDialogActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Native graphics mode gives bitmaps real pixels, which the Bitmap.sameAs and Canvas comparisons
 * below depend on.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LivingRoomActivityTest extends AppTest {
    /**
     * Prefix for the room's broadcast actions; for example, Q + "CALL_LAMP_STATE" is the lamp's
     * state signal.
     */
    private static final String Q = "com.torlazo.qualitytime.";

    /** The app started from its launcher with a user logged in, as the user opens it. */
    private static LivingRoomActivity openApp() {
        // With a user already logged in, the login screen is expected to lead on to
        // LivingRoomActivity, which next returns.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        return next(login, LivingRoomActivity.class);
    }

    /** Whether the item shows that asset (decoded as LivingRoomItem decodes it). */
    private static boolean shows(View room, int id, String asset) throws Exception {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // sameAs also compares bitmap config, so the asset must be decoded as RGB_565 just as the
        // item decodes it, or identical pixels would still fail.
        opts.inPreferredConfig = Bitmap.Config.RGB_565;
        Bitmap image = BitmapFactory.decodeStream(app().getAssets().open(asset), null, opts);
        // getCurrent unwraps a container drawable to the frame actually shown, and the cast fails
        // the test if that frame is not a bitmap.
        return ((BitmapDrawable) ((ImageView) room.findViewById(id)).getDrawable().getCurrent()).getBitmap().sameAs(image);
    }

    private static Bitmap draw(View view) {
        // The view is laid out to a fixed 100x100 before drawing, because a view never laid out
        // has zero size and draws nothing.
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        view.layout(0, 0, 100, 100);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static String started(LivingRoomActivity room) {
        // Each call consumes the next started intent, so repeated calls walk the queue and return
        // null once it is empty.
        Intent intent = shadowOf(room).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void itemsShowAndTheirStatesAreSharedWithThePartner() throws Exception {
        ParseUser bob = signUp("Bob");
        ParseUser ann = signUp("Ann");
        ParseManager.setOther(bob);
        Partner partner = new Partner(bob, ann);
        // Every MediaPlayer created during the test has its shadow recorded, so the lamp's click
        // sound can be found after the taps.
        final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        try {
            // Bounds in whole seconds around opening the room; the clock must match some second in
            // this range.
            long before = Calendar.getInstance().getTimeInMillis() / 1000;
            final LivingRoomActivity room = openApp();
            long after = Calendar.getInstance().getTimeInMillis() / 1000;
            fireAlarmsAndServices();
            View root = room.getWindow().getDecorView();

            // Every ImageView directly in the content layout must have a drawable; a missing one
            // throws here and fails the test.
            ViewGroup layout = (ViewGroup) ((ViewGroup) room.findViewById(android.R.id.content)).getChildAt(0);
            for (int i = 0; i < layout.getChildCount(); i++) {
                if (layout.getChildAt(i) instanceof ImageView) assertNotNull(((ImageView) layout.getChildAt(i)).getDrawable().getCurrent());
            }

            // The clock shows the time it was opened at.
            Bitmap clock = draw(room.findViewById(R.id.imgLivingRoomClock));
            boolean onTime = false;
            // Tries each second from before to after and stops at the first match; for example,
            // before=100 and after=101 gives at most two reference clocks, drawn with the 12-hour
            // HOUR field.
            for (long s = before; s <= after && !onTime; s++) {
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(s * 1000);
                ClockWithSetTime now = new ClockWithSetTime(room, null);
                now.setTime(cal.get(Calendar.HOUR), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
                onTime = draw(now).sameAs(clock);
            }
            assertTrue("clock shows the time", onTime);

            // item, its signal CALL_<name>_STATE with INTENT_KEY_<name>_STATE, the image it starts with, the
            // state a tap sends and its image, the state the partner sends and its image
            Object[][] stateful = {
                    {R.id.imgLivingRoomWindow, "WINDOW", "lr_window_night.png", "2", "lr_window_night_rain.png", "10", "lr_window_day.png"},
                    {R.id.imgLivingRoomLamp, "LAMP", "lr_lamp.png", "2", "lr_lamp_off.png", "0", "lr_lamp.png"},
                    {R.id.imgLivingRoomCouchLeftLegs, "LEFT_LEG", "lr_leg_mother.png", "2", "lr_leg_grandma.png", "6", "lr_leg_grandpa.png"},
                    {R.id.imgLivingRoomCouchRightLegs, "RIGHT_LEG", "lr_leg_child_1.png", "2", "lr_leg_child_2.png", "4", "lr_leg_child_3.png"}};
            // Row columns are the view, the signal name, the first image, the state a tap sends,
            // the image after the tap, the state the partner sends and the image after it; for
            // LAMP, a tap sends "2" and shows lr_lamp_off.png, then the partner's "0" brings back
            // lr_lamp.png.
            for (Object[] item : stateful) {
                final int id = (Integer) item[0];
                String action = Q + "CALL_" + item[1] + "_STATE", key = "INTENT_KEY_" + item[1] + "_STATE";
                assertTrue((String) item[2], shows(root, id, (String) item[2]));
                room.findViewById(id).performClick();
                // The tap's broadcast must reach the partner with the new state as a string extra
                // under the item's key.
                assertEquals(item[3], partner.expect(action).getString(key));
                assertTrue((String) item[4], shows(root, id, (String) item[4]));
                partner.send(action, key, (String) item[5]);
                final String image = (String) item[6];
                // The partner's message arrives asynchronously, so the image is polled rather than
                // checked once.
                waitFor(image, () -> shows(root, id, image));
            }
            boolean lampSound = false;
            for (ShadowMediaPlayer p : players) {
                // The sound passes if any recorded player was loaded with the lamp-switch raw
                // resource and is started.
                lampSound |= p.getSourceResId() == R.raw.lr_sfx_lampswitch && p.getState() == ShadowMediaPlayer.State.STARTED;
            }
            assertTrue("lamp switch sound", lampSound);

            // Background music is held in the static CallActivity.mPlayer; muting sets its volume
            // to 0 and a second tap restores the volume it had before.
            ShadowMediaPlayer music = shadowOf(CallActivity.mPlayer);
            assertEquals(ShadowMediaPlayer.State.STARTED, music.getState());
            float volume = music.getLeftVolume();
            room.findViewById(R.id.btnLivingRoomMute).performClick();
            assertEquals(0f, music.getLeftVolume(), 0f);
            room.findViewById(R.id.btnLivingRoomMute).performClick();
            assertEquals(volume, music.getLeftVolume(), 0f);
            // A positive starting volume keeps the restore check from passing trivially as 0
            // equals 0.
            assertTrue(volume > 0);

            // The first back press only shows a toast and keeps the activity; the second finishes
            // it.
            room.onBackPressed();
            assertEquals("Please click BACK again to exit", ShadowToast.getTextOfLatestToast());
            assertFalse(room.isFinishing());
            room.onBackPressed();
            assertTrue(room.isFinishing());
        } finally {
            partner.close();
        }
    }

    @Test
    public void furnitureOpensTheSharedScreenHereAndOnThePartner() throws Exception {
        ParseUser bob = signUp("Bob");
        ParseUser ann = signUp("Ann");
        ParseManager.setOther(bob);
        Partner partner = new Partner(bob, ann);
        try {
            final LivingRoomActivity room = openApp();
            fireAlarmsAndServices();
            Object[][] screens = {
                    {R.id.imgLivingRoomBox, Q + "CALL_OPEN_BOX", LegalActivity.class},
                    {R.id.imgLivingRoomBookshelf, "com.torlazo.qualityime.CALL_OPEN_BOOKSHELF", BookShelfActivity.class},
                    {R.id.imgLivingRoomGames, Q + "CALL_OPEN_GAMES", ChooseGameActivity.class},
                    {R.id.imgLivingRoomDraw, Q + "CALL_OPEN_DRAW", DrawActivity.class},
                    {R.id.imgLivingRoomMap, Q + "CALL_OPEN_MAP", MapActivity.class},
                    {R.id.imgLivingRoomTable, Q + "CALL_OPEN_TABLE", EatTogetherActivity.class},
                    {R.id.imgLivingRoomTv, Q + "CALL_OPEN_TV", TvActivity.class},
                    {R.id.imgLivingRoomClock, Q + "CALL_OPEN_CLOCK", ClockActivity.class}};
            // For each piece of furniture, a tap must start its activity here and send its action
            // to the partner; the partner then sends the action back, which must start the same
            // activity again.
            for (Object[] screen : screens) {
                String action = (String) screen[1];
                room.findViewById((Integer) screen[0]).performClick();
                assertEquals(action, ((Class<?>) screen[2]).getName(), started(room));
                partner.expect(action);
                partner.send(action);
                // The partner's action arrives asynchronously, so the test waits for a started
                // activity before reading it.
                waitFor(action + " from the partner", () -> shadowOf(room).peekNextStartedActivity() != null);
                assertEquals(action, ((Class<?>) screen[2]).getName(), started(room));
            }
        } finally {
            partner.close();
        }
    }

    /** Whether the screen's handler still holds its repeating runnable. */
    public static boolean posted(Object screen, String handler, String runnable) {
        // Both fields are read by reflection, and the handler is asked whether the runnable is
        // still queued on it.
        return ((Handler) ReflectionHelpers.getField(screen, handler)).hasCallbacks(ReflectionHelpers.getField(screen, runnable));
    }

    @Test
    public void aFixedItemTakesAStateAndTheClosedRoomStopsItsTimers() throws Exception {
        signUp("Ann");
        // Built without the login screen; setup runs create, start and resume.
        ActivityController<LivingRoomActivity> room = Robolectric.buildActivity(LivingRoomActivity.class).setup();
        ImageView plant = room.get().findViewById(R.id.imgLivingRoomPlant);
        // A LivingRoomItem made over the plant with state 0 must show lr_plant.png.
        new LivingRoomItem(room.get(), plant, null, "lr_plant.png").setState(0);
        assertTrue(shows(room.get().getWindow().getDecorView(), R.id.imgLivingRoomPlant, "lr_plant.png"));
        // After the full pause, stop and destroy sequence, neither the clock handler nor the call
        // handler may still hold its runnable.
        room.pause().stop().destroy();
        assertFalse(posted(room.get(), "mClockHandler", "mUpdateTime"));
        assertFalse(posted(room.get(), "mCallHandler", "mCallStatusChecker"));
    }

    @Test
    public void logoutDialogRatesCancelsAndLogsOut() throws Exception {
        signUp("Ann");
        // With no active session, the login screen creates one, which logout must later close.
        Session.setActiveSession(null); // as in a new process: LoginActivity makes the session
        LivingRoomActivity room = openApp();
        assertFalse(Session.getActiveSession().isClosed());

        room.findViewById(R.id.btnLivingRoomLogout).performClick();
        // The logout button starts the dialog for a result, and that result is fed back to the
        // room by hand below.
        ShadowActivity.IntentForResult ask = shadowOf(room).getNextStartedActivityForResult();
        assertEquals(LogoutDialogActivity.class.getName(), ask.intent.getComponent().getClassName());
        LogoutDialogActivity dialog = Robolectric.buildActivity(LogoutDialogActivity.class, ask.intent).setup().get();
        // Rating stores PREFS_HAS_RATED and opens an ACTION_VIEW intent, but leaves the dialog
        // open.
        dialog.findViewById(R.id.btn_rate).performClick();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app()).getBoolean("PREFS_HAS_RATED", false));
        assertEquals(Intent.ACTION_VIEW, shadowOf(dialog).getNextStartedActivity().getAction());
        assertFalse(dialog.isFinishing());

        dialog.findViewById(R.id.alert_negative).performClick();
        // After the negative button, the room stays open and the user is still logged in.
        shadowOf(room).receiveResult(ask.intent, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
        assertFalse(room.isFinishing());
        assertNotNull(ParseUser.getCurrentUser());

        // A fresh dialog from the same intent drives the positive path.
        dialog = Robolectric.buildActivity(LogoutDialogActivity.class, ask.intent).setup().get();
        dialog.findViewById(R.id.alert_positive).performClick();
        assertTrue(dialog.isFinishing());
        // Confirming logs out the user, closes the session, starts the login screen and finishes
        // the room.
        shadowOf(room).receiveResult(ask.intent, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
        assertNull(ParseUser.getCurrentUser());
        assertTrue(Session.getActiveSession().isClosed());
        assertEquals(LoginActivity.class.getName(), started(room));
        assertTrue(room.isFinishing());
    }
}
