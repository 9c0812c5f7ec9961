// Stand-in for the S Pen SDK's edit control: the frame around the object selected on the surface.
package com.samsung.android.sdk.pen.engine;

import com.samsung.android.sdk.pen.document.SpenObjectBase;

public class SpenControlBase {
    final SpenObjectBase object;

    SpenControlBase(SpenObjectBase object) {
        this.object = object;
    }
}
