// Stand-in for the S Pen SDK's note document: a stack of pages of one size.
package com.samsung.android.sdk.pen.document;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;

public class SpenNoteDoc {
    private ArrayList<SpenPageDoc> mPages = new ArrayList<SpenPageDoc>();

    public SpenNoteDoc(Context context, int width, int height) throws IOException {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("note size must be positive: " + width + "x" + height);
        }
    }

    public SpenPageDoc appendPage() {
        if (mPages == null) {
            throw new IllegalStateException("note is closed");
        }
        SpenPageDoc page = new SpenPageDoc();
        mPages.add(page);
        return page;
    }

    public void close() throws IOException {
        mPages = null;
    }
}
