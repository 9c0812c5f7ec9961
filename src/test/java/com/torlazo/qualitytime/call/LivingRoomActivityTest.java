package com.torlazo.qualitytime.call;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;

import com.facebook.Session;
import com.parse.ParseUser;
import com.torlazo.qualitytime.AppTest;
import com.torlazo.qualitytime.Partner;
import com.torlazo.qualitytime.R;
import com.torlazo.qualitytime.auth.LoginActivity;
import com.torlazo.qualitytime.auth.RateActivity;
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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LivingRoomActivityTest extends AppTest {
    private static final String Q = "com.torlazo.qualitytime.";

    @Before
    public void phoneHasMedia() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
    }

    /** The app started from its launcher with a user logged in, as the user opens it. */
    private static LivingRoomActivity openApp() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        return next(login, LivingRoomActivity.class);
    }

    private static Bitmap asset(String name) throws Exception {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inPreferredConfig = Bitmap.Config.RGB_565;
        return BitmapFactory.decodeStream(app().getAssets().open(name), null, opts);
    }

    private static boolean shows(View room, int id, String name) throws Exception {
        ImageView view = (ImageView) room.findViewById(id);
        return ((BitmapDrawable) view.getDrawable().getCurrent()).getBitmap().sameAs(asset(name));
    }

    private static Bitmap draw(View view) {
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        view.layout(0, 0, 100, 100);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static Class<?> started(LivingRoomActivity room) {
        Intent intent = shadowOf(room).getNextStartedActivity();
        return intent == null ? null : intent.getComponent() == null ? Intent.class : classOf(intent);
    }

    private static Class<?> classOf(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            return Intent.class;
        }
    }

    @Test
    public void itemsShowAndTheirStatesAreSharedWithThePartner() throws Exception {
        ParseUser bob = signUp("Bob");
        ParseUser ann = signUp("Ann");
        ParseManager.setOther(bob);
        Partner partner = new Partner(bob, ann);
        final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        try {
            long before = Calendar.getInstance().getTimeInMillis() / 1000;
            final LivingRoomActivity room = openApp();
            long after = Calendar.getInstance().getTimeInMillis() / 1000;
            fireAlarmsAndServices();
            View root = room.getWindow().getDecorView();

            Object[][] still = {{R.id.imgLivingRoomBg, "lr_wall.png"}, {R.id.imgLivingRoomFloor, "lr_floor.png"},
                    {R.id.imgLivingRoomBox, "lr_box.png"}, {R.id.imgLivingRoomBookshelf, "lr_shelf.png"},
                    {R.id.imgLivingRoomGames, "lr_games.png"}, {R.id.imgLivingRoomDraw, "lr_draw.png"},
                    {R.id.imgLivingRoomMap, "lr_map.png"}, {R.id.imgLivingRoomTable, "lr_table.png"},
                    {R.id.imgLivingRoomPhone, "lr_telephone.png"}, {R.id.imgLivingRoomTv, "lr_tv.png"},
                    {R.id.imgLivingRoomPlant, "lr_plant.png"}, {R.id.imgLivingRoomCouch, "lr_couch.png"},
                    {R.id.imgLivingRoomWindow, "lr_window_night.png"}, {R.id.imgLivingRoomLamp, "lr_lamp.png"},
                    {R.id.imgLivingRoomCouchLeftLegs, "lr_leg_mother.png"},
                    {R.id.imgLivingRoomCouchRightLegs, "lr_leg_child_1.png"}};
            for (Object[] item : still) assertTrue((String) item[1], shows(root, (Integer) item[0], (String) item[1]));

            // The clock shows the time it was opened at.
            Bitmap clock = draw(room.findViewById(R.id.imgLivingRoomClock));
            boolean onTime = false;
            for (long s = before; s <= after && !onTime; s++) {
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(s * 1000);
                ClockWithSetTime now = new ClockWithSetTime(room, null);
                now.setTime(cal.get(Calendar.HOUR), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
                onTime = draw(now).sameAs(clock);
            }
            assertTrue("clock shows the time", onTime);

            // id, signal, key, state a tap sends and its image, state the partner sends and its image
            Object[][] stateful = {
                    {R.id.imgLivingRoomWindow, "CALL_WINDOW_STATE", "INTENT_KEY_WINDOW_STATE", "2", "lr_window_night_rain.png", "10", "lr_window_day.png"},
                    {R.id.imgLivingRoomLamp, "CALL_LAMP_STATE", "INTENT_KEY_LAMP_STATE", "2", "lr_lamp_off.png", "0", "lr_lamp.png"},
                    {R.id.imgLivingRoomCouchLeftLegs, "CALL_LEFT_LEG_STATE", "INTENT_KEY_LEFT_LEG_STATE", "2", "lr_leg_grandma.png", "6", "lr_leg_grandpa.png"},
                    {R.id.imgLivingRoomCouchRightLegs, "CALL_RIGHT_LEG_STATE", "INTENT_KEY_RIGHT_LEG_STATE", "2", "lr_leg_child_2.png", "4", "lr_leg_child_3.png"}};
            for (Object[] item : stateful) {
                final int id = (Integer) item[0];
                room.findViewById(id).performClick();
                assertEquals(item[3], partner.expect(Q + item[1]).getString((String) item[2]));
                assertTrue((String) item[4], shows(root, id, (String) item[4]));
                partner.send(Q + item[1], (String) item[2], (String) item[5]);
                final String image = (String) item[6];
                waitFor(image, () -> shows(root, id, image));
            }
            boolean lampSound = false;
            for (ShadowMediaPlayer p : players) {
                lampSound |= p.getSourceResId() == R.raw.lr_sfx_lampswitch && p.getState() == ShadowMediaPlayer.State.STARTED;
            }
            assertTrue("lamp switch sound", lampSound);

            ShadowMediaPlayer music = shadowOf(CallActivity.mPlayer);
            assertEquals(ShadowMediaPlayer.State.STARTED, music.getState());
            float volume = music.getLeftVolume();
            room.findViewById(R.id.btnLivingRoomMute).performClick();
            assertEquals(0f, music.getLeftVolume(), 0f);
            room.findViewById(R.id.btnLivingRoomMute).performClick();
            assertEquals(volume, music.getLeftVolume(), 0f);
            assertTrue(volume > 0);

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
            for (Object[] screen : screens) {
                String action = (String) screen[1];
                room.findViewById((Integer) screen[0]).performClick();
                assertEquals(action, screen[2], started(room));
                partner.expect(action);
                partner.send(action);
                waitFor(action + " from the partner", () -> shadowOf(room).peekNextStartedActivity() != null);
                assertEquals(action, screen[2], started(room));
            }
        } finally {
            partner.close();
        }
    }

    @Test
    public void logoutDialogRatesCancelsAndLogsOut() throws Exception {
        signUp("Ann");
        LivingRoomActivity room = openApp();
        assertFalse(Session.getActiveSession().isClosed());

        room.findViewById(R.id.btnLivingRoomLogout).performClick();
        ShadowActivity.IntentForResult ask = shadowOf(room).getNextStartedActivityForResult();
        assertEquals(LogoutDialogActivity.class, classOf(ask.intent));
        LogoutDialogActivity dialog = Robolectric.buildActivity(LogoutDialogActivity.class, ask.intent).setup().get();
        dialog.findViewById(R.id.btn_rate).performClick();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app()).getBoolean("PREFS_HAS_RATED", false));
        assertEquals(Intent.ACTION_VIEW, shadowOf(dialog).getNextStartedActivity().getAction());
        assertFalse(dialog.isFinishing());

        dialog.findViewById(R.id.alert_negative).performClick();
        shadowOf(room).receiveResult(ask.intent, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
        assertFalse(room.isFinishing());
        assertNotNull(ParseUser.getCurrentUser());

        dialog = Robolectric.buildActivity(LogoutDialogActivity.class, ask.intent).setup().get();
        dialog.findViewById(R.id.alert_positive).performClick();
        assertTrue(dialog.isFinishing());
        shadowOf(room).receiveResult(ask.intent, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
        assertNull(ParseUser.getCurrentUser());
        assertTrue(Session.getActiveSession().isClosed());
        assertEquals(LoginActivity.class, started(room));
        assertTrue(room.isFinishing());
    }

    @Test
    public void ratePromptShowsOnEveryFifthOpenUntilRated() throws Exception {
        signUp("Ann");
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putInt("PREFS_APP_OPEN_COUNT", 3).commit();
        LivingRoomActivity room = openApp();
        assertNull(started(room));
        room = openApp();
        assertEquals(RateActivity.class, started(room));
        RateActivity rate = Robolectric.buildActivity(RateActivity.class).setup().get();
        rate.findViewById(R.id.rate_now_button).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(rate).getNextStartedActivity().getAction());
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putInt("PREFS_APP_OPEN_COUNT", 9).commit();
        room = openApp();
        assertNull(started(room));
    }
}
