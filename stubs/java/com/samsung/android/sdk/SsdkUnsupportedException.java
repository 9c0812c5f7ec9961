// Stand-in for Samsung's Mobile SDK: SsdkUnsupportedException, only what its callers compile against.
package com.samsung.android.sdk;

public class SsdkUnsupportedException extends Exception {
}
