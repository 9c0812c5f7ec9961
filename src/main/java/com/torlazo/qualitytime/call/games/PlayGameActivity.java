/*
 * Runs one game during a call, optionally beside the call's video. The Game subclass named in the
 * launching Intent is built by reflection from its class name and initial state, then attached to
 * the GamePanel, whose loop pauses and resumes with the activity. Leaving goes through a
 * confirmation dialog and signals the peer to end the game. CallActivity hooks can end the game or
 * replace its state, and a screen capture copies the game frame into an ImageView.
 */
package com.torlazo.qualitytime.call.games;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.torlazo.qualitytime.R;
import com.torlazo.qualitytime.call.CallActivity;
import com.torlazo.qualitytime.call.VideoFragment;
import com.torlazo.qualitytime.utils.ImageUtils;
import com.torlazo.qualitytime.utils.Utilities;
import com.torlazo.qualitytime.utils.parse.ParseManager;
import com.torlazo.qualitytime.utils.pubnub.PubnubManager;
import com.torlazo.qualitytime.utils.views.DialogActivity;
import com.parse.ParseUser;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import org.json.JSONException;

public class PlayGameActivity extends CallActivity {
    private GamePanel mGamePanel;
    private ImageView mCapture;
    private Game mGame;

    private Button vBackButton;
    private View vCarpet;

    private ParseUser mOther;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mOther = ParseManager.getOther();

        String gameClassName = getIntent().getStringExtra("INTENT_KEY_GAME_CLASS");
        String gameState = getIntent().getStringExtra("INTENT_KEY_GAME_STATE");
        try {
            // Loads the class without running its static initializers, and the type is checked
            // before use, so a name that is not a Game subclass leaves mGame null.
            Class<?> gameClass = Class.forName(gameClassName, false, Game.class.getClassLoader());
            if (Game.class.isAssignableFrom(gameClass)) {
                // Subclasses must expose a public constructor taking exactly (Context, GameState);
                // any other signature throws NoSuchMethodException, and the activity finishes
                // below.
                Constructor<?> constructor = gameClass.getConstructor(Context.class, GameState.class);
                Utilities.logD(">>> gameState = " + gameState);
                mGame = (Game) constructor.newInstance(this, new GameState(gameState));
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Any reflection or JSON failure above leaves mGame null, and the activity finishes
        // instead of showing an empty panel.
        if (mGame != null) {
            mGame.setOther(mOther);
            mGame.setOnWinnerListener(new Game.OnWinnerListener() {
                @Override
                public void isWinner() {
                    Utilities.playSound(getApplicationContext(), R.raw.noti);
                }
            });
            // mGamePanel is assigned in setupViews, so that must have run by this point; init here
            // builds the loop the panel starts on surface creation or resume.
            mGamePanel.setGame(mGame);
            mGamePanel.init();
        }else {
            finish();
        }
    }

    @Override
    public int getLayoutResourceId() {
        return R.layout.activity_play_game;
    }

    @Override
    public void setupViews(Bundle savedInstanceState) {
        // The video fragment is placed into the video_view container only when on a call.
        if (isOnCall()) {
            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            VideoFragment fragment = new VideoFragment();
            fragment.setResId(R.layout.view_video);
            ft.replace(R.id.video_view, fragment);
            ft.commit();
        }

        vBackButton = (Button) findViewById(R.id.button_back);
        mGamePanel = (GamePanel) findViewById(R.id.gameview);
        mCapture = (ImageView) findViewById(R.id.capture);
        vCarpet = findViewById(R.id.carpet);

        Drawable carpet = ImageUtils.createDrawableRawResource(this, R.drawable.vintage_pattern_1);
        vCarpet.setBackground(carpet);
    }

    @Override
    public void setupListeners(Bundle savedInstanceState) {
        vBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent newIntent = new Intent(PlayGameActivity.this, DialogActivity.class);
                newIntent.putExtra("INTENT_KEY_ALERT_TITLE", "Are you sure you want to exit the game?");
                newIntent.putExtra("INTENT_KEY_ALERT_POSITIVE", "Yes");
                newIntent.putExtra("INTENT_KEY_ALERT_NEGATIVE", "No");
                // 14 is the request code matched in onActivityResult.
                startActivityForResult(newIntent, 14);
            }
        });
    }

    /**
     * The hardware back key does nothing here, so the user leaves through the on-screen back
     * button and its confirmation.
     */
    @Override
    public void onBackPressed() {
        // do nothing
        // this is a game, so players should not go back without prompting
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 14:
                if (resultCode == RESULT_OK) {
                    // Only a confirmed exit signals the peer to end the game; answering No or
                    // dismissing the dialog leaves the game running.
                    PubnubManager.getInstance().sendCallSignal("com.torlazo.qualitytime.CALL_END_GAME", null);
                    finish();
                }
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the loop thread. onResume then builds a fresh one, since a finished thread cannot
        // be restarted.
        mGamePanel.pauseGame();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mGamePanel.resumeGame();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        vCarpet.setBackground(null);

        if (mGame != null) {
            mGame.release();
        }
    }

    @Override
    public void onEndGame() {
        finish();
    }

    @Override
    public void onPlayGame(String gameState) {
        // Replaces the game's state by decoding the given string through decodeGameState.
        mGame.setState(gameState);
    }

    @Override
    protected void captureScreen() {
        // The game frame is placed in mCapture only while super.captureScreen() runs and is
        // cleared afterward.
        Bitmap bmp = mGamePanel.capture();
        mCapture.setImageBitmap(bmp);
        super.captureScreen();
        mCapture.setImageBitmap(null);
    }
}
