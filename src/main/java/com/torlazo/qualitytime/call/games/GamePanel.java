/*
 * Hosts a game on a transparent SurfaceView layered above other views. It forwards touches to the
 * Game and lets a GameLoop thread call update and render. init() must run before the surface is
 * created or resumeGame is called, because it registers the surface callback and builds the first
 * loop. Whichever of surfaceCreated or resumeGame comes first starts the loop; pauseGame stops it
 * and surfaceDestroyed waits for it.
 */
package com.torlazo.qualitytime.call.games;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.torlazo.qualitytime.utils.Utilities;

public class GamePanel extends SurfaceView implements SurfaceHolder.Callback {
    private GameLoop mGameLoop;
    private Game mGame;

    /**
     * Set once init has registered the callback and built the first loop.
     */
    private boolean isInit;

    public GamePanel(Context context) {
        super(context);
    }

    public GamePanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GamePanel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    public void init() {
        Utilities.logD("init called");
        getHolder().addCallback(this);
        getHolder().setFormat(PixelFormat.TRANSPARENT);
        mGameLoop = new GameLoop(getHolder(), this);
        setFocusable(true);
        // Placing the surface on top, together with the transparent format, lets whatever lies
        // beneath show through pixels the game leaves clear.
        setZOrderOnTop(true);
        isInit = true;
    }

    public void setGame(Game game) {
        mGame = game;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Utilities.logD("surfaceChanged");
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Utilities.logD("surfaceCreated");

        // A Thread can be started only once, so a loop that has already run is replaced by a new
        // one. A loop still running (resumeGame started it first) is kept.
        if (mGameLoop.getState().equals(Thread.State.NEW)) {
            mGameLoop.setRunning(true);
            mGameLoop.start();
        }else if (!mGameLoop.isAlive()) {
            mGameLoop = new GameLoop(getHolder(), this);
            mGameLoop.setRunning(true);
            mGameLoop.start();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Utilities.logD("surfaceDestroyed");
        boolean retry = true;
        while (retry) {
            try {
                // join returns only after run() exits, which requires running to be false, as
                // pauseGame sets it. The join is retried if this thread is interrupted.
                mGameLoop.join();
                retry = false;
            } catch (InterruptedException e) {
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mGame != null ? mGame.onTouchEvent(event) : super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Utilities.logD("Here onDraw");
    }

    public void update() {
        if (mGame != null) {
            mGame.update();
        }
    }

    public void render(Canvas canvas) {
        if (mGame != null && canvas != null) {
            // Restoring to the saved count undoes any save() calls the game leaves unbalanced, so
            // each frame starts from an untransformed canvas.
            int save = canvas.getSaveCount();
            canvas.save();
            mGame.render(canvas, this);
            canvas.restoreToCount(save);
        }
    }

    public void pauseGame() {
        // Only clears the flag. The loop stops after its current cycle, and the thread is not
        // joined here.
        mGameLoop.setRunning(false);
    }

    public void resumeGame() {
        // A Thread can be started only once, so a loop that was ever started is replaced.
        if (isInit && !mGameLoop.getState().equals(Thread.State.NEW)) {
            mGameLoop = new GameLoop(getHolder(), this);
            mGameLoop.setRunning(true);
            mGameLoop.start();
        }else if (mGameLoop.getState().equals(Thread.State.NEW)){
            mGameLoop.setRunning(true);
            mGameLoop.start();
        }
    }

    public Bitmap capture() {
        setDrawingCacheEnabled(true);
        buildDrawingCache();
        // The game is drawn again onto the copied bitmap so that the result holds the current game
        // frame.
        Bitmap bmp = Bitmap.createBitmap(getDrawingCache());
        Canvas canvas = new Canvas(bmp);
        render(canvas);
        return bmp;
    }
}
