// Stand-in for the S Pen SDK's page document: its objects, background and undo/redo history.
package com.samsung.android.sdk.pen.document;

import java.util.ArrayList;
import java.util.LinkedList;

public class SpenPageDoc {
    public interface HistoryListener {
        void onCommit(SpenPageDoc page);

        void onUndoable(SpenPageDoc page, boolean undoable);

        void onRedoable(SpenPageDoc page, boolean redoable);
    }

    /**
     * One undone or redone step: the objects the page holds after it.
     */
    public static class HistoryUpdateInfo {
        public final ArrayList<SpenObjectBase> objects;

        HistoryUpdateInfo(ArrayList<SpenObjectBase> objects) {
            this.objects = new ArrayList<SpenObjectBase>(objects);
        }
    }

    private int mBackgroundColor;
    private ArrayList<SpenObjectBase> mObjects = new ArrayList<SpenObjectBase>();
    private final LinkedList<ArrayList<SpenObjectBase>> mUndo = new LinkedList<ArrayList<SpenObjectBase>>();
    private final LinkedList<ArrayList<SpenObjectBase>> mRedo = new LinkedList<ArrayList<SpenObjectBase>>();
    private SpenObjectBase mSelected;
    private HistoryListener mListener;
    private boolean mRecording;

    SpenPageDoc() {
    }

    public int getBackgroundColor() {
        return mBackgroundColor;
    }

    public void setBackgroundColor(int color) {
        mBackgroundColor = color;
    }

    public void setHistoryListener(HistoryListener listener) {
        mListener = listener;
    }

    public ArrayList<SpenObjectBase> getObjectList() {
        return new ArrayList<SpenObjectBase>(mObjects);
    }

    public void appendObject(SpenObjectBase obj) {
        ArrayList<SpenObjectBase> before = getObjectList();
        mObjects.add(obj);
        commit(before);
    }

    public void removeObject(SpenObjectBase obj) {
        ArrayList<SpenObjectBase> before = getObjectList();
        if (mObjects.remove(obj)) {
            if (mSelected == obj) {
                mSelected = null;
            }
            commit(before);
        }
    }

    public void removeAllObject() {
        ArrayList<SpenObjectBase> before = getObjectList();
        mObjects.clear();
        mSelected = null;
        commit(before);
    }

    public void selectObject(SpenObjectBase obj) {
        mSelected = obj;
    }

    public SpenObjectBase getSelectedObject() {
        return mSelected;
    }

    public boolean isUndoable() {
        return !mUndo.isEmpty();
    }

    public boolean isRedoable() {
        return !mRedo.isEmpty();
    }

    public HistoryUpdateInfo[] undo() {
        return step(mUndo, mRedo);
    }

    public HistoryUpdateInfo[] redo() {
        return step(mRedo, mUndo);
    }

    public void clearHistory() {
        mUndo.clear();
        mRedo.clear();
    }

    public void startRecord() {
        mRecording = true;
    }

    public void stopRecord() {
        mRecording = false;
    }

    public boolean isRecording() {
        return mRecording;
    }

    private void commit(ArrayList<SpenObjectBase> before) {
        mUndo.push(before);
        mRedo.clear();
        if (mListener != null) {
            mListener.onCommit(this);
            mListener.onUndoable(this, true);
            mListener.onRedoable(this, false);
        }
    }

    /**
     * Restores the newest state of from, keeping the current one on to.
     */
    private HistoryUpdateInfo[] step(LinkedList<ArrayList<SpenObjectBase>> from,
            LinkedList<ArrayList<SpenObjectBase>> to) {
        if (from.isEmpty()) {
            return new HistoryUpdateInfo[0];
        }
        to.push(getObjectList());
        mObjects = from.pop();
        if (!mObjects.contains(mSelected)) {
            mSelected = null;
        }
        if (mListener != null) {
            mListener.onUndoable(this, isUndoable());
            mListener.onRedoable(this, isRedoable());
        }
        return new HistoryUpdateInfo[] { new HistoryUpdateInfo(mObjects) };
    }
}
