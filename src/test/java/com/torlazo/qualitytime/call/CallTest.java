/*
 * Runs calls between two phones: the app, logged in as Ann, and a Partner for Bob's phone that
 * trades signals over the relay. Activities move by hand as the system would move them. open waits
 * for the started intent, pauses the current activity and builds the new one. back feeds a
 * finished activity's result below, and answer wraps a DialogActivity button press in both. A
 * ShadowMediaPlayer create listener tracks sounds. seconds advances the main looper so ring
 * timeouts fire without real waiting.
 */
package com.torlazo.qualitytime.call;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.opentok.android.Publisher;
import com.opentok.android.Session;
import com.parse.ParseCloud;
import com.parse.ParseGeoPoint;
import com.parse.ParseUser;
import com.torlazo.qualitytime.AppTest;
import com.torlazo.qualitytime.Partner;
import com.torlazo.qualitytime.R;
import com.torlazo.qualitytime.call.extras.LegalActivity;
import com.torlazo.qualitytime.call.extras.MapActivity;
import com.torlazo.qualitytime.call.extras.ScreenShotActivity;
import com.torlazo.qualitytime.contacts.ChooseCalleeActivity;
import com.torlazo.qualitytime.contacts.ContactsTest;
import com.torlazo.qualitytime.utils.parse.ParseManager;
import com.torlazo.qualitytime.utils.parse.objects.ParseTokboxSession;
import com.torlazo.qualitytime.utils.views.DialogActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CallTest extends AppTest {
    /**
     * Prefix of every signal action, so CALL_REQUEST travels under its package-qualified name.
     */
    private static final String Q = "com.torlazo.qualitytime.";
    /**
     * Matched against each player's source resource id in playing.
     */
    private static final int RINGING = 2131099660, BUSY = 2131099658;
    private final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
    private ParseUser bob, ann;
    private Partner bobPhone;

    @Before
    public void twoPhones() throws Exception {
        // The listener is installed before any activity runs, so every player the app creates is
        // recorded.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        PreferenceManager.getDefaultSharedPreferences(app()).edit() // no rating prompt, no welcome mail
                .putBoolean("PREFS_HAS_RATED", true).putBoolean("PREFS_PERSON_ADDED", true).commit();
        // Ann is signed up last, so she is the user the app runs as, while Partner listens on
        // Bob's channel and sends to Ann's.
        bob = signUp("Bob");
        ann = signUp("Ann");
        bobPhone = new Partner(bob, ann);
    }

    @After
    public void hangUpPartner() {
        // Stops the partner's polling thread so it does not run on into the next test.
        bobPhone.close();
    }

    private boolean playing(int sound) {
        for (ShadowMediaPlayer p : players) {
            // A sound counts only while its player is in STARTED; a stopped or paused player of
            // the same sound does not.
            if (p.getSourceResId() == sound && p.getState() == ShadowMediaPlayer.State.STARTED) return true;
        }
        return false;
    }

    private static ActivityController<LivingRoomActivity> livingRoom() throws Exception {
        ActivityController<LivingRoomActivity> room = Robolectric.buildActivity(LivingRoomActivity.class).setup();
        fireAlarmsAndServices();
        return room;
    }

    /** The activity the given one started, shown over it as the system would (the one below pauses). */
    private static <T extends Activity> ActivityController<T> open(final ActivityController<?> from, Class<T> cls) {
        waitFor(cls.getSimpleName(), () -> shadowOf(from.get()).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from.get()).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // Pausing the lower activity mirrors the system covering it.
        from.pause();
        return Robolectric.buildActivity(cls, intent).setup();
    }

    /** The finished activity goes; its result reaches the one below, which comes back. */
    private static void back(ActivityController<?> from, ActivityController<?> to) {
        assertTrue(from.get().isFinishing());
        // The finished activity is taken down before its result is delivered and the one below
        // resumes, the order the system keeps.
        from.pause().stop().destroy();
        shadowOf(to.get()).receiveResult(from.get().getIntent(), shadowOf(from.get()).getResultCode(),
                shadowOf(from.get()).getResultIntent());
        to.resume();
    }

    /** Presses a button of the dialog the activity started, hands the answer back; gives its title. */
    private static String answer(ActivityController<?> from, int button) {
        ActivityController<DialogActivity> dialog = open(from, DialogActivity.class);
        dialog.get().findViewById(button).performClick();
        back(dialog, from);
        // The title is read after back, from the destroyed dialog's views, which still hold their
        // text.
        return ((TextView) dialog.get().findViewById(R.id.alert_title)).getText().toString();
    }

    private static void seconds(int s) {
        // Runs on the main looper every task due within the span, so timeouts of that length fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(s));
    }

    @Test
    public void callFromTheLivingRoomPhoneRingsUntilAccepted() throws Exception {
        ContactsTest.request(ann, bob, "ACCEPTED");
        ActivityController<LivingRoomActivity> room = livingRoom();
        room.get().findViewById(R.id.imgLivingRoomPhone).performClick();
        ActivityController<ChooseCalleeActivity> choose = open(room, ChooseCalleeActivity.class);
        ContactsTest.search(choose.get(), "Bob", "Bob*");
        ((ListView) choose.get().findViewById(R.id.listContacts)).performItemClick(null, 0, 0);
        assertEquals("Call Bob", answer(choose, R.id.alert_positive));
        back(choose, room);

        final ActivityController<CallingActivity> calling = open(room, CallingActivity.class);
        // Bob's phone must receive the request addressed to him before ringing is checked.
        assertEquals(bob.getObjectId(), bobPhone.expect(Q + "CALL_REQUEST").getString("toId"));
        waitFor("ringing", () -> playing(RINGING));
        assertEquals("Bob", ((TextView) calling.get().findViewById(R.id.text_message)).getText().toString());

        bobPhone.send(Q + "CALL_PING"); // Bob's phone rings: with the ping back it keeps ringing past 30 s
        // mHasPing is read by reflection. The ping back must be recorded before the 30 s pass, or
        // the call ends unreached as in unansweredCallEndsBusyAndARejectedOneCloses.
        waitFor("ping back", () -> ReflectionHelpers.getField(calling.get(), "mHasPing"));
        seconds(30);
        assertTrue(playing(RINGING));
        // No dialog has started, so the call is still open past 30 s.
        assertNull(shadowOf(calling.get()).peekNextStartedActivity());

        bobPhone.send(Q + "CALL_ACCEPT");
        waitFor("accepted", () -> calling.get().isFinishing());
        // Accepting sets the call partner to Bob and stops the ring.
        assertEquals(bob.getObjectId(), ParseManager.getOther().getObjectId());
        assertFalse(playing(RINGING));
    }

    @Test
    public void incomingCallIsRejectedOrAnswered() throws Exception {
        ActivityController<LivingRoomActivity> room = livingRoom();
        bobPhone.send(Q + "CALL_REQUEST");
        ActivityController<CallingActivity> calling = open(room, CallingActivity.class);
        // An incoming request opens the call screen, which answers Bob with a ping and rings.
        bobPhone.expect(Q + "CALL_PING");
        assertTrue(playing(RINGING));
        calling.get().findViewById(R.id.btn_no).performClick();
        bobPhone.expect(Q + "CALL_REJECT");
        assertFalse(playing(RINGING));
        // Rejecting clears the call partner, and the accept in the second round sets it to Bob.
        assertNull(ParseManager.getOther());
        back(calling, room);

        bobPhone.send(Q + "CALL_REQUEST");
        calling = open(room, CallingActivity.class);
        bobPhone.expect(Q + "CALL_PING");
        calling.get().findViewById(R.id.btn_yes).performClick();
        bobPhone.expect(Q + "CALL_ACCEPT");
        assertTrue(calling.get().isFinishing());
        assertEquals(bob.getObjectId(), ParseManager.getOther().getObjectId());
    }

    /** The living room's phone, the callee Bob picked: the call screen opens. */
    private ActivityController<CallingActivity> dial(ActivityController<LivingRoomActivity> room) {
        room.get().findViewById(R.id.imgLivingRoomPhone).performClick();
        // The callee chooser is skipped by returning Bob's id as its result directly.
        Intent chooser = shadowOf(room.get()).getNextStartedActivity();
        shadowOf(room.get()).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().putExtra("INTENT_KEY_OTHER_USER_ID", bob.getObjectId()));
        ActivityController<CallingActivity> calling = open(room, CallingActivity.class);
        bobPhone.expect(Q + "CALL_REQUEST");
        waitFor("ringing", () -> playing(RINGING));
        return calling;
    }

    @Test
    public void unansweredCallEndsBusyAndARejectedOneCloses() throws Exception {
        ActivityController<LivingRoomActivity> room = livingRoom();
        final ActivityController<CallingActivity> unanswered = dial(room);
        unanswered.pause().resume(); // the screen goes off and on while it rings
        seconds(30);
        // With no ping back within 30 s, the ring gives way to the busy sound and the unreached
        // dialog.
        assertTrue(playing(BUSY));
        assertFalse(playing(RINGING));
        assertEquals("Bob cannot be reached", answer(unanswered, R.id.alert_negative));
        // Dismissing that dialog sends CALL_END to Bob, closes the screen and stops the busy
        // sound.
        bobPhone.expect(Q + "CALL_END");
        assertTrue(unanswered.get().isFinishing());
        assertFalse(playing(BUSY));
        back(unanswered, room);

        final ActivityController<CallingActivity> rejected = dial(room);
        // A rejection from Bob closes the call screen without the busy dialog and clears the
        // partner.
        bobPhone.send(Q + "CALL_REJECT");
        waitFor("rejected", () -> rejected.get().isFinishing());
        assertFalse(playing(RINGING));
        assertNull(ParseManager.getOther());
    }

    @Test
    public void rejectedBeforeTheCallerLoadedStaysSilent() throws Exception {
        final ActivityController<LivingRoomActivity> room = livingRoom();
        bobPhone.send(Q + "CALL_REQUEST");
        waitFor("the call screen", () -> shadowOf(room.get()).peekNextStartedActivity() != null);
        Intent call = shadowOf(room.get()).getNextStartedActivity();
        // Only create runs, so the activity has not started or resumed when the reject button is
        // pressed.
        CallingActivity calling = Robolectric.buildActivity(CallingActivity.class, call).create().get();
        calling.findViewById(R.id.btn_no).performClick(); // before Bob's name has loaded
        // The wait gives a late name lookup time to finish, and ringing must not start after the
        // rejection.
        settle(2000);
        assertFalse(playing(RINGING));
    }

    @Test
    public void aVideoSessionThatFailsAfterTheRoomClosedIsDropped() throws Exception {
        ParseUser cid = signUp("Cid");
        cid.delete(); // Cid closes his account while Ann's room calls him
        logIn(ann);
        ParseManager.setOther(cid);
        ActivityController<LivingRoomActivity> room = livingRoom();
        seconds(1);
        // The test has no assertion and passes when nothing thrown by the late work escapes after
        // the room is destroyed.
        room.pause().stop().destroy();
        settle(3000); // the session lookup and the cloud call fail after the video is gone
    }

    /** Bob's phone joins the video session and sends its camera: his video shows here. */
    private static void bobJoins(ParseTokboxSession session, LivingRoomActivity room) {
        // A second OpenTok session object joins the same session id with its token, as Bob's phone
        // would.
        Session bobVideo = new Session(app(), "YOUR_TOKBOX_API_KEY", session.getSessionId());
        bobVideo.connect(session.getToken());
        // Connecting completes on the main looper, so it is idled before publishing.
        shadowOf(Looper.getMainLooper()).idle();
        bobVideo.publish(new Publisher(app()));
        final ViewGroup partner = room.findViewById(R.id.subscriberview);
        // The living room adds one view for the partner's stream once it is received.
        waitFor("Bob's video", () -> partner.getChildCount() == 1);
    }

    private static void inCall(final ActivityController<LivingRoomActivity> room, boolean shown) {
        seconds(1); // the living room looks at the call once a second
        TextView indicator = room.get().findViewById(R.id.vLivingRoomCallIndicator);
        // The indicator, the video fragment and the own camera view must all agree with whether a
        // call is on.
        assertEquals(shown ? View.VISIBLE : View.GONE, indicator.getVisibility());
        if (shown) assertEquals("Bob", indicator.getText().toString());
        Fragment video = room.get().getFragmentManager().findFragmentById(R.id.frameLivingRoomVideo);
        assertEquals(shown, video instanceof VideoFragment);
        if (shown) {
            final ViewGroup own = room.get().findViewById(R.id.publisherview);
            waitFor("own camera", () -> own.getChildCount() == 1);
        }
    }

    @Test
    public void inACallTheLivingRoomShowsThePartnerAndBothVideos() throws Exception {
        ParseManager.setOther(bob);
        ActivityController<LivingRoomActivity> room = livingRoom();
        inCall(room, true);
        bobJoins(ParseManager.createTokboxSessionQuery(ann, bob).getFirst(), room.get()); // made by createTokboxSession

        room.pause().stop(); // a shared screen covers the living room, and the video ends
        final ViewGroup own = room.get().findViewById(R.id.publisherview), partner = room.get().findViewById(R.id.subscriberview);
        // Stopping removes both video views, and restart then resume must rebuild both.
        waitFor("no video", () -> own.getChildCount() + partner.getChildCount() == 0);
        room.restart().resume();
        waitFor("both videos back", () -> own.getChildCount() == 1 && partner.getChildCount() == 1);
    }

    @Test
    public void hangingUpEndsTheCallHereAndOnThePartnersPhone() throws Exception {
        HashMap<String, Object> withBob = new HashMap<String, Object>();
        withBob.put("userId", bob.getObjectId());
        ParseCloud.callFunction("createTokboxSession", withBob);
        // Two sessions exist for the pair and Bob joins only the second, so his video showing
        // proves the call took the newest.
        ParseTokboxSession newest = ParseCloud.callFunction("createTokboxSession", withBob);
        ParseManager.setOther(bob);
        ActivityController<LivingRoomActivity> room = livingRoom();
        inCall(room, true);
        bobJoins(newest, room.get()); // the call took the newest session the two have

        room.get().findViewById(R.id.imgLivingRoomPhone).performClick();
        // Confirming the end-call dialog sends CALL_END and clears the partner here.
        assertEquals("Are you sure you want to end the call?", answer(room, R.id.alert_positive));
        bobPhone.expect(Q + "CALL_END");
        assertNull(ParseManager.getOther());
        inCall(room, false);

        ParseManager.setOther(bob); // the next call Bob ends on his phone
        inCall(room, true);
        // In the reverse case, Bob's CALL_END alone must clear the call here.
        bobPhone.send(Q + "CALL_END");
        waitFor("call ended", () -> ParseManager.getOther() == null);
        inCall(room, false);
    }

    @Test
    public void theBoxShowsTheLegalNoticeUntilClosed() throws Exception {
        ParseManager.setOther(bob);
        ActivityController<LivingRoomActivity> room = livingRoom();
        room.get().findViewById(R.id.imgLivingRoomBox).performClick();
        // Opening the box signals Bob's phone as well as starting the legal screen.
        bobPhone.expect(Q + "CALL_OPEN_BOX");
        ActivityController<LegalActivity> legal = open(room, LegalActivity.class);
        ArrayList<View> notice = new ArrayList<View>();
        // Exactly one view in the legal screen carries the legal notice text.
        legal.get().getWindow().getDecorView().findViewsWithText(notice, legal.get().getString(R.string.legal_notice), View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, notice.size());
        legal.get().findViewById(R.id.backBtn).performClick();
        bobPhone.expect(Q + "CALL_CLOSE_BOX");
        back(legal, room);
        // Bob's open and close drive the same screen here, and his close finishes it.
        bobPhone.send(Q + "CALL_OPEN_BOX");
        final ActivityController<LegalActivity> again = open(room, LegalActivity.class);
        bobPhone.send(Q + "CALL_CLOSE_BOX");
        waitFor("the partner closes the box", () -> again.get().isFinishing());
    }

    /** The picture carries this image at x, y (a JPEG keeps the colours near). */
    private static void assertDrawn(Bitmap picture, Bitmap image, int x, int y) {
        // Sums absolute differences of the three low bytes (blue, green, red; alpha skipped) over
        // every pixel of the image.
        long diff = 0;
        for (int i = 0; i < image.getWidth(); i++) {
            for (int j = 0; j < image.getHeight(); j++) {
                int a = image.getPixel(i, j), b = picture.getPixel(x + i, y + j);
                for (int shift = 0; shift < 24; shift += 8) diff += Math.abs(((a >> shift) & 0xff) - ((b >> shift) & 0xff));
            }
        }
        // Passes when the mean per-channel difference is below 24; a 10 by 10 image allows a total
        // under 24 * 3 * 100 = 7200.
        assertTrue("mean difference " + diff / (3 * image.getWidth() * image.getHeight()),
                diff < 24L * 3 * image.getWidth() * image.getHeight());
    }

    @Test
    public void screenshotOfASharedScreenIsShownWithTheLogoAndTitle() throws Exception {
        // Ann's location is saved before the map opens.
        ann.put("location", new ParseGeoPoint(52.52, 13.40));
        ann.save();
        final MapActivity map = Robolectric.buildActivity(MapActivity.class).setup().get();
        map.findViewById(R.id.vScreenShot).performClick();
        waitFor("the screenshot", () -> shadowOf(map).peekNextStartedActivity() != null);
        Intent intent = shadowOf(map).getNextStartedActivity();
        assertEquals(ScreenShotActivity.class.getName(), intent.getComponent().getClassName());
        byte[] jpeg = intent.getByteArrayExtra("capture");
        Bitmap shot = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        View live = map.findViewById(R.id.mapView); // the capture shows the map's snapshot instead
        // The snapshot bitmap in extraBitmap has the live map's width, and the map view itself
        // stays visible.
        assertEquals(live.getWidth(), ((BitmapDrawable) ((ImageView) map.findViewById(R.id.extraBitmap)).getDrawable()).getBitmap().getWidth());
        assertEquals(View.VISIBLE, live.getVisibility());

        // The logo, then the title, centred along the bottom edge, 10 px apart.
        Bitmap logo = BitmapFactory.decodeResource(map.getResources(), R.drawable.ic_launcher);
        Bitmap title = BitmapFactory.decodeResource(map.getResources(), R.drawable.ic_launcher_title);
        // Centres logo, 10 px gap and title as one row: a 480 px shot with a 72 px logo and a 200
        // px title gives (480 - 200 - 72 - 10) / 2 = 99.
        int left = (shot.getWidth() - title.getWidth() - logo.getWidth() - 10) / 2;
        // The row sits 10 px above the bottom edge, with the title centred vertically on the logo.
        int top = shot.getHeight() - logo.getHeight() - 10;
        assertDrawn(shot, logo, left, top);
        assertDrawn(shot, title, left + logo.getWidth() + 10, top + (logo.getHeight() - title.getHeight()) / 2);

        ScreenShotActivity shown = Robolectric.buildActivity(ScreenShotActivity.class, intent).setup().get();
        Bitmap onScreen = ((BitmapDrawable) ((ImageView) shown.findViewById(R.id.screenShotImage)).getDrawable()).getBitmap();
        // The logo is found at the same place on screen, so the capture is shown unscaled.
        assertDrawn(onScreen, logo, left, top);
    }
}
