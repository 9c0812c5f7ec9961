/*
 * Holds a named, timestamped block with a growing list of entries and a sequential id, and writes
 * it to a DataOutput in a fixed order: id as int, timestamp as long, name as modified UTF (an
 * empty string when null), then the entry count as a 16-bit short, followed by each entry's own
 * write output.
 */
package com.flurry.android.monolithic.sdk.impl;

import android.text.TextUtils;

import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class m {
    private static int nextId = 1;
    private final int id;
    private final String name;
    private final long timestamp;
    private List<k> entries;

    public m(long timestamp, String blockName, long endTimestamp) {
        // Ids come from a static counter shared by every instance, so the first block built gets
        // 1, the next 2, and so on.
        this.id = nextId++;
        this.timestamp = timestamp;
        this.name = blockName;
        this.entries = new ArrayList<k>();
    }

    public void addEntry(k entry) {
        entries.add(entry);
    }

    public void write(DataOutput out) throws IOException {
        out.writeInt(id);
        out.writeLong(timestamp);
        out.writeUTF(name == null ? "" : name);
        out.writeShort(entries.size());
        for (k entry : entries) {
            entry.write(out);
        }
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public List<k> getEntries() {
        return entries;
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
        // Entries compare by list equality, so two blocks with the same id, timestamp and name
        // match only if their entries are equal in the same order.
        return id == t.id &&
                timestamp == t.timestamp &&
                TextUtils.equals(name, t.name) &&
                (entries == t.entries || (entries != null && entries.equals(t.entries)));
    }

    @Override
    public int hashCode() {
        int result = 17;
        result |= id | timestamp;
        if (name != null) {
            result |= name.hashCode();
        }
        if (entries != null) {
            result |= entries.hashCode();
        }

        return result;
    }
}
