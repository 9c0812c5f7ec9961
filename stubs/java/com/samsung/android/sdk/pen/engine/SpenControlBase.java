// Stand-in for Samsung's Pen SDK: the edit control, only as a type.
package com.samsung.android.sdk.pen.engine;

public class SpenControlBase {
}
