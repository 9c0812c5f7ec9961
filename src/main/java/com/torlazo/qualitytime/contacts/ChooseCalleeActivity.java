/*
 * Shows the signed-in user's contacts in a dimmed, fixed-width window and lets the user pick one
 * to call. Contacts load from Parse into a ContactsAdapter, and a count of pending contact
 * requests appears as a badge. Typing in the search bar filters the list, and a spinning search
 * icon runs until the adapter reports a change. The add-contact, contact-requests and edit-account
 * screens are started for a result; when any of them returns, contacts and account details reload.
 * A confirmed call passes the confirmation dialog's result back to this activity's caller and
 * closes.
 */
package com.torlazo.qualitytime.contacts;

import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torlazo.qualitytime.R;
import com.torlazo.qualitytime.account.EditAccountActivity;
import com.torlazo.qualitytime.call.CallActivity;
import com.torlazo.qualitytime.utils.Utilities;
import com.torlazo.qualitytime.utils.parse.ParseManager;
import com.torlazo.qualitytime.utils.parse.objects.ParseContactRequest;
import com.torlazo.qualitytime.utils.views.DialogActivity;
import com.parse.CountCallback;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.List;

public class ChooseCalleeActivity extends CallActivity {

    /**
     * Read once in onCreate; used to build both Parse queries and to fill the name header.
     */
    private ParseUser mUser;
    private ContactsAdapter mContactsAdapter;

    private View vUserDetails;
    private ImageView vUserPic;
    private TextView vUserName;
    private EditText vSearchBar;
    private ImageView vSearchIcon;
    private ListView vContacts;
    private ImageButton vRefreshContacts;
    private ImageButton vAddContacts;
    private ImageButton vContactRequests;
    /**
     * Badge with the number of pending contact requests; set only by the count query in
     * fillWithContacts.
     */
    private TextView vRequestCount;
    private Button vBackButton;

    /**
     * Turns the view a full 360 degrees around its own centre (pivot at half its width and
     * height); the field is static, so every instance of this activity shares it.
     */
    private static Animation mRotateAnim = new RotateAnimation(0f, 360f,
            Animation.RELATIVE_TO_SELF, 0.5f,
            Animation.RELATIVE_TO_SELF, 0.5f);


    static { // Animation settings
        // Repeats without end at one turn per 1000 ms, until the data-set observer clears it from
        // the search icon.
        mRotateAnim.setRepeatCount(Animation.INFINITE);
        mRotateAnim.setDuration(1000);
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mUser = ParseUser.getCurrentUser();
        // Dereferences mUser, so a Parse user must already be signed in when this activity is
        // created.
        Utilities.logD("[Current user] >> " + mUser + " " + mUser.getUsername() + " " + mUser.getEmail());

        // Fetch contacts, cached for quick loading
        fillWithContacts(ParseQuery.CachePolicy.CACHE_THEN_NETWORK);
        updateAccountDetails();
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request codes match the screens started here: 3 is the call confirmation dialog, 11 add
        // contact, 12 contact requests, 13 edit account.
        switch (requestCode) {
            case 3:
                // Only a confirmed dialog forwards its result Intent and closes; any other result
                // leaves the list open.
                if (resultCode == RESULT_OK) {
                    setResult(RESULT_OK, data);
                    finish();
                }
                break;

            case 11:
            case 12:
            case 13:
                // Runs whatever the result code, so changes made on those screens appear here.
                fillWithContacts(ParseQuery.CachePolicy.CACHE_THEN_NETWORK);
                updateAccountDetails();
                break;
        }
    }

    @Override
    public int getLayoutResourceId() {
        return R.layout.activity_choose_callee;
    }

    @Override
    public void setupViews(Bundle savedInstanceState) {
        WindowManager.LayoutParams wmlp = getWindow().getAttributes();
        // Converts 520 sp to pixels, so the window width grows with the user's font scale.
        wmlp.width = Utilities.spToPx(this, 520);
        getWindow().setAttributes(wmlp);

        // The dimmed backdrop and transparent window background make this screen float over the
        // previous one like a dialog.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Find nested views
        vUserPic = (ImageView) findViewById(R.id.imagePic);
        vUserName = (TextView) findViewById(R.id.textUserName);
        vUserDetails = findViewById(R.id.layoutUserDetails);
        vAddContacts = (ImageButton) findViewById(R.id.imageAddContact);
        vContactRequests = (ImageButton) findViewById(R.id.imageContactRequests);
        vRefreshContacts = (ImageButton) findViewById(R.id.imageButtonRefresh);
        vBackButton = (Button) findViewById(R.id.buttonBack);
        vRequestCount = (TextView) findViewById(R.id.textRequestCount);
        vSearchBar = (EditText) findViewById(R.id.editSearch);
        vSearchIcon = (ImageView) findViewById(R.id.imageSearchIcon);
        vContacts = (ListView) findViewById(R.id.listContacts);
        // The empty view shows whenever the adapter reports zero rows.
        vContacts.setEmptyView(findViewById(R.id.textEmpty));

        mContactsAdapter = new ContactsAdapter(this);
        vContacts.setAdapter(mContactsAdapter);

        Utilities.logD("Done Setting up views in ChooseCallee");
    }

