package com.flurry.android.monolithic.sdk.impl;

import android.text.TextUtils;

import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A named block holding a timestamp and an ordered list of k entries that serialize together.
 */
public class m {
    private static int a = 1;
    private final int b;
    private final String d;
    private final long c;
    private List<k> e;

    public m(long timestamp, String blockName, long endTimestamp) {
        // Ids come from a static counter starting at 1, one per instance.
        this.b = a++;
        this.c = timestamp;
        this.d = blockName;
        this.e = new ArrayList<k>();
    }

    public void a(k entry) {
        e.add(entry);
    }

    /**
     * Writes id, timestamp, name (null as ""), entry count, then each entry in list order; a
     * reader must follow the same order.
     */
    public void a(DataOutput out) throws IOException {
        out.writeInt(b);
        out.writeLong(c);
        out.writeUTF(d == null ? "" : d);
        // The count is written as a 16-bit short.
        out.writeShort(e.size());
        for (k entry : e) {
            entry.a(out);
        }
    }

    public int a() {
        return b;
    }

    public String b() {
        return d;
    }

    public long c() {
        return c;
    }

    public List<k> d() {
        return e;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof m)) {
            return false;
        }
        m t = (m) o;
        return b == t.b &&
                c == t.c &&
                TextUtils.equals(d, t.d) &&
                (e == t.e || (e != null && e.equals(t.e)));
    }

    @Override
    public int hashCode() {
        int result = 17;
        result |= b | c;
        if (d != null) {
            result |= d.hashCode();
        }
        if (e != null) {
            result |= e.hashCode();
        }

        return result;
    }
}
