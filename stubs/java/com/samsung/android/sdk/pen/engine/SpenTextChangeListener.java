// Stand-in for Samsung's Pen SDK: the text box editing listener.
package com.samsung.android.sdk.pen.engine;

import com.samsung.android.sdk.pen.SpenSettingTextInfo;
import com.samsung.android.sdk.pen.document.SpenObjectTextBox;

public interface SpenTextChangeListener {
    void onMoreButtonDown(SpenObjectTextBox textObject);

    boolean onSelectionChanged(int start, int end);

    void onFocusChanged(boolean hasFocus);

    void onChanged(SpenSettingTextInfo info, int state);
}
