package com.flurry.android.monolithic.sdk.impl;

import java.io.DataOutput;
import java.io.IOException;

/**
 * One entry of an m block: a named event and the time it was logged.
 */
public class k {
    private final String a;
    private final long b;

    public k(String name, long timestamp) {
        this.a = name;
        this.b = timestamp;
    }

    /**
     * Writes name (null as "") then timestamp; a reader must follow the same order.
     */
    public void a(DataOutput out) throws IOException {
        out.writeUTF(a == null ? "" : a);
        out.writeLong(b);
    }
}
