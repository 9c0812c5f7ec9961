/*
 * Runs the QDraw drawing surface and keeps its objects in sync with a Firebase canvas node.
 * onCreate builds the surface, the setting panels and the tool buttons, and it must run before
 * onStart, which subscribes to child events; onStop unsubscribes. Local additions are serialized
 * and pushed under a new child key. Remote children are decoded and drawn with the history
 * listener detached, so they are not pushed back. The two key collections let onChildAdded skip
 * the echoes of this device's own writes.
 */
package com.torlazo.qualitytime.call.draw;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.firebase.client.ChildEventListener;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.torlazo.qtldrawsdk.QDraw;
import com.torlazo.qtldrawsdk.QDrawSurfaceView;
import com.torlazo.qtldrawsdk.objects.QDrawBaseObject;
import com.torlazo.qtldrawsdk.objects.eraser.QDrawEraserSettingLayout;
import com.torlazo.qtldrawsdk.objects.pen.QDrawPenSettingLayout;
import com.torlazo.qtldrawsdk.objects.text.QDrawTextSettingLayout;
import com.torlazo.qualitytime.R;
import com.torlazo.qualitytime.utils.firebase.FirebaseHelper;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONObject;

/**
 * We remove objects from canvas instead of just changing the visibility
 */
public class QDrawSdkHelper {
    /**
     * Each child of this node holds one drawing object, stored as a JSON string under its Firebase
     * key.
     */
    private final Firebase mCanvasRef;

    private ImageView mCapture;
    private QDrawSurfaceView qDrawSurfaceView;
    private ImageView mPenBtn, mEraserBtn, mTextBtn, mUndoBtn, mRedoBtn;
    private FrameLayout qDrawViewContainer;
    private RelativeLayout qDrawViewLayout;
    private QDrawPenSettingLayout qDrawPenSettingView;
    private QDrawEraserSettingLayout qDrawEraserSettingView;
    private QDrawTextSettingLayout qDrawTextSettingView;


    private ArrayList<String> curSObjects; // objects that's on canvas
    private HashSet<String> outstandingSObjects; // objects that gone up to firebase, but not acknowledged yet
    private Activity mActivity;
    /**
     * Set from addChildEventListener in onStart and passed to removeEventListener in onStop. It is
     * null until the first onStart.
     */
    private ChildEventListener canvasChildEventListener;


    public QDrawSdkHelper(Activity activity, Firebase canvasRef) {
        mActivity = activity;
        mCanvasRef = canvasRef;
    }

