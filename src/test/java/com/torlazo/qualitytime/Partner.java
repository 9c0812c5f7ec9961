/*
 * Plays the partner's phone in tests over a local HTTP relay that answers PubNub REST paths. The
 * constructor reads the relay's current time token and starts a daemon thread. That thread
 * long-polls the partner's own channel and appends each message's "d" payload to a shared inbox.
 * send publishes a URL-encoded JSON signal from the partner on the app user's channel, and expect
 * takes matching messages out of the inbox. The poller and the test thread share the inbox, so
 * every access locks on it.
 */
package com.torlazo.qualitytime;

import com.parse.ParseUser;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The other phone: publishes call signals to the app's user through the local PubNub relay, as
 * the partner's PubnubManager would, and reads what the app published to the partner.
 */
public class Partner {
    private static final String RELAY = "http://127.0.0.1:8091";
    private static final String SUB_KEY = "YOUR_PUBNUB_SUBSCRIBE_KEY";

    public final ParseUser user;
    private final String appUserId;
    private final List<JSONObject> inbox = new ArrayList<JSONObject>();
    private final Thread poller;
    private volatile boolean closed;

    public Partner(ParseUser partner, ParseUser appUser) throws Exception {
        user = partner;
        appUserId = appUser.getObjectId();
        final String channel = partner.getObjectId() + "_channel";
        // Starting from the relay's current token means only messages published after construction
        // arrive; the one-element array lets the anonymous thread update it.
        final String[] timeToken = {new JSONArray(get(RELAY + "/time")).get(0).toString()};
        poller = new Thread() {
            @Override
            public void run() {
                while (!closed) {
                    try {
                        JSONObject env = new JSONObject(get(RELAY + "/subscribe/" + SUB_KEY + "/" + channel + "/0/" + timeToken[0]));
                        // Each reply carries the next token under t.t, and storing it makes the
                        // next poll resume after this batch.
                        timeToken[0] = env.getJSONObject("t").getString("t");
                        JSONArray messages = env.getJSONArray("m");
                        synchronized (inbox) {
                            for (int i = 0; i < messages.length(); i++) inbox.add(messages.getJSONObject(i).getJSONObject("d"));
                        }
                    } catch (Exception e) {
                        // Errors after close, such as the interrupted read, stay quiet; others are
                        // printed and the loop polls again.
                        if (!closed) e.printStackTrace();
                    }
                }
            }
        };
        poller.setDaemon(true);
        poller.start();
    }

    /** Sends a call signal with key/value extras to the app's user. */
    public void send(String action, String... extras) throws Exception {
        JSONObject data = new JSONObject();
        data.put("fromId", user.getObjectId());
        data.put("toId", appUserId);
        data.put("action", action);
        // Extras are read as key, value pairs, and an odd trailing key is dropped: send("x", "k1",
        // "v1", "k2") only adds k1.
        for (int i = 0; i + 1 < extras.length; i += 2) data.put(extras[i], extras[i + 1]);
        // URLEncoder writes spaces as plus signs, which a URL path does not read as spaces, so
        // they become %20.
        String body = URLEncoder.encode(data.toString(), "UTF-8").replace("+", "%20");
        get(RELAY + "/publish/pub/" + SUB_KEY + "/0/" + appUserId + "_channel/0/" + body);
    }

    /** Waits for the app to publish this action to the partner and returns the message. */
    public JSONObject expect(final String action) {
        final JSONObject[] found = new JSONObject[1];
        AppTest.waitFor("signal " + action, () -> {
            synchronized (inbox) {
                for (JSONObject m : inbox) {
                    if (action.equals(m.optString("action"))) {
                        // The method returns right after the removal, so iteration never continues
                        // over the changed list; each call consumes the earliest matching message.
                        inbox.remove(m);
                        found[0] = m;
                        return true;
                    }
                }
            }
            return false;
        });
        return found[0];
    }

    public void close() {
        closed = true;
        poller.interrupt();
    }

    static String get(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // The 30 s read timeout bounds each long-poll, and a timed-out subscribe throws and is
        // retried by the loop.
        c.setReadTimeout(30000);
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }
}
