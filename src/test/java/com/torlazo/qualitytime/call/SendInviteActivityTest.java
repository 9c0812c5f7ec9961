package com.torlazo.qualitytime.call;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.torlazo.qualitytime.AppTest;
import com.torlazo.qualitytime.CampaignMonitorHelper;
import com.torlazo.qualitytime.QtlApplication;
import com.torlazo.qualitytime.R;
import com.torlazo.qualitytime.auth.LoginActivity;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

/** Welcome mail and invites, sent through the Campaign Monitor stand-in (GET /sent shows them). */
public class SendInviteActivityTest extends AppTest {

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    private static LivingRoomActivity openApp() {
        // With a user logged in, the login screen is expected to lead on to LivingRoomActivity.
        return next(Robolectric.buildActivity(LoginActivity.class).setup().get(), LivingRoomActivity.class);
    }

    private static JSONObject sent() throws Exception {
        // Try-with-resources closes the stream, and the whole body is decoded as UTF-8 JSON.
        try (InputStream in = new URL("http://127.0.0.1:8092/sent").openStream()) {
            return new JSONObject(new String(in.readAllBytes(), "UTF-8"));
        }
    }

    /** Requests whose body names the text, after checking that the stand-in accepted each. */
    private static int requestsNaming(String text) throws Exception {
        // Only the matching requests are checked for a status below 300, so a rejected welcome or
        // invite request fails the test instead of being counted.
        JSONArray received = sent().getJSONArray("received");
        int count = 0;
        for (int i = 0; i < received.length(); i++) {
            JSONObject request = received.getJSONObject(i);
            if (!request.getJSONObject("body").toString().contains(text)) continue;
            assertTrue(request.toString(), request.getInt("status") < 300);
            count++;
        }
        return count;
    }

    /** The id of the entry of lists or campaigns whose title or name starts so, or null. */
    private static String find(JSONObject entries, String field, String prefix) throws Exception {
        // Returns the first match in the key order of the JSON object, so two entries sharing a
        // prefix leave the choice to that order.
        for (Iterator<String> ids = entries.keys(); ids.hasNext(); ) {
            String id = ids.next();
            if (entries.getJSONObject(id).optString(field).startsWith(prefix)) return id;
        }
        return null;
    }

    /** Waits until the campaign starting so is sent; checks its one list holds just these addresses. */
    private static void waitForCampaign(final String name, String list, String... emails) throws Exception {
        // Polls until a campaign with this name prefix exists and is marked sent.
        waitFor(name, () -> {
            JSONObject campaigns = sent().getJSONObject("campaigns");
            String id = find(campaigns, "name", name);
            return id != null && campaigns.getJSONObject(id).getBoolean("sent");
        });
        // Fetched again after the wait so the checks below see the final state.
        JSONObject all = sent();
        JSONObject campaign = all.getJSONObject("campaigns").getJSONObject(find(all.getJSONObject("campaigns"), "name", name));
        String listId = find(all.getJSONObject("lists"), "title", list);
        // The campaign must target exactly one list, the one whose title starts with the given
        // prefix.
        assertEquals(new JSONArray().put(listId).toString(), campaign.getJSONArray("lists").toString());
        // The list must hold exactly these addresses, in this order.
        assertEquals(new JSONArray(emails).toString(), all.getJSONObject("lists").getJSONObject(listId).getJSONArray("subscribers").toString());
        String master = all.getJSONObject("lists").getJSONObject("YOUR_MASTER_LIST_ID").getJSONArray("subscribers").toString();
        // Quoting each address ensures that only a whole entry in the master list matches, not
        // part of a longer address.
        for (String email : emails) assertTrue(master.contains("\"" + email + "\""));
    }

    @Test
    public void firstOpenSendsTheWelcomeMailOnce() throws Exception {
        String email = signUp("Ann").getUsername();
        openApp();
        waitForCampaign("Welcome to " + email + "(campaign) ", "Welcome to " + email + "(list) ", email);
        assertTrue(prefs().getBoolean("PREFS_PERSON_ADDED", false));
        int requests = requestsNaming(email);
        assertEquals(4, requests); // master list, new list, its subscriber, the campaign (send names its id)

        // A second opening must not send any further request naming the address.
        openApp();
        settle(1000);
        assertEquals(requests, requestsNaming(email));
    }

