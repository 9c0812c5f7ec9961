// Stand-in for the OpenTok Android SDK (TokBox session): sessions connected on one session id see each other's published streams.
package com.opentok.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Session {

    public interface SessionListener {
        void onConnected(Session session);
        void onDisconnected(Session session);
        void onError(Session session, OpentokError exception);
        void onStreamReceived(Session session, Stream stream);
        void onStreamDropped(Session session, Stream stream);
    }

    // Session id -> sessions connected to it in this process.
    private static final HashMap<String, List<Session>> sConnected = new HashMap<String, List<Session>>();

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final String mSessionId;
    private SessionListener mListener;
    private Connection mConnection;
    private boolean mConnecting;
    private final List<Stream> mPublished = new ArrayList<Stream>();

    /**
     * The API key is not kept: no server is reached, and sessions find each other only through the
     * in-process map keyed by session id.
     */
    public Session(Context context, String apiKey, String sessionId) {
        mSessionId = sessionId;
    }

    public void setSessionListener(SessionListener listener) {
        mListener = listener;
    }

    public Connection getConnection() {
        return mConnection;
    }

    public void connect(final String token) {
        mConnecting = true;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!mConnecting) {
                    return;
                }
                mConnecting = false;
                // Only a null or empty token fails here; the real SDK has the server check the
                // token, so other bad tokens still connect in this stub.
                if (token == null || token.length() == 0) {
                    if (mListener != null) mListener.onError(Session.this, new OpentokError("Invalid token"));
                    return;
                }
                mConnection = new Connection();
                List<Session> all = sConnected.get(mSessionId);
                if (all == null) {
                    all = new ArrayList<Session>();
                    sConnected.put(mSessionId, all);
                }
                all.add(Session.this);
                if (mListener != null) {
                    mListener.onConnected(Session.this);
                    for (Session peer : peers()) {
                        for (Stream stream : peer.mPublished) {
                            mListener.onStreamReceived(Session.this, stream);
                        }
                    }
                }
            }
        });
    }

    public void publish(final PublisherKit publisher) {
        final Stream stream = new Stream(mConnection);
        mPublished.add(stream);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (publisher.mListener != null) publisher.mListener.onStreamCreated(publisher, stream);
                for (Session peer : peers()) {
                    if (peer.mListener != null) peer.mListener.onStreamReceived(peer, stream);
                }
            }
        });
    }

    /**
     * The real SDK starts receiving the stream's video; this stub only reports the subscriber
     * connected.
     */
    public void subscribe(final SubscriberKit subscriber) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (subscriber.mListener != null) subscriber.mListener.onConnected(subscriber);
            }
        });
    }

    public void disconnect() {
        mConnecting = false;
        final List<Session> peers = peers();
        List<Session> all = sConnected.get(mSessionId);
        if (all != null) all.remove(this);
        final List<Stream> dropped = new ArrayList<Stream>(mPublished);
        mPublished.clear();
        mConnection = null;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Session peer : peers) {
                    for (Stream stream : dropped) {
                        if (peer.mListener != null) peer.mListener.onStreamDropped(peer, stream);
                    }
                }
                if (mListener != null) mListener.onDisconnected(Session.this);
            }
        });
    }

    // The plain views have no video to pause.
    public void onPause() {
    }

    public void onResume() {
    }

    // The other sessions connected on the same session id.
    private List<Session> peers() {
        List<Session> peers = new ArrayList<Session>();
        List<Session> all = sConnected.get(mSessionId);
        if (all != null) peers.addAll(all);
        peers.remove(this);
        return peers;
    }
}
