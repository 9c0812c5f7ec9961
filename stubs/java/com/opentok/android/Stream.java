// Stand-in for the OpenTok Android SDK: a stream published on a session by one connection.
package com.opentok.android;

import java.util.UUID;

public class Stream {

    private final Connection mConnection;
    private final String mStreamId = UUID.randomUUID().toString();

    Stream(Connection connection) {
        mConnection = connection;
    }

    public Connection getConnection() {
        return mConnection;
    }

    public String getStreamId() {
        return mStreamId;
    }
}
