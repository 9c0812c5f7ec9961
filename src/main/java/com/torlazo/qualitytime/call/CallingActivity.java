/*
 * Runs the ringing screen for one call, as caller or callee, until the call is accepted, rejected,
 * ended or times out. onCreate reads the other user's id and role from the intent, starts a
 * background user lookup and schedules timeout runnables on a Handler. Once the lookup succeeds,
 * onUserLoaded sends the first addressed signal and starts the ringing tone. The overridden call
 * callbacks either record a ping in mHasPing, which the timeouts read, or stop sounds and close
 * the screen. Only an accept sets RESULT_OK and stores the other user in ParseManager.
 */
package com.torlazo.qualitytime.call;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.torlazo.qualitytime.R;
import com.torlazo.qualitytime.utils.parse.ParseManager;
import com.torlazo.qualitytime.utils.pubnub.PubnubManager;
import com.torlazo.qualitytime.utils.views.DialogActivity;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;

public class CallingActivity extends CallActivity {
    private View vCallYes;
    private View vCallNo;

    private TextView vDialing;
    private TextView vMessage;

    private boolean mIsCaller;
    private ParseUser mOther;
    private boolean mHasPing;
    private MediaPlayer mRinging;
    private MediaPlayer mBusy;

    private Handler mHandler;
    private List<Runnable> runs;

    public boolean mShowedNotReached;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // vCallYes is used right after this call, so the views must already be found once
        // super.onCreate returns.
        super.onCreate(savedInstanceState);
        mHandler = new Handler();
        runs = new ArrayList<>();

        // Answer stays disabled until onUserLoaded sets mOther, so a tap cannot hand
        // ParseManager.setOther a null user.
        vCallYes.setEnabled(false);

        // Together with the empty onBackPressed, this leaves only the buttons, a call signal or a
        // timeout as ways to close the screen.
        setFinishOnTouchOutside(false);

        String otherId = getIntent().getStringExtra("INTENT_KEY_OTHER_USER_ID");
        // A missing extra means the screen acts as the callee.
        mIsCaller = getIntent().getBooleanExtra("INTENT_KEY_IS_CALLER", false);

        // The result arrives later, so mOther and mRinging stay null until onUserLoaded runs. A
        // result after the screen closed is dropped, and a failed lookup ends the call screen.
        ParseUser.getQuery().getInBackground(otherId, new GetCallback<ParseUser>() {
            @Override
            public void done(ParseUser user, ParseException e) {
                if (isFinishing()) {
                    return;
                }
                if (e == null) {
                    onUserLoaded(user);
                } else {
                    e.printStackTrace();
                    onCallEnd();
                }
            }
        });

        if (mIsCaller) {
            vCallYes.setVisibility(View.GONE);
            // This first ping has no user target; the addressed CALL_REQUEST follows in
            // onUserLoaded once the user is known.
            PubnubManager.getInstance().sendCallSignal("com.torlazo.qualitytime.CALL_PING", null);

            // After 30s without a ping back: play the busy tone and tell the caller
            Runnable noResponse = new Runnable() {
                @Override
                public void run() {
                    try {
                        // mHasPing is set only by onCallPing. For example, a ping at 12s makes
                        // both runnables do nothing, and the ringing goes on.
                        if (!mHasPing) {
                            // If the lookup has not finished, mRinging is null and the catch below
                            // takes the exception. mShowedNotReached then stays false, so the 60s
                            // runnable shows the dialog instead.
                            mRinging.stop();
                            mBusy = MediaPlayer.create(getApplicationContext(), R.raw.busy);
                            mBusy.setLooping(true);
                            mBusy.start();

                            mShowedNotReached = true;
                            Intent newIntent = new Intent(CallingActivity.this, DialogActivity.class);
                            newIntent.putExtra("INTENT_KEY_ALERT_TITLE", ParseManager.getUserName(mOther) + " cannot be reached");
                            newIntent.putExtra("INTENT_KEY_ALERT_CANCELLABLE", false);
                            newIntent.putExtra("INTENT_KEY_ALERT_HIDE_POSITIVE", true);
                            newIntent.putExtra("INTENT_KEY_ALERT_NEGATIVE", "OK");
                            // Request code 6 sends the dialog's closing to onActivityResult, which
                            // ends the call.
                            startActivityForResult(newIntent, 6);
                        }
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                }
            };
            Runnable timedOut = new Runnable() {
                @Override
                public void run() {
                    // Shows the same dialog only when the 30s runnable did not get as far as
                    // showing it.
                    if (!mHasPing && !mShowedNotReached) {
                        Intent newIntent = new Intent(CallingActivity.this, DialogActivity.class);
                        newIntent.putExtra("INTENT_KEY_ALERT_TITLE", ParseManager.getUserName(mOther) + " cannot be reached");
                        newIntent.putExtra("INTENT_KEY_ALERT_CANCELLABLE", false);
                        newIntent.putExtra("INTENT_KEY_ALERT_HIDE_POSITIVE", true);
                        newIntent.putExtra("INTENT_KEY_ALERT_NEGATIVE", "OK");
                        startActivityForResult(newIntent, 6);
                    }
                }
            };

            mHandler.postDelayed(noResponse, 30000);
            mHandler.postDelayed(timedOut, 60000);
            // Kept so onDestroy can remove them.
            runs.add(noResponse);
            runs.add(timedOut);

        } else {
            // The callee hides the dialing text but keeps the answer button.
            vDialing.setVisibility(View.GONE);
            Runnable noResponse = new Runnable() {
                @Override
                public void run() {
                    // The callee gives up after 60s with no ping, closing the screen without
                    // sending any signal.
                    if (!mHasPing) {
                        onCallEnd();
                    }
                }
            };
            mHandler.postDelayed(noResponse, 60000);
            runs.add(noResponse);
        }
    }

