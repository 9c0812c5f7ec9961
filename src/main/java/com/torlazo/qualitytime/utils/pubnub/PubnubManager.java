/*
 * Wraps one shared Pubnub client, which getInstance builds lazily. It reuses a UUID kept in
 * default shared preferences, or generates and saves one, and takes origin and domain from string
 * resources. Each user has a channel made of their Parse object id plus "_channel", and
 * subscribers also join the shared "notifs" channel. Send methods build a JSON object with fromId,
 * toId, action and key/value extras, then publish it to the recipient's channel. getInstance must
 * run before subscribe or publish, because those use the static client it creates.
 */
package com.torlazo.qualitytime.utils.pubnub;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.torlazo.qualitytime.QtlApplication;
import com.torlazo.qualitytime.R;
import com.torlazo.qualitytime.call.eat.TableDrawable;
import com.torlazo.qualitytime.utils.Utilities;
import com.torlazo.qualitytime.utils.parse.ParseManager;
import com.parse.ParseUser;
import com.pubnub.api.Callback;
import com.pubnub.api.Pubnub;
import com.pubnub.api.PubnubError;
import com.pubnub.api.PubnubException;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manager to handle Pubnub communication
 */
public class PubnubManager {

    private static PubnubManager singleton;
    private static Pubnub pubnub;

    /**
     * The client is built and configured only on the first call. Later calls return the same
     * manager and leave the client's settings as they were.
     */
    public static PubnubManager getInstance() {
        if (singleton == null) {
            singleton = new PubnubManager();
            pubnub = new Pubnub(
                    "YOUR_PUBNUB_PUBLISH_KEY",
                    "YOUR_PUBNUB_SUBSCRIBE_KEY",
                    "",
                    false
            );

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(QtlApplication.getInstance());
            String uuid = prefs.getString("PREFS_PUBNUB_UUID", null);
            // An empty stored value is treated like a missing one, so a new UUID is generated.
            // commit writes it synchronously, so later launches present the same id.
            if (uuid == null || uuid.length() == 0) {
                uuid = pubnub.uuid();
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("PREFS_PUBNUB_UUID", uuid);
                editor.commit();
            }
            Utilities.logD("<<<<===== PRINTING PUBNUB UUID ====>>>> - " + uuid);
            pubnub.setUUID(uuid);
            pubnub.setOrigin(QtlApplication.getInstance().getString(R.string.pubnub_origin));
            pubnub.setDomain(QtlApplication.getInstance().getString(R.string.pubnub_domain));
            pubnub.setCacheBusting(false);
        }
        return singleton;
    }

    /**
     * Gives the channel for a user: object id "abc" gives "abc_channel". Senders publish here, and
     * that user subscribes to it.
     */
    private String getChannel(ParseUser user) {
        return user.getObjectId() + "_channel";
    }

    /**
     * Both channels share one callback, so the callback receives messages from either. A
     * PubnubException is only printed, and the caller gets no sign that the subscribe failed.
     */
    public void subscribe(ParseUser user, Callback callback) {
        try {
            String ownChannel = getChannel(user);
            String[] channels;
            channels = new String[]{
                    ownChannel,
                    "notifs"
            };
            pubnub.subscribe(channels, callback);
        } catch (PubnubException e) {
            e.printStackTrace();
        }
    }

    public void publish(String channel, JSONObject data,
                        final Callback callback) {
        Utilities.logD("Sending data=" + data + " to channel=" + channel);
        // With no caller callback, a fallback callback is used that only logs the success or the
        // error.
        if (callback != null)
            pubnub.publish(channel, data, callback);
        else
            pubnub.publish(channel, data, new Callback() {
                @Override
                public void successCallback(String channel, Object message) {
                    Utilities.logD("Send success! " + channel + " "
                            + message);

                }

                @Override
                public void errorCallback(String channel,
                                          PubnubError error) {
                    Utilities.logD("Failed to send");
                    Utilities.logD(error.toString());
                }
            });
    }

