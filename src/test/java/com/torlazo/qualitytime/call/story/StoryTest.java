/*
 * Tests the bookshelf and the shared story reader during a call. Ann's phone runs the activities,
 * while a Partner for Bob sends, or waits for, the signals named by OPEN, PAGE, CLOSE and
 * CLOSE_SHELF. inCall() runs first in every test: it signs both users up, starts the PubNub
 * service and creates bob. Books reach the reader through a download that download() completes in
 * DownloadManager's place. Pages are then checked by drawing views into bitmaps and sampling pixel
 * colours, which relies on the native graphics mode set on the class. players records each media
 * player created, so sounds can be checked.
 */
package com.torlazo.qualitytime.call.story;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.vending.billing.BillingService;
import com.parse.ParseSession;
import com.parse.ParseUser;
import com.torlazo.qualitytime.AppTest;
import com.torlazo.qualitytime.Partner;
import com.torlazo.qualitytime.R;
import com.torlazo.qualitytime.call.extras.ScreenShotActivity;
import com.torlazo.qualitytime.utils.curl.CurlView;
import com.torlazo.qualitytime.utils.parse.ParseManager;
import com.torlazo.qualitytime.utils.parse.objects.ParsePurchaseItem;
import com.torlazo.qualitytime.utils.pubnub.PubnubService;
import com.torlazo.qualitytime.utils.views.DialogActivity;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Issue 14: the bookshelf, a story book read together, the screenshot of a page. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StoryTest extends AppTest {
    // garden.zip holds four pages, one plain colour each.
    static final int RED = 0xffe65050, GREEN = 0xff50a050, BLUE = 0xff5050dc, YELLOW = 0xffdcc83c, WHITE = 0xffffffff;
    /**
     * Signal names that Bob's side sends with send() or waits for with expect().
     */
    static final String OPEN = "com.torlazo.qualitytime.CALL_OPEN_BOOK", PAGE = "com.torlazo.qualitytime.CALL_CHANGE_PAGE",
            CLOSE = "com.torlazo.qualitytime.CALL_CLOSE_BOOK", CLOSE_SHELF = "com.torlazo.qualityime.CALL_CLOSE_BOOKSHELF";

    private Partner bob;
    /**
     * Filled by the create listener set before each test; only the page-turn sound check reads it.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();

    @Before
    public void soundsPlay() {
        // Registered before each test, so players made by any activity are recorded from the
        // start.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    @After
    public void hangUp() {
        // bob stays null when a test fails before inCall() completes, and then nothing is closed.
        if (bob != null) bob.close();
    }

    @Test
    public void freeBookOpensAndItsPagesTurnOnBothPhones() throws Exception {
        inCall();
        // shelf() returns only once the loading overlay is gone, so the titles and icons are in
        // place.
        ActivityController<BookShelfActivity> shelf = shelf();
        assertEquals("The Little Garden", title(shelf.get(), 0));
        assertEquals("The Sea Voyage", title(shelf.get(), 1));
        icon(shelf.get(), 0).performClick();
        // The book id Bob receives must match the one the reader is started with, which is checked
        // once the reader exists.
        String bookId = bob.expect(OPEN).getString("INTENT_KEY_BOOK_ID");
        StoryModeActivity story = next(shelf.get(), StoryModeActivity.class);
        // The shelf goes to the background, as it would once the reader covers it.
        shelf.pause().stop();
        assertEquals(bookId, story.getIntent().getStringExtra("INTENT_KEY_BOOK_ID"));

        CurlView curl = download(story);
        // Before any turn, index 0 shows white at a quarter across and the red cover at three
        // quarters; download() already waited for the red.
        assertEquals(WHITE, colour(curl, 0.25f));
        story.findViewById(R.id.zoomButton).performClick();
        View zoom = story.findViewById(R.id.vZoomImage);
        // colour() cannot sample a view with no size, because Bitmap.createBitmap rejects a zero
        // width, so the zoom must be laid out first.
        waitFor("the zoom", () -> zoom.getWidth() > 0);
        assertEquals(RED, colour(zoom, 0.1f));

        story.findViewById(R.id.buttonNext).performClick();
        // Page indexes travel as strings. The first turn goes from 0 to 1 and shows green on the
        // left and blue on the right, in both the page view and the zoom.
        assertEquals("1", bob.expect(PAGE).getString("INTENT_KEY_PAGE"));
        assertEquals(GREEN, colour(curl, 0.25f));
        assertEquals(BLUE, colour(curl, 0.75f));
        assertEquals(GREEN, colour(zoom, 0.1f));
        assertEquals(BLUE, colour(zoom, 0.9f));

        bob.send(PAGE, "INTENT_KEY_PAGE", "2");
        // A page set by Bob is applied asynchronously, so the test waits for the page view's index
        // before sampling.
        waitFor("the partner's page", () -> curl.getCurrentIndex() == 2);
        assertEquals(YELLOW, colour(curl, 0.25f));
        // The page-turn sound counts only if a player created for that resource was actually
        // started.
        assertTrue(players.stream().anyMatch(p -> p.getSourceResId() == R.raw.se_page_transition
                && p.getState() == ShadowMediaPlayer.State.STARTED));
    }

    @Test
    public void paidBookOpensOnlyOnceOwned() throws Exception {
        inCall();
        ActivityController<BookShelfActivity> shelf = shelf();
        // The free first book has no pin image and the paid second one has one, which tells them
        // apart before any tap.
        assertNull(pin(shelf.get(), 0).getDrawable());
        assertNotNull(pin(shelf.get(), 1).getDrawable());
        icon(shelf.get(), 1).performClick();
        waitFor("the refusal", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // Without ownership, the tap ends in a purchase error and no reader is started.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Error purchasing"));
        assertNull(shadowOf(shelf.get()).getNextStartedActivity());
        bob.send(CLOSE_SHELF);
        waitFor("the partner closing the shelf", () -> shelf.get().isFinishing());

        // Once the book is marked owned, a fresh shelf drops the pin, and the same tap opens the
        // reader with the id Bob also receives.
        BillingService.markOwned("book_sea");
        BookShelfActivity owned = shelf().get();
        assertNull(pin(owned, 1).getDrawable());
        icon(owned, 1).performClick();
        Intent open = shadowOf(owned).getNextStartedActivity();
        assertEquals(StoryModeActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(open.getStringExtra("INTENT_KEY_BOOK_ID"), bob.expect(OPEN).getString("INTENT_KEY_BOOK_ID"));
    }

    @Test
    public void shelfSaysWhenTheBooksFailToLoad() throws Exception {
        inCall();
        ParseSession.getQuery().getFirst().delete(); // the backend ends the session
        // With no session the shelf's load fails. shelf() still returns because the overlay is
        // hidden after the failure as well, and the alert holds the reason.
        shelf();
        assertNotNull("an error is shown", ShadowAlertDialog.getLatestAlertDialog());
        String said = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(said, said.startsWith("Failed to load the books"));
    }

    @Test
    public void partnerOpensTheBookAndBackClosesTheShelfOnBoth() throws Exception {
        inCall();
        BookShelfActivity shelf = shelf().get();
        bob.send(OPEN, "INTENT_KEY_BOOK_ID", "b123");
        waitFor("the book", () -> shadowOf(shelf).peekNextStartedActivity() != null);
        Intent open = shadowOf(shelf).getNextStartedActivity();
        assertEquals(StoryModeActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("b123", open.getStringExtra("INTENT_KEY_BOOK_ID"));
        // Back on the shelf both tells Bob to close his shelf and finishes this one.
        shelf.findViewById(R.id.buttonBack).performClick();
        bob.expect(CLOSE_SHELF);
        assertTrue(shelf.isFinishing());
    }

    @Test
    public void bookOnTheDeviceOpensAtOnceTurnsBySwipeAndClosesOnBoth() throws Exception {
        inCall();
        String bookId = gardenId();
        ActivityController<StoryModeActivity> book = open(bookId);
        StoryModeActivity first = book.get();
        download(first);
        first.findViewById(R.id.buttonBack).performClick();
        // Back on the reader first asks through a DialogActivity. A cancelled answer keeps the
        // book open; only RESULT_OK closes it and signals Bob.
        Intent ask = shadowOf(first).getNextStartedActivity();
        assertEquals(DialogActivity.class.getName(), ask.getComponent().getClassName());
        shadowOf(first).receiveResult(ask, Activity.RESULT_CANCELED, null);
        assertFalse(first.isFinishing());
        shadowOf(first).receiveResult(ask, Activity.RESULT_OK, null);
        bob.expect(CLOSE);
        assertTrue(first.isFinishing());
        // The first reader is fully torn down, so the second open starts from a new activity.
        book.pause().stop().destroy();

        StoryModeActivity again = open(bookId).get();
        CurlView curl = (CurlView) again.findViewById(R.id.vCurl);
        // The reopened book shows its cover without download() being called, and the request count
        // stays at the single request from the first open, so no second download is asked for.
        waitFor("the cover", () -> colour(curl, 0.75f) == RED);
        DownloadManager dm = (DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(dm).getRequestCount());
        // A right-to-left drag turns forward one page and sends PAGE "1", just as the next button
        // does.
        swipe(curl);
        assertEquals("1", bob.expect(PAGE).getString("INTENT_KEY_PAGE"));
        assertEquals(BLUE, colour(curl, 0.75f));
        bob.send(CLOSE);
        waitFor("the partner closing the book", () -> again.isFinishing());
    }

    @Test
    public void bookStillDownloadingTakesNoTapsAndIsLetGoWhenClosed() throws Exception {
        inCall();
        ActivityController<StoryModeActivity> book = open(gardenId());
        StoryModeActivity story = book.get();
        String key = ParsePurchaseItem.getDownloadIdKey(story.getIntent().getStringExtra("INTENT_KEY_BOOK_ID"));
        // The download id is stored in the default preferences under a key derived from the book
        // id, so its presence shows the download was requested.
        waitFor("the download", () -> PreferenceManager.getDefaultSharedPreferences(app()).contains(key));
        // The download is never reported complete in this test; cancelling the dialog lets the
        // reader take taps while it still lacks the book.
        ShadowDialog.getLatestDialog().cancel(); // no more waiting
        story.findViewById(R.id.zoomButton).performClick();
        story.findViewById(R.id.buttonNext).performClick();
        story.findViewById(R.id.buttonPrev).performClick();
        story.findViewById(R.id.vScreenShot).performClick();
        // None of the taps opened the zoom while the book was still missing.
        assertEquals(View.GONE, story.findViewById(R.id.vZoomWrapper).getVisibility());
        book.pause().stop().destroy();
        // After destroy, the reader's download receiver must no longer be registered with the
        // application.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream().noneMatch(r -> r.getBroadcastReceiver() == story.mDownloadReceiver));
    }

    @Test
    public void screenshotOfAPageShowsThePage() throws Exception {
        inCall();
        StoryModeActivity story = open(gardenId()).get();
        CurlView curl = download(story);
        story.findViewById(R.id.vScreenShot).performClick();
        waitFor("the screenshot", () -> shadowOf(story).peekNextStartedActivity() != null);
        ScreenShotActivity shot = next(story, ScreenShotActivity.class);
        // The capture arrives as compressed bytes under the "capture" extra and is decoded back
        // into a bitmap.
        byte[] jpeg = shot.getIntent().getByteArrayExtra("capture");
        Bitmap bmp = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        int[] at = new int[2], content = new int[2];
        curl.getLocationInWindow(at);
        story.findViewById(android.R.id.content).getLocationInWindow(content);
        // Subtracting the content view's window position turns the page view's position into
        // coordinates within the capture. The sample is taken three quarters across and half way
        // down, where the red cover is.
        int px = bmp.getPixel(at[0] - content[0] + curl.getWidth() * 3 / 4, at[1] - content[1] + curl.getHeight() / 2);
        // Shifts 0, 8 and 16 pick the blue, green and red bytes, and alpha is not compared. RED's
        // red byte is 0xe6 (230), so any value from 206 to 254 passes.
        for (int shift = 0; shift < 24; shift += 8) { // a JPEG keeps the colour near
            assertEquals(Integer.toHexString(px), (RED >> shift) & 0xff, (px >> shift) & 0xff, 24);
        }
    }

    /** Ann is in a call with Bob and her phone listens to his signals. */
    private void inCall() throws Exception {
        ParseUser partner = signUp("Bob");
        ParseUser ann = signUp("Ann");
        ParseManager.setOther(partner);
        Robolectric.buildService(PubnubService.class).create().startCommand(0, 1);
        // The freshly started service gets time to settle before Bob's Partner is created and
        // signals flow.
        settle(1500);
        bob = new Partner(partner, ann);
    }

    private static ActivityController<BookShelfActivity> shelf() {
        // setup() takes the activity through create, start and resume. The books and ownership
        // then load asynchronously, which the overlay hiding marks.
        ActivityController<BookShelfActivity> shelf = Robolectric.buildActivity(BookShelfActivity.class).setup();
        View overlay = shelf.get().findViewById(R.id.vOverlay);
        waitFor("the books and what is owned", () -> overlay.getVisibility() == View.GONE);
        return shelf;
    }

    private static String gardenId() throws Exception {
        // The garden book is found by its store id among BOOK purchase items, which gives the
        // object id the reader takes.
        return ParseManager.createPurchaseItemQuery("BOOK").whereEqualTo("iab_id", "book_garden").getFirst().getObjectId();
    }

    private static ActivityController<StoryModeActivity> open(String bookId) {
        Intent intent = new Intent(app(), StoryModeActivity.class).putExtra("INTENT_KEY_BOOK_ID", bookId);
        // The reader is opened directly with a book id, skipping the shelf.
        return Robolectric.buildActivity(StoryModeActivity.class, intent).setup();
    }

    /** Book i of the shelf's first row: its icon, title and pin, from the grid's column i. */
    private static View cell(Activity shelf, int grid, int i, int child) {
        // Child i of the grid holds one book. Within it, children 1 and 2 of w_iab_grid are read
        // as the icon and the title, and child 1 of w_iab_grid_pins as the pin.
        return ((ViewGroup) ((ViewGroup) shelf.findViewById(grid)).getChildAt(i)).getChildAt(child);
    }

    private static View icon(Activity shelf, int i) {
        return cell(shelf, R.id.w_iab_grid, i, 1);
    }

    private static String title(Activity shelf, int i) {
        return ((TextView) cell(shelf, R.id.w_iab_grid, i, 2)).getText().toString();
    }

    private static ImageView pin(Activity shelf, int i) {
        return (ImageView) cell(shelf, R.id.w_iab_grid_pins, i, 1);
    }

    /** The colour the view shows at this fraction of its width, half way down. */
    static int colour(View view, float x) {
        // The view is drawn afresh into an ARGB_8888 bitmap of its own size. Under the native
        // graphics mode this gives real pixels; a zero width or height throws.
        Bitmap bmp = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bmp));
        // x is a fraction of the width. In these tests 0.25 lands on the left page and 0.75 on the
        // right.
        return bmp.getPixel((int) (view.getWidth() * x), view.getHeight() / 2);
    }

    /** A slow drag from right to left across the page. */
    private static void swipe(View view) {
        long t = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        // All three events share down time t and the view's mid height, as one gesture; the move
        // and the up follow 500 and 1000 ms later.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, view.getWidth() * 0.9f, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_MOVE, view.getWidth() * 0.5f, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, view.getWidth() * 0.1f, y, 0));
    }

    /**
     * The host's part of DownloadManager: fetches the book the story asked for into the request's
     * destination and reports it done; returns the page view once the cover shows.
     */
    private static CurlView download(StoryModeActivity story) throws Exception {
        String key = ParsePurchaseItem.getDownloadIdKey(story.getIntent().getStringExtra("INTENT_KEY_BOOK_ID"));
        // The reader queues the download asynchronously, and its id appears in the preferences
        // only once the request is made.
        waitFor("the download", () -> PreferenceManager.getDefaultSharedPreferences(app()).contains(key));
        long id = PreferenceManager.getDefaultSharedPreferences(app()).getLong(key, -1);
        DownloadManager dm = (DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE);
        // The request is looked up by the id the reader stored, so its URI and destination are the
        // ones the reader asked for.
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(dm).getRequest(id));
        try (InputStream in = new URL(request.getUri().toString()).openStream()) {
            // Files.copy throws if the destination file already exists, so each destination can be
            // filled only once.
            Files.copy(in, new File(request.getDestination().getPath()).toPath());
        }
        // The status and the broadcast together make the request look finished; the broadcast
        // carries the same id the reader stored.
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        app().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        CurlView curl = (CurlView) story.findViewById(R.id.vCurl);
        // The red cover at three quarters across shows the first pages have been drawn.
        waitFor("the cover", () -> colour(curl, 0.75f) == RED);
        return curl;
    }
}
