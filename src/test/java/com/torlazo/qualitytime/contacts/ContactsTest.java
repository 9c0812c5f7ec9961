/*
 * Tests the contact screens: choosing whom to call, adding a contact, and answering contact
 * requests. Users are signed up on the backend and linked by ParseContactRequest objects that
 * request() saves with a status. The screens load these, and search() types into the search box
 * and waits until shown() reads the expected names from the list. answer() drives each dialog by
 * pressing a button and feeding the result back to the activity that started it. Tests involving
 * the partner's phone call startPubnub() before creating a Partner, and notified() checks the
 * notification a signal raises.
 */
package com.torlazo.qualitytime.contacts;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseACL;
import com.parse.ParseFile;
import com.parse.ParseQuery;
import com.parse.ParseTestHelper;
import com.parse.ParseUser;
import com.torlazo.qualitytime.AppTest;
import com.torlazo.qualitytime.Partner;
import com.torlazo.qualitytime.R;
import com.torlazo.qualitytime.utils.parse.ParseManager;
import com.torlazo.qualitytime.utils.parse.objects.ParseContactRequest;
import com.torlazo.qualitytime.utils.pubnub.PubnubService;
import com.torlazo.qualitytime.utils.views.DialogActivity;

import java.io.ByteArrayOutputStream;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContactsTest extends AppTest {

    /** A request between two users, readable and writable by both, saved as the current user. */
    public static ParseContactRequest request(ParseUser from, ParseUser to, String status) throws Exception {
        // The ACL starts from the sender, who gets read and write access, and the receiver is
        // given the same, so either side can later change or remove the request.
        ParseContactRequest r = ParseManager.createContactRequest(from, to);
        r.setStatus(status);
        ParseACL acl = new ParseACL(from);
        acl.setReadAccess(to, true);
        acl.setWriteAccess(to, true);
        r.setACL(acl);
        // save() blocks until the object is stored, so screens built afterwards can already load
        // the request.
        r.save();
        return r;
    }

    /** The names the list shows, with a "*" after those marked online. */
    static String shown(ListView list) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built fresh from the adapter with no view to reuse, so its text and
            // drawables reflect the adapter's current data.
            TextView row = (TextView) list.getAdapter().getView(i, null, list);
            // Index 2 of getCompoundDrawables() is the right-hand drawable. With Bob and Bonnie
            // both marked, this gives "Bob*,Bonnie*".
            s.append(s.length() > 0 ? "," : "").append(row.getText()).append(row.getCompoundDrawables()[2] != null ? "*" : "");
        }
        return s.toString();
    }

    /** Builds the dialog the activity started, presses a button and hands its result back. */
    static DialogActivity answer(Activity from, int button) {
        DialogActivity dialog = next(from, DialogActivity.class);
        dialog.findViewById(button).performClick();
        // The result is delivered by hand, as the framework would do when the dialog finishes.
        shadowOf(from).receiveResult(dialog.getIntent(), shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
        return dialog;
    }

    public static void search(Activity a, String text, final String expected) {
        final ListView list = a.findViewById(R.id.listContacts);
        if (list.getAdapter() instanceof ContactsAdapter) { // the contacts are in before the search box filters them
            // Only a ContactsAdapter is waited on, via its mTotal field read by reflection; a list
            // with any other adapter is searched at once.
            waitFor("contacts", () -> ReflectionHelpers.getField(list.getAdapter(), "mTotal") != null);
        }
        ((EditText) a.findViewById(R.id.editSearch)).setText(text);
        // The wait ends only when the whole comma-joined list equals expected, so an extra row or
        // a missing star keeps it waiting.
        waitFor("list " + expected, () -> shown(list).equals(expected));
    }

    @Test
    public void chooseCalleeListsContactsAndReturnsTheChosenOne() throws Exception {
        ParseUser bob = signUp("Bob"), bonnie = signUp("Bonnie"), boris = signUp("Boris");
        ParseUser ann = signUp("Ann");
        Bitmap pic = Bitmap.createBitmap(24, 24, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        pic.compress(Bitmap.CompressFormat.PNG, 100, png);
        ParseFile file = new ParseFile("pic.png", png.toByteArray());
        file.save();
        ann.put("picture", file);
        ann.save();
        // Requests count in either direction: Bob asked Ann and Ann asked Bonnie, and both end up
        // listed, while Boris's pending request does not.
        request(bob, ann, "ACCEPTED");
        request(ann, bonnie, "ACCEPTED");
        ParseContactRequest pending = request(boris, ann, "PENDING");

        final ChooseCalleeActivity choose = Robolectric.buildActivity(ChooseCalleeActivity.class).setup().get();
        final TextView badge = choose.findViewById(R.id.textRequestCount);
        // The badge appears once pending requests load; Boris's is the single one.
        waitFor("badge", () -> badge.getVisibility() == View.VISIBLE);
        assertEquals("1", badge.getText().toString());
        assertEquals("Ann", ((TextView) choose.findViewById(R.id.textUserName)).getText().toString());
        final ImageView photo = choose.findViewById(R.id.imagePic);
        // A width of 24 shows the drawable is the uploaded picture and not a placeholder.
        waitFor("picture", () -> photo.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth() == 24);

        // "BO" matches Bob and Bonnie regardless of case but not Boris, who is still pending. "nn"
        // then shows that matching works inside a name.
        search(choose, "BO", "Bob*,Bonnie*");
        search(choose, "nn", "Bonnie*");

        // Refresh reloads from the network: Boris accepted meanwhile.
        pending.setStatus("ACCEPTED");
        pending.save();
        choose.findViewById(R.id.imageButtonRefresh).performClick();
        final ListView list = choose.findViewById(R.id.listContacts);
        // The reload is seen as an empty list with the badge hidden, since Boris's request is no
        // longer pending; the search then runs again on the new data.
        waitFor("reloaded", () -> list.getAdapter().getCount() == 0 && badge.getVisibility() == View.INVISIBLE);
        search(choose, "bor", "Boris*");

        // Row 0 is Boris, the only match for "bor". Confirming the call finishes the activity with
        // his object id as the result.
        list.performItemClick(null, 0, 0);
        assertEquals("Call Boris", ((TextView) answer(choose, R.id.alert_positive).findViewById(R.id.alert_title)).getText().toString());
        assertTrue(choose.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(choose).getResultCode());
        assertEquals(boris.getObjectId(), shadowOf(choose).getResultIntent().getStringExtra("INTENT_KEY_OTHER_USER_ID"));
    }

    @Test
    public void aContactActiveLongAfterTheUsersLastSaveIsNotShownOnline() throws Exception {
        ParseUser bob = signUp("Bob");
        ParseUser ann = signUp("Ann");
        request(bob, ann, "ACCEPTED");
        // This phone's copy of Ann was saved two hours before Bob's last update.
        ParseTestHelper.setUpdatedAt(ann, new Date(bob.getUpdatedAt().getTime() - 7200000));
        // Bob's row must carry no "*" even though he is an accepted contact.
        search(Robolectric.buildActivity(ChooseCalleeActivity.class).setup().get(), "bo", "Bob");
    }

    /** The phone's PubNub service, as the host starts it; signals from the partner arrive through it. */
    static void startPubnub() {
        Robolectric.buildService(PubnubService.class).create().startCommand(0, 1);
        // The service gets time to settle before a Partner is created and signals are sent.
        settle(1500);
    }

    static void notified(final String text) {
        final ShadowNotificationManager nm = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
        // Exactly one notification must be posted and its ticker text must match, so a second
        // notification keeps the wait from ending.
        waitFor("notification " + text, () -> nm.size() == 1 && text.equals(String.valueOf(nm.getAllNotifications().get(0).tickerText)));
    }

    @Test
    public void addContactSendsARequestToTheFoundUser() throws Exception {
        // All three names contain run, so searching for it reaches all three, and the exclusions
        // noted below are what leave one.
        ParseUser zoe = signUp("Zoe" + run), zed = signUp("Zed" + run), zack = signUp("Zack" + run);
        ParseUser ann = signUp("Ann");
        request(zed, ann, "PENDING");
        request(ann, zack, "ACCEPTED");
        startPubnub();
        Partner zoePhone = new Partner(zoe, ann);

        ChooseCalleeActivity choose = Robolectric.buildActivity(ChooseCalleeActivity.class).setup().get();
        choose.findViewById(R.id.imageAddContact).performClick();
        ContactAddActivity add = next(choose, ContactAddActivity.class);
        search(add, run, "Zoe" + run); // Zed (asked) and Zack (accepted) are left out
        ((ListView) add.findViewById(R.id.listContacts)).performItemClick(null, 0, 0);
        // Confirming sends Zoe's phone the request signal carrying Ann's id, then opens a second
        // dialog.
        DialogActivity ask = answer(add, R.id.alert_positive);
        assertEquals("You are about to add Zoe" + run, ((TextView) ask.findViewById(R.id.alert_message)).getText().toString());

        assertEquals(ann.getObjectId(), zoePhone.expect("com.torlazo.qualitytime.CONTACT_REQUEST").getString("fromId"));
        // The "Request sent!" dialog is started asynchronously, so the test waits for it.
        waitFor("request sent", () -> shadowOf(add).peekNextStartedActivity() != null);
        DialogActivity sent = next(add, DialogActivity.class);
        assertEquals("Request sent!", ((TextView) sent.findViewById(R.id.alert_title)).getText().toString());
        // The saved request gives Zoe read and write access, as request() does, so she can answer
        // it.
        ParseContactRequest saved = ParseQuery.getQuery(ParseContactRequest.class).whereEqualTo("to", zoe).getFirst();
        assertEquals("PENDING", saved.getString("status"));
        assertEquals(ann.getObjectId(), saved.getFrom().getObjectId());
        assertTrue(saved.getACL().getReadAccess(zoe) && saved.getACL().getWriteAccess(zoe));

        // Zoe accepts on her phone: this phone tells so.
        zoePhone.send("com.torlazo.qualitytime.ACCEPT_CONTACT_REQUEST", "INTENT_KEY_OTHER_NAME", "Zoe");
        // The accept signal carries the accepter's name, which appears in the notification text.
        notified("Zoe accepted your friend request");
        zoePhone.close();
    }

    @Test
    public void addingAUserWhoLeftMeanwhileSaysSendingFailed() throws Exception {
        ParseUser zoe = signUp("Zoe" + run);
        ParseUser ann = signUp("Ann");
        ChooseCalleeActivity choose = Robolectric.buildActivity(ChooseCalleeActivity.class).setup().get();
        choose.findViewById(R.id.imageAddContact).performClick();
        final ContactAddActivity add = next(choose, ContactAddActivity.class);
        search(add, run, "Zoe" + run);
        ((ListView) add.findViewById(R.id.listContacts)).performItemClick(null, 0, 0);
        // Deleting Zoe's account is done under her own login. Ann is logged back in before
        // confirming, so the request targets a user who no longer exists.
        logIn(zoe).delete(); // Zoe leaves before Ann confirms
        logIn(ann);
        answer(add, R.id.alert_positive);
        waitFor("the answer", () -> shadowOf(add).peekNextStartedActivity() != null);
        assertEquals("Sending failed!", ((TextView) next(add, DialogActivity.class).findViewById(R.id.alert_title)).getText().toString());
    }

    @Test
    public void contactRequestsAreAcceptedOrRejected() throws Exception {
        ParseUser bob = signUp("Bob"), carl = signUp("Carl");
        ParseUser ann = signUp("Ann");
        ParseContactRequest fromBob = request(bob, ann, "PENDING");
        ParseContactRequest fromCarl = request(carl, ann, "PENDING");
        startPubnub();
        Partner bobPhone = new Partner(bob, ann);
        bobPhone.send("com.torlazo.qualitytime.CONTACT_REQUEST");
        notified("You have a new friend request");

        ChooseCalleeActivity choose = Robolectric.buildActivity(ChooseCalleeActivity.class).setup().get();
        choose.findViewById(R.id.imageContactRequests).performClick();
        ContactRequestsActivity requests = next(choose, ContactRequestsActivity.class);
        final TextView header = requests.findViewById(R.id.textHeader);
        final ListView list = requests.findViewById(R.id.listContactReqs);
        waitFor("2 requests", () -> header.getText().toString().equals("You have 2 Friend requests"));
        // The rows' order is not relied on; Bob's row is found by its text.
        int bobRow = "Bob".equals(((TextView) list.getAdapter().getView(0, null, list)).getText().toString()) ? 0 : 1;

        list.performItemClick(null, bobRow, 0);
        DialogActivity dialog = answer(requests, R.id.alert_positive);
        // Accepting tells Bob's phone Ann's name and marks his request ACCEPTED on the backend.
        assertEquals("Bob added you up", ((TextView) dialog.findViewById(R.id.alert_message)).getText().toString());
        assertEquals("Ann", bobPhone.expect("com.torlazo.qualitytime.ACCEPT_CONTACT_REQUEST").getString("INTENT_KEY_OTHER_NAME"));
        waitFor("1 request", () -> header.getText().toString().equals("You have 1 Friend requests"));
        // fetch() reloads the request from the backend, because the local copy was saved as
        // PENDING.
        fromBob.fetch();
        assertEquals("ACCEPTED", fromBob.getString("status"));

        // With Bob's request answered, row 0 is Carl's.
        list.performItemClick(null, 0, 0);
        answer(requests, R.id.alert_negative);
        waitFor("no requests", () -> header.getText().toString().equals("You have 0 Friend requests"));
        // Rejecting deletes the request rather than changing its status, so no object with Carl's
        // request id remains.
        assertEquals(0, ParseQuery.getQuery(ParseContactRequest.class).whereEqualTo("objectId", fromCarl.getObjectId()).count());
        bobPhone.close();
    }
}