    /* SEND METHODS */
    public void sendContactRequest(ParseUser from, ParseUser to, final Callback callback) {
        // The action goes to the recipient's channel. sendCallSignal fills in the sender from the
        // current Parse user.
        sendCallSignal(to, "com.torlazo.qualitytime.CONTACT_REQUEST", callback);
    }

    /**
     * Sends an acknowledgment signal to the person who sent us the contact
     * request; note that we also save some extra data so the receiver of this
     * request knows who sent it
     */
    public void sendFriendRequestAccept(ParseUser to) {
        // Extras alternate key then value, so this sends INTENT_KEY_OTHER_NAME set to the current
        // user's name.
        String[] extras = new String[]{
                "INTENT_KEY_OTHER_NAME",
                ParseManager.getUserName(ParseUser.getCurrentUser())
        };
        sendCallSignal(to, "com.torlazo.qualitytime.ACCEPT_CONTACT_REQUEST", null, extras);
    }

    /**
     * A more convenient method that doesn't accept parseusers, and sends the
     * signal to the other user given by ParseManager.getOther()
     *
     * @param action
     * @param extras
     */
    public void sendCallSignal(String action, final Callback callback,
                               String... extras) {
        sendCallSignal(ParseManager.getOther(), action, callback, extras);
    }

    public void sendCallSignal(ParseUser to, String action,
                               final Callback callback,
                               String... extras) {
        // Returns without publishing when no user is logged in or the recipient is null.
        ParseUser from = ParseUser.getCurrentUser();
        if (from == null || to == null) {
            return;
        }
        JSONObject data = new JSONObject();
        try {
            data.put("fromId", from.getObjectId());
            data.put("toId", to.getObjectId());
            data.put("action", action);
            // Extras are read as key/value pairs. With an odd count the last key has no value and
            // is skipped: with 3 extras, i=0 passes and i=2 fails 3 < 3, so only
            // extras[0]=extras[1] is put.
            for (int i = 0; i + 1 < extras.length; i += 2) {
                data.put(extras[i], extras[i + 1]);
            }
        } catch (JSONException e) {
            // A JSON error is only printed, and the fields put so far are still published below.
            e.printStackTrace();
        }
        publish(getChannel(to), data, callback);
    }

    /**
     * Maps each table item's id to its state, then sends that object as the string extra "items"
     * together with "cloth". The message goes to the user returned by ParseManager.getOther.
     */
    public void sendTableState(String cloth, List<TableDrawable> tTableItems) {
        JSONObject items = new JSONObject();
        try {
            for (TableDrawable item : tTableItems) {
                // JSONObject keys are unique, so an item whose id repeats replaces the earlier
                // entry.
                items.put(item.getId(), item.getState());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String[] extras = new String[]{
                "cloth", cloth,
                "items", items.toString()
        };

        Utilities.logD("extras = " + Arrays.toString(extras));
        sendCallSignal("com.torlazo.qualitytime.CALL_TABLE_STATE", null, extras);
    }

    public void sendTime() {
        // Values start as null and are filled in by index below, at indexes 1, 3, 5 and 7, so each
        // key keeps its value slot next to it.
        String[] extras = new String[]{
                "INTENT_KEY_OTHER_HOUR", null,
                "INTENT_KEY_OTHER_MINUTE", null,
                "INTENT_KEY_OTHER_SECOND", null,
                "INTENT_KEY_OTHER_TZ", null
        };
        Calendar cal = Calendar.getInstance();
        extras[1] = cal.get(Calendar.HOUR_OF_DAY) + "";
        extras[3] = cal.get(Calendar.MINUTE) + "";
        extras[5] = cal.get(Calendar.SECOND) + "";
        // The raw offset is in milliseconds and excludes daylight saving, and integer division
        // truncates toward zero. So +5:30 (19800000 ms) sends "5" and -3:30 sends "-3".
        extras[7] = cal.getTimeZone().getRawOffset() / 1000 / 60 / 60 + "";
        sendCallSignal("com.torlazo.qualitytime.CALL_SEND_TIME", null, extras);
    }

}