    // tool types: 0 = pen, 1 = eraser, 2 = text
    private final View.OnClickListener mPenBtnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Tapping the tool that is already active toggles its settings panel. Tapping another
            // tool selects it, which also hides every panel. The eraser and text listeners below
            // follow the same pattern for types 1 and 2.
            if (qDrawSurfaceView.getToolTypeAction() == 0) {
                if (qDrawPenSettingView.isShown()) {
                    qDrawPenSettingView.setVisibility(View.INVISIBLE);
                } else {
                    qDrawPenSettingView.setVisibility(View.VISIBLE);
                }
            } else {
                selectButton(mPenBtn);
                qDrawSurfaceView.setToolTypeAction(0);
            }
        }
    };
    private final View.OnClickListener mEraserBtnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (qDrawSurfaceView.getToolTypeAction() == 1) {
                if (qDrawEraserSettingView.isShown()) {
                    qDrawEraserSettingView.setVisibility(View.INVISIBLE);
                } else {
                    qDrawEraserSettingView.setVisibility(View.VISIBLE);
                }
            } else {
                selectButton(mEraserBtn);
                qDrawSurfaceView.setToolTypeAction(1);
            }
        }
    };
    private final View.OnClickListener mTextBtnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (qDrawSurfaceView.getToolTypeAction() == 2) {
                if(qDrawTextSettingView.isShown()){
                    qDrawTextSettingView.setVisibility(View.INVISIBLE);
                }else{
                    qDrawTextSettingView.setVisibility(View.VISIBLE);
                }

            } else {
                selectButton(mTextBtn);
                qDrawSurfaceView.setToolTypeAction(2);
            }
        }
    };

    private final View.OnClickListener undoNredoBtnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // One listener serves both buttons and tells them apart by view identity. Any other
            // view is ignored.
            if (v.equals(mUndoBtn)) {
                qDrawSurfaceView.undo();
            } else if (v.equals(mRedoBtn)) {
                qDrawSurfaceView.redo();
            }
        }
    };
    /**
     * The surface calls this for local history changes. The child-event handlers detach it while
     * they apply remote changes, so those changes are not written back to Firebase.
     */
    private QDrawSurfaceView.OnHistoryChangeListener mOnHistoryChangeListener =
            new QDrawSurfaceView.OnHistoryChangeListener() {
                @Override
                public void onUndo(QDrawBaseObject obj) {
                    String name = obj.getFirebaseName();
                    // Undo deletes the object's child node, using the key stored on the object
                    // when it was pushed, and drops that key from curSObjects.
                    Firebase childRef = mCanvasRef.child(name);
                    if (childRef != null) {
                        childRef.removeValue();
                    }
                    if (curSObjects.contains(name)) {
                        curSObjects.remove(name);
                    }
                }

                @Override
                public void onRedo(QDrawBaseObject obj) {
                    // Redo does not restore the old key. onItemAdded always calls push, so the
                    // redone object is stored under a new key and gets a new firebase name.
                    onItemAdded(obj);
                }

                @Override
                public void onItemAdded(QDrawBaseObject obj) {
                    JSONObject jobj = FirebaseHelper.jsonify(obj);
                    final String rep = jobj.toString();

                    // push makes the key on the client, so it is recorded in both collections
                    // before setValue. The child-added event that this write triggers here is then
                    // skipped.
                    Firebase child = mCanvasRef.push();
                    final String name = child.getName();
                    outstandingSObjects.add(name);
                    curSObjects.add(name);
                    child.setValue(rep, new Firebase.CompletionListener() {
                        @Override
                        public void onComplete(FirebaseError error, Firebase ref) {
                            // The key leaves the outstanding set when the write completes, whether
                            // or not error is null. It stays in curSObjects.
                            outstandingSObjects.remove(name);
                        }
                    });
                    // Storing the key on the object lets a later undo find its child node.
                    obj.setFirebaseName(name);
                }


            };

    public void onCreate() {
        // The key collections are created here, so the history listener and onStart depend on
        // onCreate having run first.
        curSObjects = new ArrayList<String>();
        outstandingSObjects = new HashSet<String>();

        mCapture = (ImageView) mActivity.findViewById(R.id.img_capture);


        QDraw qDraw = new QDraw();
        qDraw.init(mActivity);

        qDrawViewContainer = (FrameLayout) mActivity.findViewById(R.id.view_container);
        qDrawViewLayout = (RelativeLayout) mActivity.findViewById(R.id.main_layout_view);
        qDrawSurfaceView = new QDrawSurfaceView(mActivity);
        // Lets the surface's onDraw run; Android skips onDraw for views flagged as not drawing.
        qDrawSurfaceView.setWillNotDraw(false);
        qDrawViewLayout.addView(qDrawSurfaceView);

        qDrawPenSettingView = new QDrawPenSettingLayout(mActivity);
        qDrawEraserSettingView = new QDrawEraserSettingLayout(mActivity);
        qDrawTextSettingView = new QDrawTextSettingLayout(mActivity);
        // The three setting panels share one container. closeSettingView hides all of them
        // together.
        qDrawViewContainer.addView(qDrawPenSettingView);
        qDrawViewContainer.addView(qDrawEraserSettingView);
        qDrawViewContainer.addView(qDrawTextSettingView);
        qDrawSurfaceView.setPenSettingView(qDrawPenSettingView);
        qDrawSurfaceView.setEraserSettingView(qDrawEraserSettingView);
        qDrawSurfaceView.setTextSettingView(qDrawTextSettingView);

        mPenBtn = (ImageView) mActivity.findViewById(R.id.pen_button);
        mPenBtn.setOnClickListener(mPenBtnClickListener);
        mEraserBtn = (ImageView) mActivity.findViewById(R.id.eraser_button);
        mEraserBtn.setOnClickListener(mEraserBtnClickListener);
        mTextBtn = (ImageView) mActivity.findViewById(R.id.text_button);
        mTextBtn.setOnClickListener(mTextBtnClickListener);
        mUndoBtn = (ImageView) mActivity.findViewById(R.id.undo_button);
        mUndoBtn.setOnClickListener(undoNredoBtnClickListener);
        mRedoBtn = (ImageView) mActivity.findViewById(R.id.redo_button);
        mRedoBtn.setOnClickListener(undoNredoBtnClickListener);

        qDrawSurfaceView.setOnHistoryChangeListener(mOnHistoryChangeListener);
        // A simulated tap. If the surface does not start on tool 0, this selects the pen. If it
        // does start on tool 0, the tap toggles the pen panel instead.
        mPenBtn.performClick();
    }

    private void selectButton(View v) {
        // Clears the selected state of all five buttons before marking v, so only one button shows
        // as selected.
        mPenBtn.setSelected(false);
        mEraserBtn.setSelected(false);
        mTextBtn.setSelected(false);
        mUndoBtn.setSelected(false);
        mRedoBtn.setSelected(false);
        v.setSelected(true);

        closeSettingView();
    }

    private void closeSettingView(){
        qDrawPenSettingView.setVisibility(View.INVISIBLE);
        qDrawEraserSettingView.setVisibility(View.INVISIBLE);
        qDrawTextSettingView.setVisibility(View.INVISIBLE);
        // Hiding the panels alone is not enough for the text tool; its edit field is hidden as
        // well.
        qDrawTextSettingView.hideEditText();
    }

    public void onStop() {
        // Once detached, remote changes made while stopped arrive on the next onStart, because
        // Firebase replays every existing child when a listener is added.
        mCanvasRef.removeEventListener(canvasChildEventListener);
    }

    public void onDestroy() {
        // Writing null deletes the whole canvas node, including objects that other participants
        // drew.
        mCanvasRef.setValue(null);
    }

    public void onStart() {
        canvasChildEventListener =
                mCanvasRef.addChildEventListener(new ChildEventListener() {
                    @Override
                    public void onChildAdded(DataSnapshot dataSnapshot, String previousChildName) {
                        String name = dataSnapshot.getName();
                        // Skips keys this device pushed or has already drawn. Without this check,
                        // the replay of existing children after each onStart would add duplicates.
                        if (!outstandingSObjects.contains(name) && !curSObjects.contains(name)) {
                            // The cast relies on every child value being a string, which is how
                            // onItemAdded writes them.
                            String val = (String)dataSnapshot.getValue();
                            QDrawBaseObject obj = FirebaseHelper.createQDrawObject(val, mActivity);
                            obj.setFirebaseName(name);
                            curSObjects.add(name);
                            // The listener is detached around addQDrawObject so the surface's
                            // history callback does not push this remote object back as a new
                            // child.
                            qDrawSurfaceView.setOnHistoryChangeListener(null);
                            qDrawSurfaceView.addQDrawObject(obj, false);
                            qDrawSurfaceView.invalidate();
                            qDrawSurfaceView.setOnHistoryChangeListener(mOnHistoryChangeListener);
                        }
                    }

                    @Override
                    public void onChildChanged(DataSnapshot dataSnapshot, String previousChildName) {

                    }

                    @Override
                    public void onChildRemoved(DataSnapshot dataSnapshot) {
                        qDrawSurfaceView.setOnHistoryChangeListener(null);
                        String name = dataSnapshot.getName();
                        // Items are matched by their stored key, and at most one is removed for
                        // each event.
                        for (QDrawBaseObject obj : qDrawSurfaceView.getItems()) {
                            if (obj.getFirebaseName().equals(name)) {
                                qDrawSurfaceView.removeItem(obj);

                                break;
                            }
                        }
                        if (name != null) {
                            curSObjects.remove(name);
                        }
                        qDrawSurfaceView.invalidate();
                        qDrawSurfaceView.setOnHistoryChangeListener(mOnHistoryChangeListener);
                    }

                    @Override
                    public void onChildMoved(DataSnapshot dataSnapshot, String previousChildName) {

                    }

                    @Override
                    public void onCancelled() {

                    }
                });
    }

    public void onPreCaptureScreen() {
        // Draws the surface into the capture image view and hides the live layout, so the screen
        // capture records the bitmap. onPostCaptureScreen shows the layout again.
        Bitmap bmp = qDrawSurfaceView.capture();
        mCapture.setImageBitmap(bmp);
        qDrawViewLayout.setVisibility(View.GONE);
    }

    public void onPostCaptureScreen() {
        qDrawViewLayout.setVisibility(View.VISIBLE);
    }
}