    @Test
    public void livingRoomAsksForInvitesOnALaterDayAndSendsBoth() throws Exception {
        String from = signUp("Ann").getUsername();
        // An open count of 1 with the person already added puts the app in a later-day state, so
        // the welcome mail is skipped and the invite prompt is due.
        prefs().edit().putInt("PREFS_APP_OPEN_COUNT", 1).putBoolean("PREFS_PERSON_ADDED", true).commit();
        LivingRoomActivity room = openApp();
        // Advances the main looper a minute so delayed work on it, including the prompt, can run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        Intent ask = shadowOf(room).getNextStartedActivity();
        assertEquals(SendInviteActivity.class.getName(), ask.getComponent().getClassName());
        SendInviteActivity invite = Robolectric.buildActivity(SendInviteActivity.class, ask).setup().get();
        EditText email1 = (EditText) invite.findViewById(R.id.invite_email_1);
        EditText email2 = (EditText) invite.findViewById(R.id.invite_email_2);
        String one = "one" + run + "@example.com", two = "two" + run + "@example.com";

        // An address with no domain turns red while the valid one stays white, and the activity
        // stays open.
        email1.setText("one" + run);
        email2.setText(two);
        invite.findViewById(R.id.invite_btn_invite).performClick();
        assertEquals(Color.RED, email1.getCurrentTextColor());
        assertEquals(Color.WHITE, email2.getCurrentTextColor());
        assertFalse(invite.isFinishing());

        // Editing the field sets its colour back to white.
        email1.setText(one);
        assertEquals(Color.WHITE, email1.getCurrentTextColor());
        invite.findViewById(R.id.invite_btn_invite).performClick();
        assertTrue(invite.isFinishing());
        waitForCampaign("Invitation from " + from + " ", "Invited by " + from + " ", one, two);
        waitFor("invites flag", () -> prefs().getBoolean("PREFS_INVITES_SENT", false));
        String template = "{\"Singlelines\":[{\"Content\":\"" + from + "\"}]}";
        // The sender's address is sent exactly once as the campaign's template content.
        assertEquals(1, requestsNaming("\"TemplateContent\":" + template));
        // No request carries the invalid address that was rejected first.
        assertEquals(0, requestsNaming("\"one" + run + "\""));
    }

    @Test
    public void invitePromptComesOncePerDayUntilSentAndLaterRunsOutAtThree() throws Exception {
        signUp("Ann");
        prefs().edit().putInt("PREFS_APP_OPEN_COUNT", 1).putBoolean("PREFS_PERSON_ADDED", true).commit();
        LivingRoomActivity room = openApp();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        Intent ask = shadowOf(room).getNextStartedActivity();
        assertEquals(SendInviteActivity.class.getName(), ask.getComponent().getClassName());
        // Opening again on the same day must not prompt a second time.
        room = openApp(); // the same day
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertNull(shadowOf(room).getNextStartedActivity());

        // The later button works three times, and the fourth dialog shows it disabled, with
        // invites still marked unsent.
        for (int later = 0; later < 3; later++) {
            SendInviteActivity invite = Robolectric.buildActivity(SendInviteActivity.class, ask).setup().get();
            assertTrue(invite.findViewById(R.id.invite_btn_later).isEnabled());
            invite.findViewById(R.id.invite_btn_later).performClick();
            assertTrue(invite.isFinishing());
        }
        SendInviteActivity invite = Robolectric.buildActivity(SendInviteActivity.class, ask).setup().get();
        assertFalse(invite.findViewById(R.id.invite_btn_later).isEnabled());
        assertFalse(prefs().getBoolean("PREFS_INVITES_SENT", false));

        // With invites marked sent and the last-prompt value reset to 0, opening the room must not
        // prompt at all.
        prefs().edit().putBoolean("PREFS_INVITES_SENT", true).putInt("PREFS_INVITES_LAST_PROMPT", 0).commit();
        room = openApp(); // a later day, invites sent
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertNull(shadowOf(room).getNextStartedActivity());
    }

    @Test
    public void invitesWithTheNetworkDownEndQuietly() throws Exception {
        final Resources real = app().getResources();
        // Replaces the application singleton so that every string resource, including the
        // service's base address, returns an address where nothing answers.
        ReflectionHelpers.setStaticField(QtlApplication.class, "singleton", new QtlApplication() {
            @Override
            public Resources getResources() { // the service's address: nothing answers there
                return new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
                    @Override
                    public String getString(int id) {
                        return "http://127.0.0.1:9/api/v3/";
                    }
                };
            }
        });
        // get waits up to 20 seconds, and a timeout or an exception thrown inside the task fails
        // the test; passing means the task ended without throwing.
        new CampaignMonitorHelper.SendInviteEmailAsyncTask(app())
                .execute("one" + run + "@example.com", "two" + run + "@example.com", "ann").get(20, TimeUnit.SECONDS);
    }
}