    @Override public void setupListeners(Bundle savedInstanceState) {
        vUserDetails.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Intent intent = new Intent(ChooseCalleeActivity.this, EditAccountActivity.class);
                startActivityForResult(intent, 13);
            }
        });

        vAddContacts.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Intent intent = new Intent(ChooseCalleeActivity.this, ContactAddActivity.class);
                startActivityForResult(intent, 11);
            }
        });

        vRefreshContacts.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // NETWORK_ONLY skips the cache, so a refresh always shows the server's current
                // contacts.
                updateAccountDetails();
                // Refresh contacts
                fillWithContacts(ParseQuery.CachePolicy.NETWORK_ONLY);
            }
        });

        vContactRequests.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Intent intent = new Intent(ChooseCalleeActivity.this, ContactRequestsActivity.class);
                startActivityForResult(intent, 12);
            }
        });

        // Back button
        vBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utilities.logD("Finish Choose Callee Activity NOW");
                finish();
                Utilities.logD("AFTER Finish Choose Callee Activity");
            }
        });

        // Choose Contact
        vContacts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
                // Takes the other party of the selected contact record, relative to the current
                // user, as the callee.
                final ParseUser user = mContactsAdapter.getItem(position)
                        .getOther(ParseUser.getCurrentUser());

                String title = "Call " + ParseManager.getUserName(user);
                String message = "Are you sure you want to call " + ParseManager.getUserName(user);

                Intent intent = new Intent(ChooseCalleeActivity.this, DialogActivity.class);
                intent.putExtra("INTENT_KEY_ALERT_TITLE", title)
                        .putExtra("INTENT_KEY_ALERT_MESSAGE", message)
                        .putExtra("INTENT_KEY_ALERT_CANCELLABLE", false)
                        .putExtra("INTENT_KEY_OTHER_USER_ID", user.getObjectId());
                // The dialog cannot be dismissed by cancelling; its answer comes back under
                // request code 3 in onActivityResult.
                startActivityForResult(intent, 3);
            }
        });

        // Any data-set change, including a finished filter pass, stops the spinner and restores
        // the plain search icon.
        mContactsAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override public void onChanged() {
                super.onChanged();
                vSearchIcon.setImageResource(R.drawable.search);
                vSearchIcon.setAnimation(null);
            }
        });

        // Search for users
        vSearchBar.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override public void afterTextChanged(Editable s) {
                vSearchIcon.setImageResource(R.drawable.loading_icon);
                vSearchIcon.setAnimation(mRotateAnim);

                // Filtering runs asynchronously; the icon keeps spinning until the adapter reports
                // a change.
                mContactsAdapter.getFilter().filter(s);
            }
        });
    }

    /**
     * Gets the user's profile picture and name from Parse.
     */
    public void updateAccountDetails() {
        // The name is set right away, while getUserPic fills the picture view itself.
        vUserName.setText(ParseManager.getUserName(mUser));
        ParseManager.getUserPic(vUserPic);
    }

    /**
     * Fetches the conversation partners of this user from Parse.
     */
    public void fillWithContacts(ParseQuery.CachePolicy cachePolicy) {
        Utilities.logD("[Filling contacts] >>");
        ParseQuery<ParseContactRequest> contactsQuery = ParseManager.createContactsQuery(mUser, cachePolicy);
        // With CACHE_THEN_NETWORK this callback can run twice, once with cached results and once
        // with network results; a cache miss arrives as an error and is ignored, leaving the list
        // unchanged.
        contactsQuery.findInBackground(new FindCallback<ParseContactRequest>() {
            @Override public void done(List<ParseContactRequest> contacts, ParseException e) {
                Utilities.logD("[Fetched contacts] >> " + contacts);
                Utilities.logD("[Exception found] >> " + e);

                if (e == null) {
                    mContactsAdapter.setContacts(contacts);
                    mContactsAdapter.notifyDataSetChanged();
                }
            }
        });

        // The count query runs only when the device has network access; offline, the badge keeps
        // its last state.
        if (Utilities.hasNetAccess(this)) {// Look for new contact requests
            ParseQuery<ParseContactRequest> contactRequestsQuery =
                    ParseManager.createContactRequestQuery(mUser, ParseQuery.CachePolicy.NETWORK_ONLY);
            contactRequestsQuery.countInBackground(new CountCallback() {
                @Override public void done(int count, ParseException e) {
                    if (e == null) {
                        // For example, a count of 2 shows "2"; a count of 0 hides the badge with
                        // INVISIBLE, which keeps its layout space. An error changes nothing.
                        if (count > 0) {
                            vRequestCount.setText(count + "");
                            vRequestCount.setVisibility(View.VISIBLE);
                        }
                        else
                            vRequestCount.setVisibility(View.INVISIBLE);
                    }
                }
            });
        }
    }
}