    /**
     * Called at most once, from the lookup callback, and only while the screen is not finishing.
     */
    private void onUserLoaded(ParseUser user) {
        vCallYes.setEnabled(true);

        mOther = user;
        vMessage.setText(ParseManager.getUserName(user));
        vMessage.setVisibility(View.VISIBLE);

        if (mIsCaller) {
            PubnubManager.getInstance().sendCallSignal(user, "com.torlazo.qualitytime.CALL_REQUEST", null);
        } else {
            // The callee answers with a ping addressed to the caller, where the caller sends a
            // request.
            PubnubManager.getInstance().sendCallSignal(user, "com.torlazo.qualitytime.CALL_PING", null);
        }

        // Ringing starts only after the lookup, so until then stopSounds has no ringing player to
        // stop.
        mRinging = MediaPlayer.create(getApplicationContext(), R.raw.ringing);
        mRinging.setLooping(true);
        mRinging.start();
    }

    @Override
    public int getLayoutResourceId() {
        return R.layout.activity_calling;
    }

    @Override
    public void setupViews(Bundle savedInstanceState) {
        vDialing = (TextView) findViewById(R.id.text_dialing);
        vMessage = (TextView) findViewById(R.id.text_message);
        vCallYes = findViewById(R.id.btn_yes);
        vCallNo = findViewById(R.id.btn_no);
    }

    @Override
    public void setupListeners(Bundle savedInstanceState) {
        vCallYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stores the other user before finishing, so code that handles RESULT_OK can read
                // it from ParseManager.
                ParseManager.setOther(mOther);
                // Unlike the reject below, the accept is sent without a user target.
                PubnubManager.getInstance().sendCallSignal("com.torlazo.qualitytime.CALL_ACCEPT", null);
                setResult(RESULT_OK);
                stopSounds();
                finish();
            }
        });
        vCallNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PubnubManager.getInstance().sendCallSignal(mOther, "com.torlazo.qualitytime.CALL_REJECT", null);
                stopSounds();
                finish();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only code 6, the not-reached dialog, is handled. Its result code is ignored, so however
        // the dialog closes, CALL_END is sent.
        switch (requestCode) {
            case 6:
                PubnubManager.getInstance().sendCallSignal(mOther, "com.torlazo.qualitytime.CALL_END", null);
                stopSounds();
                finish();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        return;
    }

    @Override
    public void onCallPing() {
        // Only sets the flag; the pending timeout runnables check it when they fire.
        mHasPing = true;
    }

    @Override
    public void onCallAccept() {
        // Same steps as the answer button, except no signal is sent, since the other side has
        // already accepted.
        ParseManager.setOther(mOther);
        setResult(RESULT_OK);
        stopSounds();
        finish();
    }

    @Override
    public void onCallReject() {
        stopSounds();
        finish();
    }

    @Override
    public void onCallEnd() {
        stopSounds();
        finish();
    }

    /**
     * Stops playback without releasing; release happens in onDestroy. The null checks cover a
     * screen that closes before the lookup or before the busy tone.
     */
    private void stopSounds() {
        if (mRinging != null) {
            mRinging.stop();
        }
        if (mBusy != null) {
            mBusy.stop();
        }
    }

    @Override
    protected void onDestroy() {
        // Removing the pending runnables keeps them from showing a dialog or playing the busy tone
        // after the screen is gone.
        super.onDestroy();
        if (mHandler != null) {
            for (Runnable run : runs) {
                mHandler.removeCallbacks(run);
            }
        }
        // Each player is released here whether or not it was stopped earlier.
        if (mRinging != null) {
            mRinging.release();
        }
        if (mBusy != null) {
            mBusy.release();
        }
    }
}
