/*
 * Robolectric checks of the shared drawing screen during a call, with Ann signed in and Bob set as
 * the other user. Touches go straight to the QDrawSurfaceView that DrawActivity puts first in
 * main_layout_view. A second Firebase listener on the same canvas id plays the partner's phone: it
 * collects each pushed object as JSON keyed by child name, and onPartner polls it until the canvas
 * holds the expected count. In the shared JSON, sizes and text positions are the local values
 * times 100 (width 40 becomes penSize 4000, text x 120 becomes posX 12000), while stroke points
 * keep their local coordinates.
 */
package com.torlazo.qualitytime.call.draw;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.firebase.client.ChildEventListener;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.parse.ParseUser;
import com.torlazo.qtldrawsdk.QDrawSurfaceView;
import com.torlazo.qtldrawsdk.objects.QDrawBaseObject;
import com.torlazo.qtldrawsdk.objects.eraser.QDrawEraser;
import com.torlazo.qtldrawsdk.objects.pen.QDrawPen;
import com.torlazo.qtldrawsdk.objects.text.QDrawText;
import com.torlazo.qtldrawsdk.objects.text.QDrawTextSettingLayout;
import com.torlazo.qualitytime.AppTest;
import com.torlazo.qualitytime.Partner;
import com.torlazo.qualitytime.R;
import com.torlazo.qualitytime.utils.firebase.FirebaseHelper;
import com.torlazo.qualitytime.utils.parse.ParseManager;
import com.torlazo.qualitytime.utils.pubnub.PubnubService;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class DrawActivityTest extends AppTest {

    /** The partner's phone on the shared canvas: a second Firebase client (another host string). */
    static class PartnerCanvas implements ChildEventListener {
        final Firebase ref = new Firebase("http://localhost:5000").child(FirebaseHelper.getCanvasId());
        /**
         * Kept in arrival order so that last() picks the newest match; removals drop entries, so
         * the size always equals the number of objects on the canvas.
         */
        final Map<String, JSONObject> objects = new LinkedHashMap<String, JSONObject>();

        PartnerCanvas() {
            ref.addChildEventListener(this);
        }

        /**
         * Gives the newest object of the type, but only once the canvas holds exactly count
         * objects, and null otherwise. With count 0 it gives an empty object, so an empty canvas
         * counts as found. Example: two pens give last("QDrawPen", 2) as the second pen and
         * last("QDrawPen", 1) as null.
         */
        synchronized JSONObject last(String type, int count) {
            JSONObject found = count == 0 ? new JSONObject() : null;
            for (JSONObject o : objects.values()) if (o.optString("type").equals(type)) found = o;
            return objects.size() == count ? found : null;
        }

        /**
         * Each child's value is a JSON string. Checked exceptions are rethrown unchecked because
         * the listener method cannot declare them. The lock is shared with last(), so callbacks
         * and polling never touch the map at the same time.
         */
        public synchronized void onChildAdded(DataSnapshot s, String prev) {
            try {
                objects.put(s.getName(), new JSONObject((String) s.getValue()));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        public synchronized void onChildRemoved(DataSnapshot s) {
            objects.remove(s.getName());
        }

        /**
         * Only additions and removals change the partner's view; changes and moves are ignored.
         */
        public void onChildChanged(DataSnapshot s, String prev) {}
        public void onChildMoved(DataSnapshot s, String prev) {}
        public void onCancelled() {}
    }

    private ParseUser bob;
    private ActivityController<DrawActivity> screen;
    private DrawActivity draw;
    private QDrawSurfaceView surface;
    private PartnerCanvas partner;

    @Before
    public void openOnCall() throws Exception {
        bob = signUp("Bob");
        signUp("Ann");
        ParseManager.setOther(bob);
        screen = Robolectric.buildActivity(DrawActivity.class).setup();
        draw = screen.get();
        surface = (QDrawSurfaceView) ((ViewGroup) draw.findViewById(R.id.main_layout_view)).getChildAt(0);
        // Built after the screen is set up, so the listener reads FirebaseHelper's canvas id at
        // that point.
        partner = new PartnerCanvas();
    }

    /** A gesture on the drawing surface through the given points. */
    private void touch(float... xy) {
        // All events share one down time, and each event time is offset by its index. Example:
        // touch(10,10, 50,10, 90,30, 90,30) sends DOWN, MOVE, MOVE, UP. A single point sends only
        // DOWN, with no UP.
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < xy.length; i += 2) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xy.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent e = MotionEvent.obtain(t, t + i, action, xy[i], xy[i + 1], 0);
            surface.dispatchTouchEvent(e);
            // Each event is handed back to the pool after dispatch.
            e.recycle();
        }
    }

    private void click(int id) {
        draw.findViewById(id).performClick();
    }

    /** The settings panel of a tool: 0 pen, 1 eraser, 2 text. */
    private ViewGroup panel(int tool) {
        return (ViewGroup) ((ViewGroup) draw.findViewById(R.id.view_container)).getChildAt(tool);
    }

    private View colorCell(int tool, int row, int column) {
        // The wrapper's children are rows and each row's children are the colour cells, addressed
        // as (row, column).
        ViewGroup wrapper = (ViewGroup) panel(tool).findViewById(R.id.color_picker_wrapper);
        return ((ViewGroup) wrapper.getChildAt(row)).getChildAt(column);
    }

    private QDrawBaseObject lastItem() {
        return surface.getItems().get(surface.getItems().size() - 1);
    }

    /** Lays the screen out (spinner selections and moved views take effect in layout). */
    private static void layout() {
        // Runs the main looper's posted work over 100 ms of the shadow clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private JSONObject onPartner(final String type, final int count) {
        // The condition's result is not kept, so the object is read again once the wait ends.
        waitFor(count + " objects on the partner", () -> partner.last(type, count) != null);
        return partner.last(type, count);
    }

    @Test
    public void penStrokesAreSharedBothWays() throws Exception {
        // Four events reach the surface, and the partner's pen carries three points.
        touch(10, 10, 50, 10, 90, 30, 90, 30);
        JSONObject pen = onPartner("QDrawPen", 1);
        assertEquals(3, pen.getJSONArray("points").length());
        assertEquals(Color.BLACK, pen.getInt("color"));
        // The default pen size is shared as 1200.
        assertEquals(1200, pen.getInt("penSize"));

        Firebase text = partner.ref.push();
        text.setValue(new JSONObject().put("type", "QDrawText").put("text", "hi").put("textColor", Color.RED)
                .put("font", QDrawTextSettingLayout.TYPEFACES[1]).put("fontSize", 2000).put("posX", 3000)
                .put("posY", 4000).put("textStyle", 1).toString());
        waitFor("partner's text on the screen", () -> surface.getItems().size() == 2);
        QDrawText shown = (QDrawText) lastItem();
        assertEquals("hi", shown.getText().toString());
        assertEquals(30f, shown.getCurX(), 0);
        assertEquals(1, shown.getTextStyle());

        // Removing the child on the partner's side removes the text from the surface, leaving the
        // pen.
        text.removeValue();
        waitFor("partner's text gone", () -> surface.getItems().size() == 1);
        assertTrue(lastItem() instanceof QDrawPen);
        touch(10, 60, 60, 60);
        // The count is 2 because the partner's text is gone, leaving the first pen and the new
        // one.
        onPartner("QDrawPen", 2);
    }

    @Test
    public void undoRemovesTheStrokeOnThePartnerAndRedoBringsItBack() {
        touch(10, 10, 60, 10);
        touch(10, 50, 60, 50);
        onPartner("QDrawPen", 2);
        // Undo takes the newer stroke off the screen and off the shared canvas.
        click(R.id.undo_button);
        assertEquals(1, surface.getItems().size());
        onPartner("QDrawPen", 1);
        click(R.id.redo_button);
        assertEquals(2, surface.getItems().size());
        JSONObject redone = onPartner("QDrawPen", 2);
        // The redone stroke is the second one (y 50), shared with unscaled points.
        assertEquals(50, redone.optJSONArray("points").optJSONObject(0).optInt("y"));
    }

    @Test
    public void eraserStrokesAndClearAll() throws Exception {
        // Choosing the eraser moves the selection off the pen button.
        click(R.id.eraser_button);
        assertTrue(draw.findViewById(R.id.eraser_button).isSelected());
        assertFalse(draw.findViewById(R.id.pen_button).isSelected());
        touch(10, 10, 60, 60);
        assertTrue(lastItem() instanceof QDrawEraser);
        // Local width 50 is shared as penSize 5000.
        assertEquals(50, ((QDrawEraser) lastItem()).getStrokeWidth());
        assertEquals(5000, onPartner("QDrawEraser", 1).getInt("penSize"));

        // A second click on the tool that is already chosen opens its settings panel.
        click(R.id.eraser_button);
        assertTrue(panel(1).isShown());
        // Clear all empties the surface and closes the panel.
        panel(1).findViewById(R.id.clear_all).performClick();
        assertTrue(surface.getItems().isEmpty());
        assertFalse(panel(1).isShown());
    }

    @Test
    public void textIsPlacedWhereTouchedWithTheChosenStyle() throws Exception {
        // The first click only chooses the text tool, and the second click opens its panel.
        click(R.id.text_button);
        assertFalse(panel(2).isShown());
        click(R.id.text_button);
        assertTrue(panel(2).isShown());
        ((Spinner) panel(2).findViewById(R.id.spinner_typeface)).setSelection(1);
        ((Spinner) panel(2).findViewById(R.id.spinner_fontsize)).setSelection(11);
        panel(2).findViewById(R.id.btn_bold).performClick();
        panel(2).findViewById(R.id.btn_italic).performClick();
        panel(2).findViewById(R.id.btn_underlined).performClick();
        colorCell(2, 0, 3).performClick();
        panel(2).findViewById(R.id.setting_close).performClick();
        assertFalse(panel(2).isShown());

        // A tap with no movement, DOWN then UP at the same point, places the floating field there.
        touch(120, 80, 120, 80);
        layout();
        EditText field = (EditText) panel(2).findViewById(R.id.floating_edit_text);
        assertEquals(View.VISIBLE, field.getVisibility());
        field.performClick(); // nothing typed: nothing placed
        assertEquals(View.VISIBLE, field.getVisibility());
        assertTrue(surface.getItems().isEmpty());
        // Once it has text, clicking the field adds the text item and hides the field.
        field.setText("Hello");
        field.performClick();
        assertEquals(View.GONE, field.getVisibility());

        QDrawText text = (QDrawText) lastItem();
        assertEquals("Hello", text.getText().toString());
        assertEquals(120f, text.getCurX(), 0);
        assertEquals(80f, text.getCurY(), 0);
        assertEquals(QDrawTextSettingLayout.TYPEFACES[1], text.getTypeFace());
        // Font size spinner position 11 gives text size 40.
        assertEquals(40, text.getTextSize());
        // Style 7 is the value with bold, italic and underline all switched on.
        assertEquals(7, text.getTextStyle());
        assertEquals(0xFFFF3B5B, text.getColor());
        JSONObject shared = onPartner("QDrawText", 1);
        // x 120 is shared as 120 × 100.
        assertEquals(12000, shared.getInt("posX"));
        assertEquals(7, shared.getInt("textStyle"));
    }

    @Test
    public void penColourFromThePaletteAndFromTheColourDialog() throws Exception {
        click(R.id.pen_button);
        assertTrue(panel(0).isShown());
        // Palette cell row 0, column 3 gives 0xFFFF3B5B here and in the text panel.
        colorCell(0, 0, 3).performClick();
        touch(10, 10, 60, 10);
        assertEquals(0xFFFF3B5B, ((QDrawPen) lastItem()).getColor());

        // The right arrow switches to the other palette page and then disables itself, so cell (0,
        // 0) below gives a different colour.
        panel(0).findViewById(R.id.color_picker_right).performClick();
        assertFalse(panel(0).findViewById(R.id.color_picker_right).isEnabled());
        colorCell(0, 0, 0).performClick();
        touch(10, 20, 60, 20);
        assertEquals(0xFFFFCDC1, ((QDrawPen) lastItem()).getColor());

        // This cell opens a colour dialog instead of setting a colour. Child 1 of the dialog's
        // root holds the swatches, and its last child is OK.
        colorCell(0, 1, 6).performClick();
        ViewGroup dialog = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        ViewGroup root = (ViewGroup) dialog.getChildAt(0);
        ((ViewGroup) root.getChildAt(1)).getChildAt(8).performClick(); // the blue swatch
        root.getChildAt(root.getChildCount() - 1).performClick(); // OK
        touch(10, 30, 60, 30);
        assertEquals(Color.BLUE, ((QDrawPen) lastItem()).getColor());
        // The dialog's colour is shared with the third stroke.
        assertEquals(Color.BLUE, onPartner("QDrawPen", 3).getInt("color"));

        click(R.id.pen_button);
        assertFalse(panel(0).isShown());
    }

    @Test
    public void penWidthFromTheBarTheButtonsAndATypedValue() throws Exception {
        click(R.id.pen_button);
        SeekBar bar = (SeekBar) panel(0).findViewById(R.id.adjust_stroke_bar);
        EditText value = (EditText) panel(0).findViewById(R.id.adjust_stroke_value);
        // The shown width is the progress plus 10: progress 20 shows "30".
        bar.setProgress(20);
        assertEquals("30", value.getText().toString());
        panel(0).findViewById(R.id.adjust_stroke_plus).performClick();
        assertEquals("31", value.getText().toString());
        panel(0).findViewById(R.id.adjust_stroke_minus).performClick();
        panel(0).findViewById(R.id.adjust_stroke_minus).performClick();
        // 31 less two is 29 shown, which is progress 19.
        assertEquals(19, bar.getProgress());
        touch(10, 10, 60, 10);
        // The stroke width is the shown value divided by 4 in integers: 29 / 4 = 7.
        assertEquals(7, ((QDrawPen) lastItem()).getStrokeWidth()); // a quarter of the 29 shown

        // A value that does not fit an int is clamped to the maximum shown width, 160.
        value.setText("99999999999"); // too many digits for an int
        value.performClick();
        assertEquals("160", value.getText().toString());
        value.setText("100");
        value.performClick();
        // Typing 100 sets progress to 100 − 10 = 90.
        assertEquals(90, bar.getProgress());
        value.setText("500");
        value.performClick();
        assertEquals("160", value.getText().toString());
        touch(10, 20, 60, 20);
        // 160 / 4 = 40 locally, shared as penSize 4000.
        assertEquals(40, ((QDrawPen) lastItem()).getStrokeWidth());
        assertEquals(4000, onPartner("QDrawPen", 2).getInt("penSize"));
    }

    @Test
    public void backClosesTheDrawScreenOnBothPhones() throws Exception {
        // Starts the messaging service with start id 1 and gives it time to settle, so that close
        // messages can pass between Ann and the Partner.
        Robolectric.buildService(PubnubService.class).create().startCommand(0, 1);
        settle(1500);
        // The Partner stands for Bob's phone, talking to the current user, Ann.
        Partner phone = new Partner(bob, ParseUser.getCurrentUser());
        try {
            touch(10, 10, 60, 10);
            onPartner("QDrawPen", 1);
            click(R.id.btn_back);
            assertTrue(draw.isFinishing());
            // Runs the rest of the lifecycle so that closing sends the message and clears the
            // canvas.
            screen.pause().stop().destroy();
            phone.expect("com.torlazo.qualitytime.CALL_CLOSE_DRAW");
            onPartner("", 0); // closing clears the shared canvas

            // Drawn by the partner while the screen is closed; the reopened screen loads it, and
            // penSize 900 becomes width 9.
            partner.ref.push().setValue("{\"type\":\"QDrawEraser\",\"penSize\":900,\"points\":[{\"x\":5,\"y\":5}]}");
            onPartner("QDrawEraser", 1);
            final DrawActivity again = Robolectric.buildActivity(DrawActivity.class).setup().get();
            final QDrawSurfaceView canvas = (QDrawSurfaceView) ((ViewGroup) again.findViewById(R.id.main_layout_view)).getChildAt(0);
            waitFor("the partner's drawing on the reopened screen", () -> canvas.getItems().size() == 1);
            assertEquals(9, ((QDrawEraser) canvas.getItems().get(0)).getStrokeWidth());
            // A close message from the partner finishes the reopened screen.
            phone.send("com.torlazo.qualitytime.CALL_CLOSE_DRAW");
            waitFor("draw screen closed by the partner", () -> again.isFinishing());
        } finally {
            // Closed even when a check fails, so the Partner's connection does not outlive the
            // run.
            phone.close();
        }
    }
}
