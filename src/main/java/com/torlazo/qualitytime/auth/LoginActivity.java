/*
 * Lets a user sign in with a username and password, with Google+ or with Facebook, and every path
 * ends in a Parse user session and a move to LivingRoomActivity. Password login goes straight to
 * ParseUser.logInInBackground. The two social helpers report a profile through their Callbacks
 * interfaces. That profile is sent as a map to a Parse cloud function named after the login type,
 * and the function's string result is used as a session token for ParseUser.becomeInBackground.
 * The activity forwards lifecycle calls and activity results to both helpers and skips ahead when
 * a Parse user is already cached.
 */
package com.torlazo.qualitytime.auth;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.facebook.model.GraphUser;
import com.google.android.gms.plus.model.people.Person;
import com.torlazo.qualitytime.R;
import com.torlazo.qualitytime.call.LivingRoomActivity;
import com.torlazo.qualitytime.utils.PrefsManager;
import com.torlazo.qualitytime.utils.Utilities;
import com.parse.FunctionCallback;
import com.parse.LogInCallback;
import com.parse.ParseAnalytics;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.RequestPasswordResetCallback;

import java.util.HashMap;

public class LoginActivity extends Activity implements GooglePlusHelper.Callbacks, FacebookHelper.Callbacks {
    private EditText vUsername;
    private EditText vPassword;
    private View vForgotPassword;

    private Button vLogin;
    private Button vSignup;

    private Button vLoginGplus;
    private Button vLoginFb;

    private GooglePlusHelper mGplusHelper;
    private FacebookHelper mFacebookHelper;

    /**
     * Each key serves both as the name of the Parse cloud function called in
     * authenticateUsingCloudCode and as the tag in its log lines.
     */
    private String kGoogleplusLogin = "googleplusLogin";
    private String kFacebookLogin = "facebookLogin";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        getWindow().getDecorView().setSystemUiVisibility(8);

        ParseAnalytics.trackAppOpened(getIntent());
        setupViews();

        PrefsManager prefs = PrefsManager.getInstance(this);
        // Counts every creation of this activity. The count starts from 0 when the preference is
        // absent, so the first launch stores 1. The interstitial timestamp is reset to the current
        // time on each creation.
        int appOpenCount = prefs.getIntPref("PREFS_APP_OPEN_COUNT", 0) + 1;
        prefs.setIntPref("PREFS_APP_OPEN_COUNT", appOpenCount);
        prefs.setLongPref("PREFS_LAST_INTERSTITIAL", System.currentTimeMillis());

        ParseUser user = ParseUser.getCurrentUser();
        // A cached Parse user goes straight to the living room. finish() does not end onCreate, so
        // both helpers below are still built.
        if (user != null) {
            final Intent intent = new Intent(this, LivingRoomActivity.class);
            // Together with finish(), these flags keep the login screen from being returned to
            // after a successful login.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        }

        // The helpers are built after setupViews because both attach click listeners to the
        // buttons it looks up.
        mGplusHelper = new GooglePlusHelper(this);
        mGplusHelper.setSignInButton(vLoginGplus);

        // Passing the saved state lets FacebookHelper restore its session after the activity is
        // recreated.
        mFacebookHelper = new FacebookHelper(this, savedInstanceState);
        mFacebookHelper.setLoginButton(vLoginFb);
    }

    @Override
    protected void onStart() {
        super.onStart();
        mFacebookHelper.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stopping disconnects the Google+ client and unregisters the Facebook status callback.
        // FacebookHelper registers again in onStart, while Google+ reconnects only on the next
        // tap.
        mGplusHelper.onStop();
        mFacebookHelper.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Listeners are set again on every resume. setOnClickListener replaces the previous
        // listener, so a tap never fires twice.
        setupListeners();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mFacebookHelper.onSaveInstanceState(outState);
    }

    private void setupViews() {
        vUsername = (EditText) findViewById(R.id.username);
        vPassword = (EditText) findViewById(R.id.password);
        vLogin = (Button) findViewById(R.id.submit_login);
        vSignup = (Button) findViewById(R.id.signup);

        vLoginGplus = (Button) findViewById(R.id.google_plus_button);
        vLoginFb = (Button) findViewById(R.id.facebook_button);

        vForgotPassword = findViewById(R.id.forgot_password);
    }

