package com.torlazo.qualitytime.call.games;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.parse.ParseUser;
import com.torlazo.qualitytime.AppTest;
import com.torlazo.qualitytime.Partner;
import com.torlazo.qualitytime.R;
import com.torlazo.qualitytime.utils.parse.ParseManager;
import com.torlazo.qualitytime.utils.pubnub.PubnubService;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

/**
 * Ann (the app) on a call with Bob (the partner) in front of the game chooser, on a landscape
 * tablet whose game panel gets a real surface: the panel's own GameLoop draws every frame into a
 * canvas that keeps what was drawn where.
 */
@Config(qualifiers = "w1280dp-h800dp-land", shadows = GameCall.DeviceSurface.class)
public abstract class GameCall extends AppTest {
    static final String START = "com.torlazo.qualitytime.CALL_START_GAME";
    static final String PLAY = "com.torlazo.qualitytime.CALL_PLAY_GAME";

    ParseUser bob, ann;
    Partner partner;
    ActivityController<ChooseGameActivity> chooser;
    ActivityController<PlayGameActivity> game;
    GamePanel panel;
    private final List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<ShadowMediaPlayer>();

    @Before
    public void soundsPlay() {
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    @After
    public void stopGame() {
        if (game != null && !game.get().isDestroyed()) game.pause();
        if (partner != null) partner.close();
    }

    /** On a call, PubNub listening, the chooser showing the catalogue once billing has answered. */
    ChooseGameActivity openChooser() throws Exception {
        bob = signUp("Bob");
        ann = signUp("Ann");
        ParseManager.setOther(bob);
        Robolectric.buildService(PubnubService.class).create().startCommand(0, 1);
        partner = new Partner(bob, ann);
        chooser = Robolectric.buildActivity(ChooseGameActivity.class).setup();
        final View overlay = chooser.get().findViewById(R.id.id_overlay);
        waitFor("catalogue and inventory", () -> overlay.getVisibility() == View.GONE);
        settle(1500); // the PubNub client subscribes before the partner sends
        return chooser.get();
    }

    /** Catalogue item i (first row): 1 the icon, 2 the title; in the pins grid, 1 the pin. */
    View item(int grid, int i, int child) {
        return ((ViewGroup) ((ViewGroup) chooser.get().findViewById(grid)).getChildAt(i)).getChildAt(child);
    }

    /** The partner's phone starts a game: its CALL_START_GAME reaches the chooser. */
    PlayGameActivity partnerStarts(Class<? extends Game> type, JSONObject state) throws Exception {
        partner.send(START, "INTENT_KEY_GAME_CLASS", type.getName(), "INTENT_KEY_GAME_STATE", state.toString());
        waitFor("game started", () -> shadowOf(chooser.get()).peekNextStartedActivity() != null);
        return play();
    }

    /** The state of a game dealt with Ann as player 1. */
    JSONObject annFirst(Object board) throws Exception {
        return new JSONObject().put("p1", ann.getObjectId()).put("p2", bob.getObjectId()).put("moves", 0).put("board", board);
    }

    /** Opens the game the chooser started; the chooser goes behind it as on the phone. */
    PlayGameActivity play() {
        Intent intent = shadowOf(chooser.get()).getNextStartedActivity();
        assertEquals(PlayGameActivity.class.getName(), intent.getComponent().getClassName());
        chooser.pause().stop();
        game = Robolectric.buildActivity(PlayGameActivity.class, intent).setup();
        panel = (GamePanel) game.get().findViewById(R.id.gameview);
        waitFor("first frame", () -> screen().shown != null);
        return game.get();
    }

    boolean played(int sound) {
        return players.stream().anyMatch(p -> p.getSourceResId() == sound);
    }

    /** The game loops running for the panel. */
    long loops() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t instanceof GameLoop && t.isAlive() && ReflectionHelpers.getField(t, "mGamePanel") == panel).count();
    }

    Screen screen() {
        return (Screen) panel.getHolder();
    }

    /** The frame on the screen once the loop has run two more frames (so a tap was handled). */
    Frame frame() {
        final int after = screen().count + 2;
        waitFor("frames", () -> screen().count >= after);
        return screen().shown;
    }

    /** A finger taps the panel; returns the frame drawn once the game has taken the tap. */
    Frame tap(PointF at) {
        long t = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent e = MotionEvent.obtain(t, t, action, at.x, at.y, 0);
            panel.dispatchTouchEvent(e);
            e.recycle();
        }
        return frame();
    }

    /** The restart button's centre: drawn at the panel's foot, bounds (90,-60)-(240,90) from (10,-100). */
    static PointF restartButton(Drawn panel) {
        RectF p = panel.at();
        return new PointF(p.left + 10 + 165, p.bottom - 100 + 15);
    }

    static PointF centre(RectF r) {
        return new PointF(r.centerX(), r.centerY());
    }

    JSONObject sent(String action) throws Exception {
        return new JSONObject(partner.expect(action).getString("INTENT_KEY_GAME_STATE"));
    }

    /** Something drawn from a resource, with the transform it was drawn under. */
    static class Drawn {
        final String name;
        final RectF dst;
        final Matrix m = new Matrix();

        Drawn(Bitmap bitmap, RectF dst, Matrix m) {
            int res = shadowOf(bitmap).getCreatedFromResId();
            name = res > 0 ? app().getResources().getResourceEntryName(res) : "";
            this.dst = dst;
            this.m.set(m);
        }

        RectF at() {
            RectF r = new RectF();
            m.mapRect(r, dst);
            return r;
        }

        boolean fills(RectF cell) {
            RectF r = at();
            return same(r, cell) && Math.abs(r.width() - cell.width()) < 1;
        }
    }

    static boolean same(RectF a, RectF b) {
        return Math.abs(a.centerX() - b.centerX()) < 1 && Math.abs(a.centerY() - b.centerY()) < 1;
    }

    /** A frame: the texts, bitmaps and rectangles the game drew. */
    static class Frame extends Canvas {
        final List<String> texts = new ArrayList<String>();
        final List<Drawn> bitmaps = new ArrayList<Drawn>();
        final List<RectF> rects = new ArrayList<RectF>();
        private final Deque<Matrix> saved = new ArrayDeque<Matrix>();
        private Matrix m = new Matrix();

        Frame(Bitmap bitmap) {
            super(bitmap);
        }

        @Override public int save() { saved.push(m); m = new Matrix(); m.set(saved.peek()); return saved.size(); }
        @Override public void restore() { m = saved.pop(); }
        @Override public int getSaveCount() { return saved.size() + 1; }
        @Override public void restoreToCount(int count) { while (saved.size() >= count && !saved.isEmpty()) restore(); }
        @Override public void translate(float dx, float dy) { m.preTranslate(dx, dy); }
        @Override public void rotate(float degrees) { m.preRotate(degrees); }
        @Override public void drawText(CharSequence t, int s, int e, float x, float y, Paint p) { texts.add(t.subSequence(s, e).toString()); }
        @Override public void drawBitmap(Bitmap b, Rect src, RectF dst, Paint p) { bitmaps.add(new Drawn(b, dst, m)); }
        @Override public void drawBitmap(Bitmap b, Rect src, Rect dst, Paint p) { bitmaps.add(new Drawn(b, new RectF(dst), m)); }
        @Override public void drawRect(RectF r, Paint p) { rects.add(r); }

        List<String> names(RectF cell) {
            List<String> found = new ArrayList<String>();
            for (Drawn d : bitmaps) if (d.fills(cell)) found.add(d.name);
            return found;
        }

        Drawn find(String name) {
            for (Drawn d : bitmaps) if (d.name.equals(name)) return d;
            return null;
        }

        boolean shaded(RectF cell) {
            for (RectF r : rects) if (same(r, cell)) return true;
            return false;
        }
    }

    /** The device's surface for the panel: created when the panel is shown, sized as the panel. */
    public static class Screen extends ShadowSurfaceView.FakeSurfaceHolder {
        private final View view;
        private Bitmap pixels;
        volatile Frame shown;
        volatile int count;

        Screen(View view) {
            this.view = view;
        }

        @Override
        public Canvas lockCanvas() {
            if (view.getWidth() == 0) return null;
            if (pixels == null) pixels = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            return new Frame(pixels);
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            shown = (Frame) canvas;
            count++;
        }
    }

    @Implements(SurfaceView.class)
    public static class DeviceSurface extends ShadowSurfaceView {
        private Screen screen;

        @Implementation
        @Override
        protected SurfaceHolder getHolder() {
            if (screen == null) screen = new Screen(realView);
            return screen;
        }

        @Implementation
        @Override
        protected void onAttachedToWindow() {
            Screen screen = (Screen) getHolder();
            for (SurfaceHolder.Callback callback : screen.getCallbacks()) callback.surfaceCreated(screen);
        }
    }
}
