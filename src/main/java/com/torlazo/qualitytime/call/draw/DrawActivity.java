/*
 * Shows a drawing screen during a call and ties it to a Firebase canvas node. The activity picks
 * one of two drawing helpers by device manufacturer and forwards lifecycle and screen-capture
 * calls to whichever helper was created. Only one helper field is set in onCreate, so each
 * forwarding method null-checks both fields. When a call is active, a top-down video fragment is
 * put into the layout's video container.
 */
package com.torlazo.qualitytime.call.draw;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.firebase.client.Firebase;
import com.torlazo.qualitytime.R;
import com.torlazo.qualitytime.call.CallActivity;
import com.torlazo.qualitytime.call.VideoFragment;
import com.torlazo.qualitytime.utils.firebase.FirebaseHelper;
import com.torlazo.qualitytime.utils.pubnub.PubnubManager;

public class DrawActivity extends CallActivity {

    private Button vBackButton;
    private SpenSdkHelper mSpenSdkHelper;
    private QDrawSdkHelper mQDrawSdkHelper;

    private Firebase ref;
    private Firebase mCanvasRef;


    @Override
    public int getLayoutResourceId() {
        return R.layout.activity_draw;
    }


    @Override
    public void setupViews(Bundle savedInstanceState) {
        // The video fragment replaces whatever is in the container, and only while on a call. The
        // back button is looked up either way.
        if (isOnCall()) {
            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            VideoFragment fragment = new VideoFragment();
            fragment.setResId(R.layout.video_fragment_topdown);
            ft.replace(R.id.video_view_container, fragment);
            ft.commit();
        }
        vBackButton = (Button) findViewById(R.id.btn_back);
    }

    @Override
    public void setupListeners(Bundle savedInstanceState) {
        // The button can be absent from the layout, so the listener is attached only when the
        // lookup found it.
        if (vBackButton != null) {
            vBackButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sends the close-draw call signal with a null payload, then finishes this
                    // activity.
                    PubnubManager.getInstance().sendCallSignal("com.torlazo.qualitytime.CALL_CLOSE_DRAW", null);
                    finish();
                }
            });
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both helpers get the same child node, keyed by the canvas id from FirebaseHelper, so
        // they read and write the same set of drawing objects.
        ref = new Firebase(getString(R.string.firebase_url));
        mCanvasRef = ref.child(FirebaseHelper.getCanvasId());

        // The comparison is case-insensitive against that exact literal. Every manufacturer that
        // does not match gets the QDraw helper, and that helper's onCreate builds its views right
        // away.
        if (Build.MANUFACTURER.equalsIgnoreCase("1samsung")) {
            mSpenSdkHelper = new SpenSdkHelper(this, mCanvasRef);
            mSpenSdkHelper.onCreate();
        } else {
            mQDrawSdkHelper = new QDrawSdkHelper(this, mCanvasRef);
            mQDrawSdkHelper.onCreate();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mQDrawSdkHelper != null) {
            mQDrawSdkHelper.onStart();
        }

        if (mSpenSdkHelper != null) {
            mSpenSdkHelper.onStart();
        }


    }

    @Override
    protected void onStop() {
        super.onStop();

        if (mQDrawSdkHelper != null) {
            mQDrawSdkHelper.onStop();
        }
        if (mSpenSdkHelper != null) {
            mSpenSdkHelper.onStop();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (mQDrawSdkHelper != null) {
            mQDrawSdkHelper.onDestroy();
        }

        if (mSpenSdkHelper != null) {
            mSpenSdkHelper.onDestroy();
        }

    }

    @Override
    public void onCloseDraw() {
        finish();
    }

    @Override
    protected void captureScreen() {

        // Each pre/post pair brackets the base capture. The helper swaps its live overlay out
        // before super.captureScreen and restores it afterward, so the order of the three calls
        // matters.
        if (mSpenSdkHelper != null) {
            mSpenSdkHelper.onPreCaptureScreen();
            super.captureScreen();
            mSpenSdkHelper.onPostCaptureScreen();
        }
        if (mQDrawSdkHelper != null) {
            mQDrawSdkHelper.onPreCaptureScreen();
            super.captureScreen();
            mQDrawSdkHelper.onPostCaptureScreen();
        }
    }
}