    private void setupListeners() {
        // Username/password login
        vLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button stays disabled until the background login answers, which blocks
                // duplicate submits; both branches enable it again.
                vLogin.setEnabled(false);
                String username = vUsername.getText().toString();
                String password = vPassword.getText().toString();

                // Empty input is not checked here; any error from Parse ends in the toast below.
                ParseUser.logInInBackground(username, password, new LogInCallback() {
                    @Override
                    public void done(ParseUser user, ParseException e) {
                        if (e == null) {
                            final Intent intent = new Intent(LoginActivity.this, LivingRoomActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            vLogin.setEnabled(true);
                            finish();
                        } else {
                            Toast.makeText(LoginActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                            vLogin.setEnabled(true);
                        }
                    }
                });
            }
        });

        vSignup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Whatever has been typed is carried over so that SignupActivity can prefill its
                // fields under the same extra keys.
                final String username = vUsername.getText().toString();
                final String password = vPassword.getText().toString();

                Intent intent = new Intent(LoginActivity.this, SignupActivity.class);
                intent.putExtra("INTENT_KEY_USERNAME", username);
                intent.putExtra("INTENT_KEY_PASSWORD", password);
                startActivity(intent);
            }
        });

        vForgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This field is the dialog's only input, and its text is read when Send is tapped.
                final EditText et = new EditText(LoginActivity.this);
                et.setHint("Email address");
                AlertDialog alert = new AlertDialog.Builder(LoginActivity.this).setTitle("Password reset").setView(et)
                        .setPositiveButton("Send", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String email = et.getText().toString();
                                ParseUser.requestPasswordResetInBackground(email, new RequestPasswordResetCallback() {
                                    @Override
                                    public void done(final ParseException e) {
                                        // The toast is posted through runOnUiThread, so it shows
                                        // on the UI thread whatever thread the callback runs on. A
                                        // null exception means the request was accepted.
                                        LoginActivity.this.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(LoginActivity.this, e == null ? "Request Sent!" : e.getMessage(),
                                                        Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    }
                                });
                            }
                        }).create();
                alert.show();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result goes to both helpers. The Facebook session handles its own login results,
        // and Google+ acts only on its resolution request code.
        mFacebookHelper.onActivityResult(requestCode, resultCode, data);
        mGplusHelper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onPersonLoaded(String email, Person person) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("googleplusId", person.getId());
        params.put("email", email);
        params.put("name", person.getDisplayName());

        authenticateUsingCloudCode(params, kGoogleplusLogin);
    }

    @Override
    public void onGraphUserLoaded(GraphUser user) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        Utilities.logD("[Facebook] >>> " + user.getId() + " " + user.getProperty("email") + " " + user.getName());
        params.put("facebookId", user.getId());
        params.put("email", user.getProperty("email"));
        params.put("name", user.getName());

        authenticateUsingCloudCode(params, kFacebookLogin);
    }

    /**
     * Login takes two steps. First the cloud function turns the social profile into a session
     * token string, then becomeInBackground makes that token the current Parse user. Both helpers'
     * dialogs are hidden on every exit path, because either flow may have shown one, and
     * hideProgressDialog does nothing when no dialog exists.
     */
    private void authenticateUsingCloudCode(HashMap<String, Object> params, final String loginType) {
        ParseCloud.callFunctionInBackground(loginType, params, new FunctionCallback<String>() {
            public void done(String result, ParseException e) {
                if (e == null) {
                    // An empty or null result is treated as a bad token and stops the flow before
                    // becomeInBackground.
                    if (!TextUtils.isEmpty(result)) {
                        String token = result;
                        Utilities.logD("[" + loginType + "] >>> Token received");
                        ParseUser.becomeInBackground(token, new LogInCallback() {
                            @Override
                            public void done(ParseUser user, ParseException e) {
                                Utilities.logD("[" + loginType + "] >>> ParseUser: " + user);
                                Utilities.logD("[" + loginType + "] >>> Exception: " + e);
                                mGplusHelper.hideProgressDialog();
                                mFacebookHelper.hideProgressDialog();
                                if (e == null) {
                                    // Success without a user still counts as a failure and keeps
                                    // the user on this screen.
                                    if (user != null) {
                                        Utilities.logD("[" + loginType + "] >>> ParseUser: " + user.getUsername());

                                        final Intent intent = new Intent(LoginActivity.this, LivingRoomActivity.class);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                        startActivity(intent);
                                        finish();
                                    } else {
                                        Toast.makeText(LoginActivity.this, "Failed to fetch user account",
                                                Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    Toast.makeText(LoginActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                    } else {
                        Toast.makeText(LoginActivity.this, "Invalid session token", Toast.LENGTH_SHORT).show();
                        mGplusHelper.hideProgressDialog();
                        mFacebookHelper.hideProgressDialog();
                    }
                } else {
                    Toast.makeText(LoginActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                    mGplusHelper.hideProgressDialog();
                    mFacebookHelper.hideProgressDialog();
                }
            }
        });
    }
}
