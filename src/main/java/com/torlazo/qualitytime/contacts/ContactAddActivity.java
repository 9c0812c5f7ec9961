/*
 * Lists Parse users that can be added as contacts and sends a contact request to the one the user
 * confirms. Typing in the search bar filters the AddContactsAdapter, with a spinning icon until
 * the adapter reports a change. Tapping a row opens a confirmation dialog. After a confirmed
 * answer, the activity fetches the chosen user and saves a ParseContactRequest that both users can
 * read and write. It then notifies the target through PubnubManager. Success and failure are each
 * reported by starting a DialogActivity.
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
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.torlazo.qualitytime.R;
import com.torlazo.qualitytime.call.CallActivity;
import com.torlazo.qualitytime.utils.Utilities;
import com.torlazo.qualitytime.utils.parse.ParseManager;
import com.torlazo.qualitytime.utils.parse.objects.ParseContactRequest;
import com.torlazo.qualitytime.utils.pubnub.PubnubManager;
import com.torlazo.qualitytime.utils.views.DialogActivity;
import com.parse.GetCallback;
import com.parse.ParseACL;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.pubnub.api.Callback;
import com.pubnub.api.PubnubError;

public class ContactAddActivity extends CallActivity {

    /**
     * Rows are ParseUser objects; the item click casts them directly.
     */
    private AddContactsAdapter mAdapter;
    /**
     * Becomes the owner and sender of every contact request created here.
     */
    private ParseUser mUser;

    private ListView vAccounts;
    private EditText vSearchBar;
    private ImageView vSearchIcon;
    private Button vBackButton;

    /**
     * A separate static animation from the one in ChooseCalleeActivity, shared by all instances of
     * this class.
     */
    private static Animation mRotateAnim = new RotateAnimation(0f, 360f,
            Animation.RELATIVE_TO_SELF, 0.5f,
            Animation.RELATIVE_TO_SELF, 0.5f);


    static { // Animation settings
        mRotateAnim.setRepeatCount(Animation.INFINITE);
        mRotateAnim.setDuration(1000);
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        // Android requires window features to be requested before content is set, so this call
        // precedes super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        mUser = ParseUser.getCurrentUser();
        Utilities.logD("[Current user] >> " + mUser + " " + mUser.getEmail());
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // Code 1 is the confirmation dialog started from the item click; a non-OK result does
            // nothing and leaves the screen open.
            case 1:
                if (resultCode == RESULT_OK) {
                    // The id was put on the dialog Intent at launch and is read back from the
                    // dialog's result data here.
                    String otherId = data.getStringExtra("INTENT_KEY_OTHER_USER_ID");

                    ParseQuery<ParseUser> userQuery = ParseUser.getQuery();
                    // Fetches the full user object, because the ACL and the request both need a
                    // ParseUser rather than an id.
                    userQuery.getInBackground(otherId, new GetCallback<ParseUser>() {
                        @Override
                        public void done(final ParseUser target, ParseException error) {
                            // If the target user cannot be fetched, nothing is saved and the
                            // failure is shown.
                            if (error != null) {
                                // If the fetch fails, nothing is saved and a dialog with only an
                                // "OK" button reports the failure.
                                startActivity(new Intent(ContactAddActivity.this, DialogActivity.class)
                                        .putExtra("INTENT_KEY_ALERT_TITLE", "Sending failed!")
                                        .putExtra("INTENT_KEY_ALERT_HIDE_POSITIVE", true)
                                        .putExtra("INTENT_KEY_ALERT_NEGATIVE", "OK"));
                                return;
                            }

                            // ParseACL(mUser) gives the sender read and write access. Adding the
                            // same for the target lets the recipient later mark the request
                            // ACCEPTED or delete it from ContactRequestsActivity.
                            final ParseACL acl = new ParseACL(mUser);
                            acl.setReadAccess(target, true);
                            acl.setWriteAccess(target, true);

                            ParseContactRequest contactRequest = ParseManager.createContactRequest(mUser, target);
                            contactRequest.setACL(acl);
                            // The PubNub notice is sent only after the save succeeds, so a
                            // recipient is never told about a request that was not stored.
                            contactRequest.saveInBackground(new SaveCallback() {
                                @Override
                                public void done(ParseException e) {
                                    if (e == null) {
                                        PubnubManager.getInstance()
                                            .sendContactRequest(mUser, target, new Callback() {
                                                @Override
                                                public void successCallback(String channel, Object message) {
                                                    Intent intent = new Intent(ContactAddActivity.this, DialogActivity.class);
                                                    intent.putExtra("INTENT_KEY_ALERT_TITLE", "Request sent!")
                                                            .putExtra("INTENT_KEY_ALERT_HIDE_NEGATIVE", true);
                                                    startActivity(intent);
                                                }

                                                @Override
                                                public void errorCallback(String channel, PubnubError error) {
                                                    // Runs the base Callback handling before reporting
                                                    // the failure.
                                                    super.errorCallback(channel, error);

                                                    Intent intent = new Intent(ContactAddActivity.this, DialogActivity.class);
                                                    intent.putExtra("INTENT_KEY_ALERT_TITLE", "Sending failed!")
                                                            .putExtra("INTENT_KEY_ALERT_HIDE_POSITIVE", true)
                                                            .putExtra("INTENT_KEY_ALERT_NEGATIVE", "OK");
                                                    startActivity(intent);
                                                }
                                            });
                                    }
                                    else {
                                        e.printStackTrace();
                                        startActivity(new Intent(ContactAddActivity.this, DialogActivity.class)
                                                .putExtra("INTENT_KEY_ALERT_TITLE", "Sending failed!")
                                                .putExtra("INTENT_KEY_ALERT_HIDE_POSITIVE", true)
                                                .putExtra("INTENT_KEY_ALERT_NEGATIVE", "OK"));
                                    }
                                }
                            });
                        }
                    });
                    // Runs as soon as the fetch is started, so the screen closes at once. The
                    // fetch, save and PubNub send then finish in the background and report through
                    // dialogs launched with this activity as context.
                    finish();
                }
                break;
        }
    }

    @Override
    public int getLayoutResourceId() {
        return R.layout.activity_add_contact;
    }

    @Override
    public void setupViews(Bundle savedInstanceState) {
        WindowManager.LayoutParams wmlp = getWindow().getAttributes();
        // Same 520 sp dialog-style sizing as the other contact screens.
        wmlp.width = Utilities.spToPx(this, 520);
        getWindow().setAttributes(wmlp);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Find nested views
        vBackButton = (Button) findViewById(R.id.buttonBack);
        vSearchBar = (EditText) findViewById(R.id.editSearch);
        vSearchIcon = (ImageView) findViewById(R.id.imageSearchIcon);
        vAccounts = (ListView) findViewById(R.id.listContacts);
        // Shown whenever the filtered list is empty.
        vAccounts.setEmptyView(findViewById(R.id.textEmpty));

        // Setup adapter
        mAdapter =  new AddContactsAdapter(this);
        vAccounts.setAdapter(mAdapter);
    }

    @Override
    public void setupListeners(Bundle savedInstanceState) {
        // Back button
        vBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        vAccounts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
                final ParseUser target = (ParseUser) mAdapter.getItem(position);

                String title = getString(R.string.msg_label_add_friend);
                String message = "You are about to add " + ParseManager.getUserName(target);

                Intent intent = new Intent(ContactAddActivity.this, DialogActivity.class);
                intent.putExtra("INTENT_KEY_ALERT_TITLE", title)
                        .putExtra("INTENT_KEY_ALERT_MESSAGE", message)
                        .putExtra("INTENT_KEY_OTHER_USER_ID", target.getObjectId());
                // Unlike the call and request dialogs, this one is not marked non-cancellable.
                startActivityForResult(intent, 1);
            }
        });

        // A finished filter pass notifies this observer, which stops the spinner.
        mAdapter.registerDataSetObserver(new DataSetObserver() {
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
                // Starts the spinner before filtering; the observer above stops it.
                vSearchIcon.setImageResource(R.drawable.loading_icon);
                vSearchIcon.setAnimation(mRotateAnim);

                // Runs asynchronously, once for every edit of the search text.
                mAdapter.getFilter().filter(s);
            }
        });
    }
}
