// Stand-in for Samsung's Pen SDK: the page document, with plain bodies and no undo history.
package com.samsung.android.sdk.pen.document;

import java.util.ArrayList;

public class SpenPageDoc {
    public interface HistoryListener {
        void onCommit(SpenPageDoc page);

        void onUndoable(SpenPageDoc page, boolean undoable);

        void onRedoable(SpenPageDoc page, boolean redoable);
    }

    public static class HistoryUpdateInfo {
    }

    public void setBackgroundColor(int color) {
    }

    public void setHistoryListener(HistoryListener listener) {
    }

    /**
     * Always null in this stub, unlike the real page, which returns the objects appended to it.
     */
    public ArrayList<SpenObjectBase> getObjectList() {
        return null;
    }

    public void appendObject(SpenObjectBase obj) {
    }

    public void removeObject(SpenObjectBase obj) {
    }

    public void removeAllObject() {
    }

    public void selectObject(SpenObjectBase obj) {
    }

    public boolean isUndoable() {
        return false;
    }

    public boolean isRedoable() {
        return false;
    }

    public HistoryUpdateInfo[] undo() {
        return null;
    }

    public HistoryUpdateInfo[] redo() {
        return null;
    }

    public void clearHistory() {
    }

    public void startRecord() {
    }

    public void stopRecord() {
    }

    public boolean isRecording() {
        return false;
    }
}
