/*
 * Drives the eat-together table in a 740×480 dp landscape screen with native graphics, playing Ann
 * while a Partner object plays Bob's phone. openTable goes through the living room and checks that
 * Bob gets the open message, then starts EatTogetherActivity from the intent the living room
 * started. The Table singleton receives MotionEvents in its own pixel space and is rendered into a
 * bitmap one frame after every event, plus extra frames wherever it animates. Items come from the
 * panel, which is dragged open and paged, and each item's getState JSON is checked. published()
 * reads Bob's state messages until one matches the table, and receive() replays such messages into
 * a fresh activity so that bitmaps can be compared.
 */
package com.torlazo.qualitytime.call.eat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.parse.ParseUser;
import com.torlazo.qualitytime.AppTest;
import com.torlazo.qualitytime.Partner;
import com.torlazo.qualitytime.R;
import com.torlazo.qualitytime.call.LivingRoomActivity;
import com.torlazo.qualitytime.utils.Utilities;
import com.torlazo.qualitytime.utils.parse.ParseManager;
import com.torlazo.qualitytime.utils.views.DialogActivity;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Eat together: Ann's table driven by touches at its own items; Bob's phone is the Partner. */
@Config(qualifiers = "w740dp-h480dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EatTogetherActivityTest extends AppTest {
    /**
     * Action of the message carrying the table, whose "cloth" and "items" fields are both strings.
     */
    private static final String STATE = "com.torlazo.qualitytime.CALL_TABLE_STATE";
    private Partner partner;
    private Table table;
    private Bitmap screen;

    @After
    public void hangUp() {
        // Null when a test fails before openTable has made the Partner.
        if (partner != null) partner.close();
    }

    @Test
    public void eatTogether() throws Exception {
        ActivityController<EatTogetherActivity> eat = openTable();
        final AddPanel panel = table.getPanel();
        // The store inventory arrives later, so the panel is polled until it is set.
        waitFor("the store's inventory", () -> panel.mInventory != null);
        assertEquals(Arrays.asList("food_bday_cake"), table.getSkuList());
        assertNull(panel.mInventory.getPurchase("food_bday_cake"));

        openPanel();
        // Panel items are matched by type, or by id for cloths, so "5" picks cloth 5.
        tap(inPanel("5"));
        assertEquals("5", table.mCurTableCloth);
        page();
        drag(inPanel("pl1"), 100, 230);
        drag(inPanel("pl2"), 220, 230);
        page();
        drag(inPanel("ccup"), 100, 350);
        page();
        drag(inPanel("tpot"), 360, 350);
        drag(inPanel("mpot"), 460, 350);
        page();
        drag(inPanel("pa"), 600, 200);
        drag(inPanel("fp"), 600, 330);

        TableDrawable cup = onTable("ccup");
        // Tea held over the cup for 13 frames. The pour sound must stop when the pot is let go.
        assertTrue(pour(onTable("tpot"), cup, 13));
        assertFalse("the pour sound ends with the drop", DrinkSource.sPour.isPlaying());
        // The cup reports px 2 and py 1 after the tea; 11 more frames of milk give px 6 and py 2.
        assertEquals("{\"px\":2,\"py\":1}", drink(cup));
        assertTrue(pour(onTable("mpot"), cup, 11));
        assertEquals("{\"px\":6,\"py\":2}", drink(cup));
        // Each tap on the cup drinks from it: the first takes py from 2 to 1 and the second
        // empties it.
        tap(cup.getLocation());
        assertEquals("{\"px\":6,\"py\":1}", drink(cup));
        tap(cup.getLocation());
        assertEquals("{\"px\":0,\"py\":0}", drink(cup));

        TableDrawable plate1 = onTable("pl1"), plate2 = onTable("pl2");
        // Dropping the pasta on plate 1's centre puts a "pas" portion on the plate, and the pasta
        // item then reports p 3.
        drag(onTable("pa").getLocation(), plate1.getLocation().centerX(), plate1.getLocation().centerY());
        assertEquals("pas", portion(plate1).getString("t"));
        assertEquals(3, onTable("pa").getState().getInt("p"));
        tap(plate1.getLocation());
        assertEquals(0, portion(plate1).getInt("p"));
        drag(onTable("fp").getLocation(), plate2.getLocation().centerX(), plate2.getLocation().centerY());
        // The portion named fp4 starts at p 4, so four taps eat it up.
        assertEquals("fp4", portion(plate2).getString("t"));
        assertEquals(4, portion(plate2).getInt("p"));
        for (int bite = 0; bite < 4; bite++) tap(plate2.getLocation());
        assertEquals(0, portion(plate2).getInt("p"));
        // The trash bin takes the portion off the plate but keeps the plate.
        dropInto(plate2.getLocation(), table.getTrashBin());
        assertNull(portion(plate2));

        // The wash bowl removes the whole item. The panel is still open, so tapX deletes the milk
        // pot.
        dropInto(plate2.getLocation(), table.getWashBowl());
        dropInto(cup.getLocation(), table.getWashBowl());
        dropInto(onTable("tpot").getLocation(), table.getWashBowl());
        tapX(onTable("mpot"));
        assertEquals("[pl1, pa, fp]", types());
        // Waits until Bob has been sent exactly this table.
        published();

        exit(eat.get(), R.id.alert_positive);
        partner.expect("com.torlazo.qualitytime.CALL_CLOSE_TABLE");
        assertTrue(eat.get().isFinishing());
        eat.pause().stop().destroy();
    }

    @Test
    public void partnersTableFollowsTheState() throws Exception {
        ActivityController<EatTogetherActivity> mine = openTable();
        openPanel();
        tap(inPanel("2"));
        page();
        drag(inPanel("pl3"), 100, 230);
        drag(inPanel("pl4"), 220, 230);
        page();
        drag(inPanel("wcup"), 100, 350);
        page();
        drag(inPanel("cpot"), 360, 350);
        page();
        drag(inPanel("pz"), 600, 200);
        drag(inPanel("sa"), 600, 330);
        // Closes the panel again before pouring and serving.
        flap(-1);
        assertFalse(table.getPanel().isOpen());
        assertTrue(pour(onTable("cpot"), onTable("wcup"), 20));
        RectF plate3 = onTable("pl3").getLocation(), plate4 = onTable("pl4").getLocation();
        drag(onTable("pz").getLocation(), plate3.centerX(), plate3.centerY());
        drag(onTable("sa").getLocation(), plate4.centerX(), plate4.centerY());
        JSONObject first = published();
        Bitmap firstLook = look();

        tap(plate3);
        tap(plate4);
        dropInto(onTable("cpot").getLocation(), table.getWashBowl());
        JSONObject second = published();
        Bitmap secondLook = look();
        mine.pause().stop().destroy();

        // Opened with no intent. The table must then be built only from the replayed state
        // messages, with each render matching the bitmap captured at the time of the message.
        ActivityController<EatTogetherActivity> partners = show(Robolectric.buildActivity(EatTogetherActivity.class).setup());
        receive(first);
        assertTrue(look().sameAs(firstLook));
        receive(second);
        assertTrue(look().sameAs(secondLook));

        partner.send("com.torlazo.qualitytime.CALL_CLOSE_TABLE");
        waitFor("the table to close", () -> partners.get().isFinishing());
        partners.pause().stop().destroy();
    }

    @Test
    public void tableRules() throws Exception {
        ActivityController<EatTogetherActivity> eat = openTable();
        Bitmap shot = table.capture();
        // With a cloth laid, the centre of a capture is fully opaque.
        assertEquals("the cloth shows in a capture", 0xff, Color.alpha(shot.getPixel(shot.getWidth() / 2, shot.getHeight() / 2)));
        openPanel();
        page();
        drag(inPanel("pl5"), 100, 230);
        page();
        drag(inPanel("tcup"), 220, 230);
        page();
        drag(inPanel("wpot"), 360, 350);
        drag(inPanel("tpot"), 460, 350);
        // A second water pot is refused, so the list below holds one wpot.
        drag(inPanel("wpot"), 560, 350);
        page();
        page();
        drag(inPanel("co"), 600, 200);
        assertEquals("one pot of a kind", "[pl5, tcup, wpot, tpot, co]", types());

        TableDrawable cup = onTable("tcup");
        assertTrue(pour(onTable("tpot"), cup, 13));
        // The water pot does not tilt over a cup of tea, so pour reports false.
        assertFalse("water does not go into tea", pour(onTable("wpot"), cup, 5));
        assertTrue(pour(onTable("tpot"), cup, 40));
        // 13 plus 40 frames of tea fill the cup to py 3, and after that the tea pot no longer
        // tilts.
        assertEquals("{\"px\":2,\"py\":3}", drink(cup));
        assertFalse("a full cup takes no more", pour(onTable("tpot"), cup, 5));

        TableDrawable cookies = onTable("co");
        // (300, 150) is away from the plates, so the cookies keep their 5 portions.
        drag(cookies.getLocation(), 300, 150);
        assertEquals("a portion put down beside the plates goes back", 5, cookies.getState().getInt("p"));

        flap(-1);
        TableDrawable pot = onTable("wpot");
        tapX(pot);
        assertSame("the X deletes only while the panel is open", pot, onTable("wpot"));

        // The negative answer keeps the table open.
        exit(eat.get(), R.id.alert_negative);
        assertFalse(eat.get().isFinishing());
        eat.pause().stop().destroy();
    }

    /** Ann, on a call with Bob, taps the table in the living room. */
    private ActivityController<EatTogetherActivity> openTable() throws Exception {
        ParseUser bob = signUp("Bob");
        ParseUser ann = signUp("Ann");
        ParseManager.setOther(bob);
        partner = new Partner(bob, ann);
        ActivityController<LivingRoomActivity> room = Robolectric.buildActivity(LivingRoomActivity.class).setup();
        // Lets the call's scheduled alarms and services run, so that the living room's table tap
        // reaches Bob.
        fireAlarmsAndServices();
        room.get().findViewById(R.id.imgLivingRoomTable).performClick();
        partner.expect("com.torlazo.qualitytime.CALL_OPEN_TABLE");
        room.pause().stop();
        // The table is opened with the intent the living room started, as the app itself does.
        Intent open = shadowOf(room.get()).getNextStartedActivity();
        return show(Robolectric.buildActivity(EatTogetherActivity.class, open).setup());
    }

    /** The game loop's part: its stand-in surface has no canvas, so frames are drawn here. */
    private <T> T show(T activity) {
        table = Table.getInstance();
        // The bitmap is the table's own size, so touch coordinates and pixels line up.
        screen = Bitmap.createBitmap(table.getWidth(), table.getHeight(), Bitmap.Config.ARGB_8888);
        frames(3);
        return activity;
    }

    private void frames(int n) {
        for (int i = 0; i < n; i++) table.render(new Canvas(screen));
    }

    private void touch(int action, float x, float y) {
        // Every point must lie on the table, because the helpers compute targets from item
        // rectangles that could fall off screen.
        assertTrue("a finger on the screen at " + x + "," + y, x >= 0 && x < table.getWidth() && y >= 0 && y < table.getHeight());
        MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
        table.dispatchTouchEvent(e);
        e.recycle();
        // One frame is rendered after each event, as the game loop would between touches.
        frames(1);
    }

    private void tap(RectF r) {
        touch(MotionEvent.ACTION_DOWN, r.centerX(), r.centerY());
        touch(MotionEvent.ACTION_UP, r.centerX(), r.centerY());
    }

    private void drag(RectF from, float x, float y) {
        drag(from.centerX(), from.centerY(), x, y);
    }

    private void drag(float x0, float y0, float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x0, y0);
        touch(MotionEvent.ACTION_MOVE, x, y);
        touch(MotionEvent.ACTION_MOVE, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    /** Taps the delete mark, drawn at Utilities.getLocationX of the item's bitmap. */
    private void tapX(TableDrawable d) {
        Point x = Utilities.getLocationX(d.getBitmap());
        RectF r = d.getLocation();
        // A rectangle of zero size at the mark, so the tap lands exactly on the mark's point.
        tap(new RectF(r.left + x.x, r.top + x.y, r.left + x.x, r.top + x.y));
    }

    /** Back, then the given button of the exit question; its answer goes back to the table. */
    private void exit(EatTogetherActivity eat, int button) {
        eat.findViewById(R.id.button1).performClick();
        // The dialog's request intent is taken before the dialog activity is built, so that its
        // answer can be delivered with receiveResult below.
        Intent ask = shadowOf(eat).peekNextStartedActivityForResult().intent;
        DialogActivity dialog = next(eat, DialogActivity.class);
        dialog.findViewById(button).performClick();
        shadowOf(eat).receiveResult(ask, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
    }

    private void openPanel() {
        flap(1);
        assertTrue(table.getPanel().isOpen());
    }

    /** Drags the panel's handle (its bottom strip, mid-width) down (1) or up (-1) by the panel's travel. */
    private void flap(int direction) {
        RectF p = table.getPanel().getLocation();
        // Starts 1 px above the panel's bottom edge and moves height − 1. Example: a panel 200 px
        // high moves 199 px down to open or 199 px up to close.
        drag(p.centerX(), p.bottom - 1, p.centerX(), p.bottom - 1 + direction * (p.height() - 1));
    }

    /** Swipes the open panel one page on, below its items. */
    private void page() {
        RectF p = table.getPanel().getLocation();
        // Swipes from 70 % to 20 % of the panel width along its bottom row, then renders 15 frames
        // so that the page change can run on.
        drag(p.width() * 0.7f, p.bottom - 1, p.width() * 0.2f, p.bottom - 1);
        frames(15);
    }

    /** Where the panel shows the item of this type (or cloth id); it must be on the shown page. */
    private RectF inPanel(String type) {
        // Index i counts up until a matching item is found, skipping empty slots. The item must
        // lie fully inside the table width, since only the shown page is on screen.
        for (int i = 0; ; i++) {
            TableDrawable d = table.getPanel().getItem(i);
            if (d != null && (type.equals(d.getType()) || type.equals(d.getId()))) {
                RectF r = d.getLocation();
                assertTrue(type + " at " + r, r.left >= 0 && r.right <= table.getWidth());
                return r;
            }
        }
    }

    private TableDrawable onTable(String type) {
        // Items are matched by type, and the first match wins, which matters because the tests
        // place one item of each type.
        for (TableDrawable d : table.getTableItems()) if (type.equals(d.getType())) return d;
        throw new AssertionError(type + " is not on the table");
    }

    private String types() {
        StringBuilder s = new StringBuilder();
        for (TableDrawable d : table.getTableItems()) s.append(s.length() == 0 ? "" : ", ").append(d.getType());
        return "[" + s + "]";
    }

    /** Holds the pot so that its spout (40 px below its top, mid-width) is over the cup, then lets go; true if it poured. */
    private boolean pour(TableDrawable pot, TableDrawable cup, int frames) {
        RectF p = pot.getLocation(), c = cup.getLocation();
        // The target is offset from the cup's centre by a quarter of the pot's width and three
        // quarters of its height, less 40. Example: a 100×120 pot over a cup centred at (200, 300)
        // is moved to (225, 350).
        float x = c.centerX() + p.width() * 0.25f, y = c.centerY() + p.height() * 0.75f - 40;
        touch(MotionEvent.ACTION_DOWN, p.centerX(), p.centerY());
        touch(MotionEvent.ACTION_MOVE, x, y);
        touch(MotionEvent.ACTION_MOVE, x, y);
        // Tilt is read while the pot is still held over the cup, before the frames run and before
        // the release.
        boolean tilted = ((DrinkSource) pot).mIsTilt;
        frames(frames);
        touch(MotionEvent.ACTION_UP, x, y);
        return tilted;
    }

    private String drink(TableDrawable cup) throws Exception {
        JSONObject s = cup.getState();
        // The cup's "w" is reported as px, next to its py, so each check compares two numbers.
        return new JSONObject().put("px", s.getInt("w")).put("py", s.getInt("py")).toString();
    }

    private JSONObject portion(TableDrawable plate) throws Exception {
        // Null once the plate has no portion.
        return plate.getState().optJSONObject("f");
    }

    /** Drags to the bin's edge until the bin slides out, then drops on the bin where it shows. */
    private void dropInto(RectF from, Bin bin) {
        touch(MotionEvent.ACTION_DOWN, from.centerX(), from.centerY());
        RectF b = new RectF(bin.getLocation());
        // Two moves to just inside the bin's right edge, then six frames, bring the bin out; its
        // new location is read before the drop.
        touch(MotionEvent.ACTION_MOVE, b.right - 5, b.centerY());
        touch(MotionEvent.ACTION_MOVE, b.right - 5, b.centerY());
        frames(6);
        b = new RectF(bin.getLocation());
        touch(MotionEvent.ACTION_MOVE, b.centerX(), b.centerY());
        touch(MotionEvent.ACTION_MOVE, b.centerX(), b.centerY());
        touch(MotionEvent.ACTION_UP, b.centerX(), b.centerY());
        frames(6);
    }

    /** The last state published to Bob, once it is the table as it stands. */
    private JSONObject published() throws Exception {
        // The expected state maps each item's id to its state, compared by string as Bob receives
        // it.
        JSONObject items = new JSONObject();
        for (TableDrawable d : table.getTableItems()) items.put(d.getId(), d.getState());
        JSONObject m;
        // Skips older messages until one carries the current items and cloth; each expect consumes
        // one message.
        do {
            m = partner.expect(STATE);
        } while (!m.getString("items").equals(items.toString()) || !m.getString("cloth").equals(table.mCurTableCloth));
        return m;
    }

    private void receive(final JSONObject state) throws Exception {
        partner.send(STATE, "cloth", state.getString("cloth"), "items", state.getString("items"));
        // A frame is rendered on every poll, so the received state reaches the table.
        waitFor("the partner's table", () -> { frames(1); return shows(state); });
    }

    /** True when the table holds exactly the state's items, each in the state's state. */
    private boolean shows(JSONObject state) throws Exception {
        JSONObject items = new JSONObject(state.getString("items"));
        // Different counts mean missing or extra items, so an id-by-id check alone would not be
        // enough.
        if (table.getTableItems().size() != items.length() || !state.getString("cloth").equals(table.mCurTableCloth)) return false;
        for (TableDrawable d : table.getTableItems()) {
            if (!items.has(d.getId()) || !items.getJSONObject(d.getId()).toString().equals(d.getState().toString())) return false;
        }
        return true;
    }

    /** The table as captured for a screenshot, below the closed panel's strip. */
    private Bitmap look() {
        frames(6);
        Bitmap b = table.capture();
        int top = (int) table.getPanel().getLocation().bottom;
        // Crops off everything above the panel's bottom edge, so that only the table area is
        // compared.
        return Bitmap.createBitmap(b, 0, top, b.getWidth(), b.getHeight() - top);
    }
}
