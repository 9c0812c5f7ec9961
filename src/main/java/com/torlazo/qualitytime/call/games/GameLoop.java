/*
 * Runs a fixed-step game loop on its own thread. It aims at one update and render every 100 ms and
 * adds extra updates to catch up when a cycle runs long. A loop is started with setRunning(true)
 * and Thread.start, and stopped with setRunning(false). A finished thread cannot be started again,
 * so GamePanel builds a new GameLoop each time it restarts.
 */
package com.torlazo.qualitytime.call.games;

import android.graphics.Canvas;
import android.view.SurfaceHolder;

import com.torlazo.qualitytime.utils.Utilities;

public class GameLoop extends Thread {
    private SurfaceHolder mHolder;
    private GamePanel mGamePanel;
    /**
     * Volatile so that a setRunning(false) from another thread is seen at the next loop check.
     */
    private volatile boolean running;

    public GameLoop(SurfaceHolder holder, GamePanel gamePanel) {
        mHolder = holder;
        mGamePanel = gamePanel;
    }

    public void setRunning(boolean run) {
        running = run;
    }

    @Override
    public void run() {
        Canvas canvas;
        Utilities.logD("Starting game loop");
        long beginTime;     // the time when the cycle began
        long timeDiff;      // the time it took for the cycle to execute
        int sleepTime;      // ms to sleep (<0 if we're behind)
        int framesSkipped;  // number of frames being skipped

        while (running) {
            canvas = null;
            try {
                // lockCanvas can return null when the surface is not ready. The update still runs,
                // GamePanel.render skips drawing, and the finally block posts only a non-null
                // canvas.
                canvas = mHolder.lockCanvas();
                synchronized (mHolder) {
                    beginTime = System.currentTimeMillis();
                    framesSkipped = 0;

                    mGamePanel.update();
                    mGamePanel.render(canvas);

                    timeDiff = System.currentTimeMillis() - beginTime;
                    // Worked example: a 130 ms cycle gives -30, so there is no sleep, and one
                    // extra update raises it to 70. A 350 ms cycle gives -250, and three extra
                    // updates reach 50.
                    sleepTime = (int)(100L - timeDiff);
                    if (sleepTime > 0) {
                        try {
                            Thread.sleep(sleepTime);
                        } catch (InterruptedException e) {
                        }
                    }

                    // catch up on updates without rendering, at most 10 frames
                    while (sleepTime < 0 && framesSkipped < 10) {
                        mGamePanel.update();
                        sleepTime += 100;
                        framesSkipped++;
                    }
                }
            }finally {
                if (canvas != null) {
                    mHolder.unlockCanvasAndPost(canvas);
                }
            }
        }
    }
}
