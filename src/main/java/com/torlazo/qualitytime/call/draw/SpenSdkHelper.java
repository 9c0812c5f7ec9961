/*
 * Runs a pen drawing surface inside a host activity and keeps its page objects in step with a
 * shared Firebase location, so that several participants see the same canvas. onCreate starts the
 * Pen SDK and, on success, builds the setting panels, the surface view, the note and page, the
 * tool buttons and the listeners. Local edits reach the page's history listener, which turns each
 * object into a JSON string and pushes new strings to the Firebase ref or removes ones that have
 * vanished. A child listener attached in onStart applies remote adds and removes to the page. Two
 * shared collections link both directions, and the host should call onCreate, onStart, onStop and
 * onDestroy in lifecycle order.
 */
package com.torlazo.qualitytime.call.draw;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.firebase.client.ChildEventListener;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.torlazo.qualitytime.R;
import com.torlazo.qualitytime.utils.firebase.FirebaseHelper;
import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.pen.Spen;
import com.samsung.android.sdk.pen.SpenSettingEraserInfo;
import com.samsung.android.sdk.pen.SpenSettingPenInfo;
import com.samsung.android.sdk.pen.SpenSettingTextInfo;
import com.samsung.android.sdk.pen.document.SpenNoteDoc;
import com.samsung.android.sdk.pen.document.SpenObjectBase;
import com.samsung.android.sdk.pen.document.SpenObjectTextBox;
import com.samsung.android.sdk.pen.document.SpenPageDoc;
import com.samsung.android.sdk.pen.engine.SpenCapturePage;
import com.samsung.android.sdk.pen.engine.SpenColorPickerListener;
import com.samsung.android.sdk.pen.engine.SpenControlBase;
import com.samsung.android.sdk.pen.engine.SpenSurfaceView;
import com.samsung.android.sdk.pen.engine.SpenTextChangeListener;
import com.samsung.android.sdk.pen.engine.SpenTouchListener;
import com.samsung.android.sdk.pen.settingui.SpenSettingEraserLayout;
import com.samsung.android.sdk.pen.settingui.SpenSettingPenLayout;
import com.samsung.android.sdk.pen.settingui.SpenSettingTextLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class SpenSdkHelper {
    private FrameLayout spenViewContainer;
    private RelativeLayout spenViewLayout;

    private SpenSettingPenLayout mPenSettingView;
    private SpenSettingTextLayout mTextSettingView;
    private SpenSettingEraserLayout mEraserSettingView;

    private ImageView mPenBtn;
    private ImageView mEraserBtn;
    private ImageView mTextBtn;
    private ImageView mUndoBtn;
    private ImageView mRedoBtn;

    private ImageView mCapture;

    private SpenSurfaceView mSpenSurfaceView;

    private Rect mScreenRect;
    private boolean mIsSpenFeatureEnabled = false;
    private SpenNoteDoc mSpenNoteDoc;
    private SpenPageDoc mSpenPageDoc;

    private int mToolType = SpenSurfaceView.TOOL_SPEN;

    private Activity mActivity;
    private Firebase mCanvasRef;

    private ChildEventListener canvasChildEventListener;

    /**
     * Maps each object's JSON string to the Firebase child key that holds it. Both sync directions
     * read and write it, so a string already present is treated as already synced. Two objects
     * with identical serialization share one entry.
     */
    private Map<String, String> curSObjects;
    /**
     * Child keys pushed from this device whose write has not completed yet; onChildAdded skips
     * them so local objects are not added a second time.
     */
    private Set<String> outstandingSObjects;

    /**
     * Only stores references; onCreate must run before any other method because the two
     * collections are created there.
     */
    public SpenSdkHelper(Activity activity, Firebase canvasRef) {
        mActivity = activity;
        mCanvasRef = canvasRef;
    }

    /**
     * The collections are created before SDK initialization so they exist even if setup fails. On
     * SsdkUnsupportedException the method returns early only when processUnsupportedException
     * reports true; otherwise it still looks up the capture view. Any other exception shows a
     * toast and finishes the activity.
     */
    public void onCreate() {
        curSObjects = new HashMap<>();
        outstandingSObjects = new HashSet<>();

        mIsSpenFeatureEnabled = false;
        Spen spenPackage = new Spen();

        try {
            spenPackage.initialize(mActivity);
            // This result later decides whether drawing uses the pen tool type or falls back to
            // finger input.
            mIsSpenFeatureEnabled = spenPackage.isFeatureEnabled(Spen.DEVICE_PEN);
            spenCheckPassed();
        } catch (SsdkUnsupportedException e) {
            if (PenSDKUtils.processUnsupportedException(mActivity, e)) {
                return;
            }
        } catch (Exception e1) {
            Toast.makeText(mActivity, "Cannot initialize Spen.",
                    Toast.LENGTH_SHORT).show();
            e1.printStackTrace();
            mActivity.finish();
        }

        mCapture = (ImageView) mActivity.findViewById(R.id.capture);
    }


    /**
     * Builds the drawing UI once the SDK is ready, and the order matters: panels need
     * spenViewLayout, the surface must exist before the panels are bound to it, the page must be
     * set before initSettingInfo and the listeners, and all three tool buttons must be found
     * before selectButton touches them.
     */
    private void spenCheckPassed() {
        spenViewContainer =
                (FrameLayout) mActivity.findViewById(R.id.spenViewContainer);
        spenViewLayout = (RelativeLayout) mActivity.findViewById(R.id.spenViewLayout);

        mPenSettingView = new SpenSettingPenLayout(mActivity,
                new String(), spenViewLayout);
        if (mPenSettingView == null) {
            Toast.makeText(mActivity, "Cannot create new PenSettingView.",
                    Toast.LENGTH_SHORT).show();
            mActivity.finish();
        }

        mEraserSettingView = new SpenSettingEraserLayout(mActivity,
                new String(), spenViewLayout);
        if (mEraserSettingView == null) {
            Toast.makeText(mActivity, "Cannot create new EraserSettingView.",
                    Toast.LENGTH_SHORT).show();
            mActivity.finish();
        }


        mTextSettingView = new SpenSettingTextLayout(mActivity, new String(), new HashMap<String, String>(), spenViewLayout);

        if (mTextSettingView == null) {
            Toast.makeText(mActivity, "Cannot create new TextSettingView.",
                    Toast.LENGTH_SHORT).show();
            mActivity.finish();
        }


        spenViewContainer.addView(mPenSettingView);
        spenViewContainer.addView(mEraserSettingView);
        spenViewContainer.addView(mTextSettingView);

        mSpenSurfaceView = new SpenSurfaceView(mActivity);
        if (mSpenSurfaceView == null) {
            Toast.makeText(mActivity, "Cannot create new SpenSurfaceView.",
                    Toast.LENGTH_SHORT).show();
            mActivity.finish();
        }

        spenViewLayout.addView(mSpenSurfaceView);


        mPenSettingView.setCanvasView(mSpenSurfaceView);
        mEraserSettingView.setCanvasView(mSpenSurfaceView);
        mTextSettingView.setCanvasView(mSpenSurfaceView);
        // The note is sized to the display's pixel size, so one page covers the screen.
        Display display = mActivity.getWindowManager().getDefaultDisplay();
        mScreenRect = new Rect();
        display.getRectSize(mScreenRect);

        try {
            mSpenNoteDoc = new SpenNoteDoc(mActivity, mScreenRect.width(), mScreenRect.height());
        } catch (IOException e) {
            Toast.makeText(mActivity, "Cannot create new NoteDoc",
                    Toast.LENGTH_SHORT).show();
            e.printStackTrace();
            mActivity.finish();
        } catch (Exception e) {
            e.printStackTrace();
            mActivity.finish();
        }

        mSpenPageDoc = mSpenNoteDoc.appendPage();
        mSpenPageDoc.setBackgroundColor(Color.WHITE);
        // Clearing here keeps the background change out of the undo stack.
        mSpenPageDoc.clearHistory();


        mSpenSurfaceView.setPageDoc(mSpenPageDoc, true);




        initSettingInfo();

        mSpenSurfaceView.setTouchListener(mPenTouchListener);
        mSpenSurfaceView.setColorPickerListener(mColorPickerListener);
        mSpenSurfaceView.setTextChangeListener(mTextChangeListener);
        mSpenPageDoc.setHistoryListener(mHistoryListener);
        mEraserSettingView.setEraserListener(mEraserListener);

        mPenBtn = (ImageView) mActivity.findViewById(R.id.pen_btn);
        mPenBtn.setOnClickListener(mPenBtnClickListener);

        mEraserBtn = (ImageView) mActivity.findViewById(R.id.rubber_btn);
        mEraserBtn.setOnClickListener(mEraserBtnClickListener);

        mTextBtn = (ImageView) mActivity.findViewById(R.id.text_btn);
        mTextBtn.setOnClickListener(mTextObjBtnClickListener);

        mUndoBtn = (ImageView) mActivity.findViewById(R.id.undo_btn);
        mUndoBtn.setOnClickListener(undoNredoBtnClickListener);
        // Initial enabled state only; afterwards the history listener's onUndoable and onRedoable
        // keep both buttons current.
        mUndoBtn.setEnabled(mSpenPageDoc.isUndoable());

        mRedoBtn = (ImageView) mActivity.findViewById(R.id.redo_btn);
        mRedoBtn.setOnClickListener(undoNredoBtnClickListener);
        mRedoBtn.setEnabled(mSpenPageDoc.isRedoable());

        // Marks the pen as the active tool and hides every settings panel.
        selectButton(mPenBtn);

        mSpenPageDoc.clearHistory();
        // History is cleared again so setup steps cannot be undone, then recording of user edits
        // starts.
        mSpenPageDoc.startRecord();

        // Without S Pen support, drawing falls back to finger input
        if (!mIsSpenFeatureEnabled) {
            // mToolType is the key that every button uses in getToolTypeAction and
            // setToolTypeAction, and the touch listener compares it against the event's tool type.
            // Switching it here therefore moves all tool actions to the finger.
            mToolType = SpenSurfaceView.TOOL_FINGER;
            mSpenSurfaceView.setToolTypeAction(
                    mToolType, SpenSurfaceView.ACTION_STROKE
            );
        }
    }

    /**
     * Each setting goes both to the surface, which uses it for drawing, and to its panel, which
     * shows it, so both start with the same values: black pen of size 10, eraser size 30, text
     * size 30.
     */
    private void initSettingInfo() {
        SpenSettingPenInfo penInfo = new SpenSettingPenInfo();

        penInfo.color = Color.BLACK;
        penInfo.size = 10;
        mSpenSurfaceView.setPenSettingInfo(penInfo);
        mPenSettingView.setInfo(penInfo);

        SpenSettingEraserInfo eraserInfo = new SpenSettingEraserInfo();
        eraserInfo.size = 30;
        mSpenSurfaceView.setEraserSettingInfo(eraserInfo);
        mEraserSettingView.setInfo(eraserInfo);


        SpenSettingTextInfo textInfo = new SpenSettingTextInfo();
        textInfo.size = 30;
        mSpenSurfaceView.setTextSettingInfo(textInfo);
        mTextSettingView.setInfo(textInfo);
    }

    /**
     * Pairs with onStart, which attaches a new child listener on each call and stores it in
     * canvasChildEventListener.
     */
    public void onStop() {
        mCanvasRef.removeEventListener(canvasChildEventListener);
    }

    /**
     * Setting the ref's value to null deletes the whole shared canvas node, not just this device's
     * objects. Resources are then released from panels to surface to note, with any running replay
     * stopped before the surface is closed.
     */
    public void onDestroy() {
        mCanvasRef.setValue(null);
        if (mSpenNoteDoc != null && mSpenPageDoc.isRecording()) {
            mSpenPageDoc.stopRecord();
        }

        if (mPenSettingView != null) {
            mPenSettingView.close();
        }

        if (mEraserSettingView != null) {
            mEraserSettingView.close();
        }

        if (mTextSettingView != null) {
            mTextSettingView.close();
        }

        if (mSpenSurfaceView != null) {
            if (mSpenSurfaceView.getReplayState() == SpenSurfaceView.REPLAY_STATE_PLAYING) {
                mSpenSurfaceView.stopReplay();
            }
            mSpenSurfaceView.close();
            mSpenSurfaceView = null;
        }

        if (mSpenNoteDoc != null) {
            try {
                mSpenNoteDoc.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            mSpenNoteDoc = null;
        }
    }


    /**
     * Only the three tool buttons take part; undo and redo are never marked as selected.
     */
    private void selectButton(View v) {
        mPenBtn.setSelected(false);
        mEraserBtn.setSelected(false);
        mTextBtn.setSelected(false);

        v.setSelected(true);

        closeSettingView();
    }

    /**
     * The first tap switches the tool to stroke. A tap while stroke is already active toggles the
     * pen settings panel instead.
     */
    private final View.OnClickListener mPenBtnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (mSpenSurfaceView.getToolTypeAction(mToolType)
                    == SpenSurfaceView.ACTION_STROKE) {
                if (mPenSettingView.isShown()) {
                    mPenSettingView.setVisibility(View.GONE);
                } else {
                    mPenSettingView.setViewMode(2);
                    mPenSettingView.setVisibility(View.VISIBLE);
                }
            } else {
                selectButton(mPenBtn);
                mSpenSurfaceView.setToolTypeAction(mToolType,
                        SpenSurfaceView.ACTION_STROKE);
            }
        }
    };

    /**
     * Same toggle pattern as the pen button, using the eraser action and panel.
     */
    private final View.OnClickListener mEraserBtnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (mSpenSurfaceView.getToolTypeAction(mToolType)
                    == SpenSurfaceView.ACTION_ERASER) {
                if (mEraserSettingView.isShown()) {
                    mEraserSettingView.setVisibility(View.GONE);
                } else {
                    mEraserSettingView.setViewMode(0);
                    mEraserSettingView.setVisibility(View.VISIBLE);
                }
            } else {
                selectButton(mEraserBtn);
                mSpenSurfaceView.setToolTypeAction(mToolType,
                        SpenSurfaceView.ACTION_ERASER);
            }
        }
    };

    /**
     * One listener serves both buttons, which are told apart by identity. The HistoryUpdateInfo
     * array returned by undo or redo is handed to the surface so it can redraw the affected parts.
     */
    private final View.OnClickListener undoNredoBtnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            SpenPageDoc.HistoryUpdateInfo[] historyUpdateInfoArr;

            if (mSpenPageDoc != null) {
                if (v.equals(mUndoBtn)) {
                    if (mSpenPageDoc.isUndoable()) {
                        historyUpdateInfoArr = mSpenPageDoc.undo();
                        mSpenSurfaceView.updateUndo(historyUpdateInfoArr);
                    }
                } else if (v.equals(mRedoBtn)) {
                    if (mSpenPageDoc.isRedoable()) {
                        historyUpdateInfoArr = mSpenPageDoc.redo();
                        mSpenSurfaceView.updateRedo(historyUpdateInfoArr);
                    }
                }
            }
        }
    };


    /**
     * A picked color is copied into both the pen and the text panels, so new strokes and new text
     * share it. The null guard checks only the pen panel.
     */
    private SpenColorPickerListener mColorPickerListener = new SpenColorPickerListener() {
        public void onChanged(int newColor, int x, int y) {
            if (mPenSettingView != null) {
                SpenSettingPenInfo penInfo = mPenSettingView.getInfo();
                penInfo.color = newColor;
                mPenSettingView.setInfo(penInfo);

                SpenSettingTextInfo textInfo = mTextSettingView.getInfo();
                textInfo.color = newColor;
                mTextSettingView.setInfo(textInfo);
            }
        }
    };

    private SpenSettingEraserLayout.EventListener mEraserListener =
            new SpenSettingEraserLayout.EventListener() {

                // Removes every object from the page and then redraws the surface.
                @Override
                public void onClearAll() {
                    mSpenPageDoc.removeAllObject();
                    mSpenSurfaceView.update();
                }
            };

    private final View.OnClickListener mTextObjBtnClickListener = new View.OnClickListener() {
        // Any active object control is closed before the tool changes or the text panel toggles.
        public void onClick(View v) {
            mSpenSurfaceView.closeControl();
            if (mSpenSurfaceView.getToolTypeAction(mToolType)
                    == SpenSurfaceView.ACTION_TEXT) {
                if (mTextSettingView.isShown()) {
                    mTextSettingView.setVisibility(View.GONE);
                } else {
                    mTextSettingView.setViewMode(0);
                    mTextSettingView.setVisibility(View.VISIBLE);
                }
            } else {
                selectButton(mTextBtn);
                mSpenSurfaceView.setToolTypeAction(mToolType,
                        SpenSurfaceView.ACTION_TEXT);
            }
        }
    };

    /**
     * Only onChanged acts, and only when state is 0, copying the text info into the text panel.
     * onSelectionChanged returns false and the other callbacks do nothing.
     */
    private final SpenTextChangeListener mTextChangeListener = new SpenTextChangeListener() {

        @Override
        public void onMoreButtonDown(SpenObjectTextBox textObject) {
        }

        @Override
        public boolean onSelectionChanged(int start, int end) {
            return false;
        }

        @Override
        public void onFocusChanged(boolean hasFocus) {
        }

        @Override
        public void onChanged(SpenSettingTextInfo info, int state) {
            if (mTextSettingView != null) {
                if (state == 0) {
                    mTextSettingView.setInfo(info);
                }
            }
        }
    };




    private SpenTouchListener mPenTouchListener = new SpenTouchListener() {

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // Tapping with the text tool and no active control creates a new text box
            if (event.getAction() == MotionEvent.ACTION_UP) {
                if (event.getToolType(0) == mToolType) {
                    SpenControlBase curControl = mSpenSurfaceView.getControl();
                    if (curControl == null) {
                        if (mSpenSurfaceView.getToolTypeAction(mToolType)
                                == SpenSurfaceView.ACTION_TEXT) {
                            SpenObjectTextBox textObj = new SpenObjectTextBox();
                            // A zero-size rect at the tap point gives a single page-space point,
                            // which is then widened 350 right and 50 down. For a tap at (100, 200)
                            // with zoom 2 and pan (0, 0), the rect is (50, 100, 400, 150).
                            RectF rect = getRealPoint(event.getX(), event.getY(),
                                    0, 0);
                            rect.right += 350;
                            rect.bottom += 50;

                            textObj.setRect(rect, true);
                            mSpenPageDoc.appendObject(textObj);
                            mSpenPageDoc.selectObject(textObj);
                            mSpenSurfaceView.update();
                        }
                    }
                }
            }
            return false;
        }

    };

    /**
     * Converts a view-space center and a size in page units into a page-space rect. The size is
     * scaled to view units, the edges are found around the center, and each edge is divided by
     * zoom and shifted by the pan. With x=100, width=20, zoom=2 and panX=10, realWidth is 40, so
     * left=(100-20)/2+10=50 and right=(100+20)/2+10=70.
     */
    private RectF getRealPoint(float x, float y, float width, float height) {
        float top, left, right, bottom;
        float panX = mSpenSurfaceView.getPan().x;
        float panY = mSpenSurfaceView.getPan().y;
        float zoom = mSpenSurfaceView.getZoomRatio();

        float realWidth = width * zoom;
        float realHeight = height * zoom;

        RectF realRect = new RectF();

        left = (x - realWidth / 2.0f) / zoom + panX;
        top = (y - realHeight / 2.0f) / zoom + panY;
        right = (x + realWidth / 2.0f) / zoom + panX;
        bottom = (y + realHeight / 2.0f) / zoom + panY;
        realRect.set(left, top, right, bottom);

        return realRect;
    }

    private void closeSettingView() {
        mEraserSettingView.setVisibility(View.GONE);
        mPenSettingView.setVisibility(View.GONE);
        mTextSettingView.setVisibility(View.GONE);
    }

    /**
     * Each history event re-diffs the whole page against curSObjects by JSON string, so an edited
     * object is sent as a removal of its old string plus an addition of its new one.
     */
    private final SpenPageDoc.HistoryListener mHistoryListener = new SpenPageDoc.HistoryListener() {
        // Syncs the page's objects with the shared canvas: removes deleted ones, pushes new ones
        private void onUpdate(SpenPageDoc targetPage) {
            // Copying the keys into a list means that striking off matched keys does not touch the
            // map; whatever remains at the end is no longer on the page.
            List<String> toBeRemoved = new LinkedList<>(curSObjects.keySet());
            List<String> toBeAdded = new LinkedList<>();

            ArrayList<SpenObjectBase> list = targetPage.getObjectList();

            for (SpenObjectBase obj : list) {
                JSONObject jobj = FirebaseHelper.jsonify(obj);
                String rep = jobj.toString();

                if (curSObjects.containsKey(rep)) {
                    toBeRemoved.remove(rep);
                } else {
                    toBeAdded.add(rep);
                }
            }

            for (String rep : toBeRemoved) {
                String name = curSObjects.get(rep);
                // Deletes the remote child recorded for each string that has disappeared locally.
                mCanvasRef.child(name).removeValue();
            }
            // Removing from the key set view also drops those entries from the map.
            curSObjects.keySet().removeAll(toBeRemoved);

            for (final String rep : toBeAdded) {
                // push generates a fresh unique child key. The key goes into outstandingSObjects
                // and curSObjects before setValue, so when Firebase fires onChildAdded locally for
                // this write, that event is skipped.
                Firebase newSObjRef = mCanvasRef.push();
                final String name = newSObjRef.getName();
                outstandingSObjects.add(name);
                curSObjects.put(rep, name);
                newSObjRef.setValue(rep, new Firebase.CompletionListener() {
                    @Override
                    public void onComplete(FirebaseError firebaseError, Firebase firebase) {
                        // The key is released when the write finishes, whether or not
                        // firebaseError is set.
                        outstandingSObjects.remove(name);
                    }
                });
            }
        }

        @Override
        public void onCommit(SpenPageDoc targetPage) {
            // A committed edit syncs the page in the same way as undo and redo.
            onUpdate(targetPage);
        }

        @Override
        public void onUndoable(SpenPageDoc targetPage, boolean isUndoable) {
            // Undo and redo changes also refresh their button's enabled state before syncing.
            mUndoBtn.setEnabled(isUndoable);
            onUpdate(targetPage);
        }

        @Override
        public void onRedoable(SpenPageDoc targetPage, boolean isRedoable) {
            mRedoBtn.setEnabled(isRedoable);
            onUpdate(targetPage);
        }
    };

    public void onStart() {
        // The returned listener is kept so onStop can detach exactly this one.
        canvasChildEventListener = mCanvasRef.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                String name = dataSnapshot.getName();
                String rep = (String) dataSnapshot.getValue();

                // Skips this device's own pending writes and any string already known. That
                // includes children that match objects already on the page when the listener first
                // delivers existing data.
                if (outstandingSObjects.contains(name) || curSObjects.containsKey(rep)) {
                    return;
                }

                // The history listener is detached while a remote object is appended, so that
                // onUpdate does not push it back to Firebase, and it is reattached afterwards.
                // curSObjects is updated first so later diffs count the object as already synced.
                mSpenPageDoc.setHistoryListener(null);
                SpenObjectBase obj = FirebaseHelper.createSObject(rep);
                curSObjects.put(rep, name);
                mSpenPageDoc.appendObject(obj);
                mSpenSurfaceView.update();
                mSpenPageDoc.setHistoryListener(mHistoryListener);
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
            }

            // Also runs with the history listener detached. Removal has no key lookup, so the
            // removed string is rebuilt into an object and serialized again, making it comparable
            // with local objects serialized the same way. Only the first match is removed.
            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                String rep = (String) dataSnapshot.getValue();

                mSpenPageDoc.setHistoryListener(null);
                SpenObjectBase target = FirebaseHelper.createSObject(rep);
                JSONObject jtarget = FirebaseHelper.jsonify(target);
                ArrayList<SpenObjectBase> list = mSpenPageDoc.getObjectList();
                for (SpenObjectBase obj : list) {
                    JSONObject jobj = FirebaseHelper.jsonify(obj);
                    if ((jobj.toString()).equals(jtarget.toString())) {
                        mSpenPageDoc.removeObject(obj);
                        break;
                    }
                }
                curSObjects.remove(rep);
                mSpenSurfaceView.update();
                mSpenPageDoc.setHistoryListener(mHistoryListener);
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled() {

            }
        });
    }

    /**
     * Renders the current page into a bitmap the size of the surface view and shows it in the
     * capture image. It then hides the live drawing layout until onPostCaptureScreen makes it
     * visible again. The capture page is closed as soon as the bitmap exists.
     */
    public void onPreCaptureScreen() {
        SpenCapturePage capturePage = new SpenCapturePage(mActivity);
        capturePage.setPageDoc(mSpenPageDoc);
        Bitmap bmp = capturePage.captureRect(
                new RectF(0, 0,
                        mSpenSurfaceView.getWidth(),
                        mSpenSurfaceView.getHeight()));
        capturePage.close();
        mCapture.setImageBitmap(bmp);
        spenViewLayout.setVisibility(View.GONE);
    }

    public void onPostCaptureScreen() {
        spenViewLayout.setVisibility(View.VISIBLE);
    }
}
