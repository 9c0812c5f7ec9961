package com.flurry.android.monolithic.sdk.impl;

import java.io.DataOutput;
import java.io.IOException;

/**
 * One entry of an m block: a named event and the time it was logged.
 */
public class k {
    private final String name;
    private final long timestamp;

    public k(String name, long timestamp) {
        this.name = name;
        this.timestamp = timestamp;
    }

    /**
     * Writes name (null as "") then timestamp; a reader must follow the same order.
     */
    public void write(DataOutput out) throws IOException {
        out.writeUTF(name == null ? "" : name);
        out.writeLong(timestamp);
    }
}
