// Stand-in for Samsung's Pen SDK: the note document, with plain bodies.
package com.samsung.android.sdk.pen.document;

import android.content.Context;

import java.io.IOException;

public class SpenNoteDoc {
    public SpenNoteDoc(Context context, int width, int height) throws IOException {
    }

    public SpenPageDoc appendPage() {
        return null;
    }

    public void close() {
    }
}
