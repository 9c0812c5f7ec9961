/*
 * Lists the current user's pending contact requests and lets the user accept or reject each one
 * through a confirmation dialog. Requests load from Parse into a ContactRequestsAdapter, and the
 * header shows how many there are. When the dialog returns, the request is fetched again by id.
 * Accepting sets its status to ACCEPTED, saves it, and sends a PubNub accept message to the other
 * user. Rejecting deletes it. Either way, the list then reloads.
 */
package com.torlazo.qualitytime.contacts;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.torlazo.qualitytime.R;
import com.torlazo.qualitytime.call.CallActivity;
import com.torlazo.qualitytime.utils.Utilities;
import com.torlazo.qualitytime.utils.parse.ParseManager;
import com.torlazo.qualitytime.utils.parse.objects.ParseContactRequest;
import com.torlazo.qualitytime.utils.pubnub.PubnubManager;
import com.torlazo.qualitytime.utils.views.DialogActivity;
import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.List;

public class ContactRequestsActivity extends CallActivity {

    private ParseUser mUser;
    /**
     * Holds the request list; the header count is taken from the same list.
     */
    private ContactRequestsAdapter mContactReqsAdapter;

    private TextView vHeader;
    private ListView vContactReqs;
    private Button vBackButton;


    @Override protected void onCreate(Bundle savedInstanceState) {
        // Must come before super.onCreate, because window features cannot be requested after
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        mUser = ParseUser.getCurrentUser();
        
        // Fetch contact requests, cached for quick loading
        fillWithContacts(ParseQuery.CachePolicy.CACHE_THEN_NETWORK);
    }

    @Override protected void onActivityResult(int requestCode, final int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // Code 2 is the Accept/Reject dialog. Every result is handled, so data must carry the
            // request id even when the dialog is cancelled.
            case 2:
                final String requestId = data.getStringExtra("INTENT_KEY_REQUEST_ID");

                ParseQuery<ParseContactRequest> query = ParseQuery.getQuery(ParseContactRequest.class);
                // Including "to" and "from" returns both users fetched along with the request, so
                // getOther yields a usable user for the PubNub message.
                query.include("to"); query.include("from");
                query.getInBackground(requestId, new GetCallback<ParseContactRequest>() {
                    @Override
                    public void done(final ParseContactRequest request, ParseException e) {
                        if (e == null) {
                            // RESULT_OK means Accept; any other code, cancel included, deletes the
                            // request as a rejection.
                            if (resultCode == RESULT_OK) {
                                request.setStatus("ACCEPTED");
                                request.saveInBackground(new SaveCallback() {
                                    @Override
                                    public void done(ParseException e) {
                                        // The list reloads either way; the PubNub accept message
                                        // goes out only once the acceptance is saved.
                                        fillWithContacts(ParseQuery.CachePolicy.CACHE_THEN_NETWORK);
                                        // Send Friend Accept via Pubnub
                                        if (e == null) {
                                            PubnubManager.getInstance()
                                                .sendFriendRequestAccept(request.getOther(mUser));
                                        }
                                    }
                                });
                            }
                            else {
                                // The list reloads after the delete even if it failed, so it shows
                                // the server's current state.
                                request.deleteInBackground(new DeleteCallback() {
                                    @Override
                                    public void done(ParseException e) {
                                        fillWithContacts(ParseQuery.CachePolicy.CACHE_THEN_NETWORK);
                                    }
                                });
                            }
                        }
                        else
                            e.printStackTrace();
                    }
                });
                break;
        }
    }

    @Override
    public int getLayoutResourceId() {
        return R.layout.activity_contact_requests;
    }

    @Override
    public void setupViews(Bundle savedInstanceState) {
        WindowManager.LayoutParams wmlp = getWindow().getAttributes();
        // Same 520 sp width, dimmed backdrop and transparent background as the other contact
        // screens.
        wmlp.width = Utilities.spToPx(this, 520);
        getWindow().setAttributes(wmlp);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Find nested views
        vBackButton = (Button) findViewById(R.id.buttonBack);
        vHeader = (TextView) findViewById(R.id.textHeader);

        // No empty view is set, so the header text is the only sign of an empty list.
        vContactReqs = (ListView) findViewById(R.id.listContactReqs);

        // Setup adapter
        mContactReqsAdapter = new ContactRequestsAdapter(this);
        vContactReqs.setAdapter(mContactReqsAdapter);
    }

    @Override public void setupListeners(Bundle savedInstanceState) {
        // Back button
        vBackButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                finish();
            }
        });

        vContactReqs.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
                final ParseContactRequest request = (ParseContactRequest)
                        mContactReqsAdapter.getItem(position);
                // The other party of the request, relative to the current user, whose name goes in
                // the dialog message.
                final ParseUser user = request.getOther(ParseUser.getCurrentUser());

                String title = "Friend Request";
                String message = ParseManager.getUserName(user) + " added you up";

                Intent intent = new Intent(ContactRequestsActivity.this, DialogActivity.class);
                intent.putExtra("INTENT_KEY_ALERT_TITLE", title)
                        .putExtra("INTENT_KEY_ALERT_MESSAGE", message)
                        .putExtra("INTENT_KEY_ALERT_POSITIVE", "Accept")
                        .putExtra("INTENT_KEY_ALERT_NEGATIVE", "Reject")
                        .putExtra("INTENT_KEY_ALERT_CANCELLABLE", false)
                        .putExtra("INTENT_KEY_REQUEST_ID", request.getObjectId());
                // The dialog cannot be cancelled, and its Accept/Reject answer returns under
                // request code 2.
                startActivityForResult(intent, 2);
            }
        });
    }

    /**
     * Fetches the pending contact requests of this user from Parse.
     */
    public void fillWithContacts(ParseQuery.CachePolicy cachePolicy) {
        ParseQuery<ParseContactRequest> contactRequestsQuery =
                ParseManager.createContactRequestQuery(mUser, cachePolicy);
        contactRequestsQuery.findInBackground(new FindCallback<ParseContactRequest>() {
            @Override public void done(List<ParseContactRequest> contactRequests, ParseException e) {
                // On error, both the list and the header keep their previous contents.
                if (e == null) {
                    mContactReqsAdapter.setContactReqs(contactRequests);
                    mContactReqsAdapter.notifyDataSetChanged();

                    // For example, 3 pending requests read "You have 3 Friend requests"; an empty
                    // list reads "You have 0 Friend requests".
                    vHeader.setText("You have " + contactRequests.size() + " Friend requests");
                }
            }
        });
    }
}
