/*
 * Creates a new regular Parse user from a username, password, repeated password and name, then
 * opens LivingRoomActivity. The username and password arrive prefilled from LoginActivity's
 * extras. The sign-up button checks that all four fields are filled and that the two passwords
 * match; only then does ParseManager build the user and signUpInBackground register it. Three
 * links open the terms, privacy and parents pages through ACTION_VIEW, and the back key returns to
 * LoginActivity instead of finishing this screen.
 */
package com.torlazo.qualitytime.auth;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.torlazo.qualitytime.R;
import com.torlazo.qualitytime.call.LivingRoomActivity;
import com.torlazo.qualitytime.utils.parse.ParseManager;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SignUpCallback;

public class SignupActivity extends Activity {
    private EditText vUsername;
    private EditText vPassword;
    private EditText vPasswordRepeat;
    private EditText vName;
    private Button vSignup;
    private View vTos;
    private View vPrivacy;
    private View vParents;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);
        setupViews();
    }

    private void setupViews() {
        vUsername = (EditText) findViewById(R.id.username);
        vPassword = (EditText) findViewById(R.id.edit_text_password);
        vPasswordRepeat = (EditText) findViewById(R.id.password_repeat);
        vName = (EditText) findViewById(R.id.edit_text_name);
        vSignup = (Button) findViewById(R.id.signup);
        vParents = findViewById(R.id.btn_parents);
        vTos = findViewById(R.id.btn_tos);
        vPrivacy = findViewById(R.id.btn_privacy);

        Intent intent = getIntent();
        // These keys match the extras LoginActivity puts when its sign-up button is tapped.
        vUsername.setText(intent.getStringExtra("INTENT_KEY_USERNAME"));
        vPassword.setText(intent.getStringExtra("INTENT_KEY_PASSWORD"));
        vSignup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is disabled while the fields are checked and while the request runs.
                // Every failure path enables it again, while success leaves this screen.
                vSignup.setEnabled(false);
                final String username = vUsername.getText().toString();
                final String password = vPassword.getText().toString();
                final String passwordRepeat = vPasswordRepeat.getText().toString();
                final String name = vName.getText().toString();

                // The empty-field check runs first, so a form whose repeat field is empty reports
                // the missing field rather than a mismatch.
                if (username.length() == 0 || password.length() == 0 || passwordRepeat.length() == 0
                        || name.length() == 0) {
                    Toast.makeText(SignupActivity.this, R.string.all_fields_are_required, Toast.LENGTH_LONG).show();
                    vSignup.setEnabled(true);
                } else {
                    // The comparison is exact and the text is not trimmed, so "abc" against "abc "
                    // counts as a mismatch.
                    if (!password.equals(passwordRepeat)) {
                        Toast.makeText(SignupActivity.this, R.string.passwords_not_matching, Toast.LENGTH_LONG).show();
                        vSignup.setEnabled(true);
                    } else {
                        final ParseUser user = ParseManager.createParseUser(username, password, name,
                                ParseManager.PARSE_USER_TYPE.REGULAR);
                        user.signUpInBackground(new SignUpCallback() {
                            public void done(ParseException e) {
                                if (e != null) {
                                    Toast.makeText(SignupActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                                    vSignup.setEnabled(true);
                                } else {
                                    // Post-signup work runs only after Parse reports success,
                                    // before the living room opens and this activity finishes.
                                    ParseManager.postUserSignup(user);

                                    Intent intent = new Intent(SignupActivity.this, LivingRoomActivity.class);
                                    // Same flags as LoginActivity's successful login; finish()
                                    // removes this screen from the back stack.
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(intent);
                                    finish();
                                }
                            }
                        });
                    }
                }
            }
        });

        vTos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each link hands a fixed page to whatever app handles ACTION_VIEW.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("http://support.vendor.example/entries/terms-of-use"));
                startActivity(intent);
            }
        });

        vPrivacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("http://support.vendor.example/entries/privacy-policy"));
                startActivity(intent);
            }
        });

        vParents.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("http://support.vendor.example/entries/for-parents"));
                startActivity(intent);
            }
        });
    }

    @Override
    public void onBackPressed() {
        final Intent intent = new Intent(this, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }
}
