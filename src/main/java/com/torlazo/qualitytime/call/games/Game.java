/*
 * Base class for the playable games. Subclasses supply state encoding and decoding, end and winner
 * checks, touch handling, a per-tick update and drawing, which GamePanel drives from its loop.
 * Each concrete class must also declare its own public static getInitialState(), which
 * ChooseGameActivity and this constructor call by reflection.
 */
package com.torlazo.qualitytime.call.games;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;

import com.parse.ParseUser;

import org.json.JSONException;

public abstract class Game {
    public interface OnWinnerListener {
        void isWinner();
    }

    private GameState mGameState;
    private ParseUser mOther;
    protected OnWinnerListener mOnWinnerListener;

    public Game(Context context, String name, GameState gameState) {
        mGameState = gameState;
        if (gameState == null) {
            try {
                // The initial state of the concrete class, named by the subclass's constructor.
                gameState = new GameState((String) Class.forName(name).getMethod("getInitialState").invoke(null));
            } catch (JSONException | ReflectiveOperationException e) {
                e.printStackTrace();
            }
        }
        // decodeGameState is abstract and is called from this constructor, so a subclass override
        // runs before the subclass's own field initializers and constructor body.
        decodeGameState(gameState.toString());
    }

    public GameState getState() {
        return mGameState;
    }

    public void setState(String gameState) {
        decodeGameState(gameState);
    }

    public void setOther(ParseUser other) {
        mOther = other;
    }

    /**
     * Static methods are not overridden, so this runs only when a subclass declares no
     * getInitialState of its own.
     */
    public static String getInitialState() {
        throw new UnsupportedOperationException("Subclass must implement getInitialState");
    }

    public void setOnWinnerListener(OnWinnerListener listener) {
        mOnWinnerListener = listener;
    }

    public abstract String getName();

    public abstract String encodeGameState();

    public abstract void decodeGameState(String data);

    public abstract boolean isEndState();

    public abstract boolean hasWinner();

    public abstract boolean onTouchEvent(MotionEvent event);

    public abstract void update();

    public abstract void render(Canvas canvas, GamePanel panel);

    public abstract void release();
}
