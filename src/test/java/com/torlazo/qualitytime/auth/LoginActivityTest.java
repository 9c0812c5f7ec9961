/*
 * Exercises LoginActivity against the backend. The tests cover the bare login screen and password
 * login. They also cover a stored session that forwards straight to LivingRoomActivity and server
 * errors shown as toasts. The password reset mail and Google+ and Facebook sign-in are tested too,
 * the last through device-account setters on PlusClient and Session. Network work completes off
 * the click, so each step waits on finishing, a toast or the mail file. socialSignIn holds the
 * shared social flow and also checks that opening the living room afterwards keeps the same
 * session.
 */
package com.torlazo.qualitytime.auth;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.facebook.Session;
import com.google.android.gms.plus.PlusClient;
import com.parse.ParseUser;
import com.torlazo.qualitytime.AppTest;
import com.torlazo.qualitytime.R;
import com.torlazo.qualitytime.call.LivingRoomActivity;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginActivityTest extends AppTest {

    @Test
    public void startShowsTheLoginScreen() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertTrue(login.findViewById(R.id.username) instanceof EditText);
        assertTrue(login.findViewById(R.id.password) instanceof EditText);
        assertEquals("Log in", ((Button) login.findViewById(R.id.submit_login)).getText().toString());
        assertNotNull(login.findViewById(R.id.forgot_password));
        // No user is logged in, so setup must leave the screen in place rather than forward.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void logInOpensTheLivingRoom() throws Exception {
        ParseUser user = signUp("Ann");
        // signUp leaves the new user logged in, and logging out makes the login screen stay
        // instead of forwarding.
        ParseUser.logOut();
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.username)).setText(user.getUsername());
        ((EditText) login.findViewById(R.id.password)).setText("secret");
        login.findViewById(R.id.submit_login).performClick();
        waitFor("login", () -> login.isFinishing());
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(LivingRoomActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(user.getObjectId(), ParseUser.getCurrentUser().getObjectId());
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() throws Exception {
        ParseUser user = signUp("Ann");
        ParseUser.logOut();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.username)).setText(user.getUsername());
        ((EditText) login.findViewById(R.id.password)).setText("wrong");
        View submit = login.findViewById(R.id.submit_login);
        submit.performClick();
        waitFor("the error", () -> ShadowToast.getLatestToast() != null);
        assertEquals("Invalid username/password.", ShadowToast.getTextOfLatestToast());
        // After a failed login the button is enabled again, the activity stays and no current user
        // is kept.
        assertTrue(submit.isEnabled());
        assertFalse(login.isFinishing());
        assertNull(ParseUser.getCurrentUser());
    }

    @Test
    public void aLoggedInUserGoesStraightToTheLivingRoom() throws Exception {
        signUp("Ann");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The forward happens during setup, with no click, because a current user exists.
        assertTrue(login.isFinishing());
        assertEquals(LivingRoomActivity.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void forgotPasswordMailsTheResetLink() throws Exception {
        final String email = signUp("Ann").getEmail();
        ParseUser.logOut();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.forgot_password).performClick();
        // Pressing OK with the field empty is refused with a toast.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // no address
        waitFor("the refusal", () -> ShadowToast.getLatestToast() != null);
        assertEquals("you must provide an email", ShadowToast.getTextOfLatestToast());
        login.findViewById(R.id.forgot_password).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(email);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the answer", () -> "Request Sent!".equals(ShadowToast.getTextOfLatestToast()));
        // the backend's mail stand-in appends each mail it would send to this file
        final Path mails = Paths.get("stubs/server/mail.log");
        // The mail is written later, so the file is polled until it exists and holds a JSON "to"
        // field with this user's email.
        waitFor("the reset mail", () -> Files.exists(mails)
                && new String(Files.readAllBytes(mails), "UTF-8").contains("\"to\":\"" + email + "\""));
    }

    @Test
    public void googlePlusAndFacebookSignIn() throws Exception {
        PlusClient.setDeviceAccount("g" + run, "Gina", "gina" + run + "@example.com");
        ParseUser gina = socialSignIn(R.id.google_plus_button);
        assertEquals("g" + run, gina.getString("googleplusId"));
        assertEquals("Gina", gina.getString("Name"));
        ParseUser.logOut();
        Session.setDeviceAccount("f" + run, "Fred", "fred" + run + "@example.com");
        ParseUser fred = socialSignIn(R.id.facebook_button);
        assertEquals("f" + run, fred.getString("facebookId"));
        assertEquals("fred" + run + "@example.com", fred.getUsername());
        ParseUser.logOut();
        // A null email drives the Facebook path with no email to use as a username, and the
        // account is still created with its id.
        Session.setDeviceAccount("e" + run, "Eve", null); // Eve shares no email
        assertEquals("e" + run, socialSignIn(R.id.facebook_button).getString("facebookId"));
    }

    private static ParseUser socialSignIn(int button) {
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(button).performClick();
        waitFor("sign-in", () -> login.isFinishing());
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(LivingRoomActivity.class.getName(), next.getComponent().getClassName());
        String session = ParseUser.getCurrentUser().getSessionToken();
        // Building the living room from the forwarded intent checks that its own sign-in client
        // neither sends the login screen onward again nor changes the session token.
        Robolectric.buildActivity(LivingRoomActivity.class, next).setup();
        settle(1500); // the living room connects its own sign-in client
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals(session, ParseUser.getCurrentUser().getSessionToken());
        return ParseUser.getCurrentUser();
    }

    @Test
    public void withNoAccountOnTheDeviceNothingLogsInUntilOneIsChosen() throws Exception {
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.facebook_button).performClick();
        settle(200);
        // With no Facebook account set, the click ends in a toast and the last dialog shown is
        // closed again.
        assertEquals("No Facebook account on the device", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        login.findViewById(R.id.google_plus_button).performClick();
        settle(200);
        assertNull(ParseUser.getCurrentUser());
        assertFalse(login.isFinishing());
        // Google+ asks for an account; one is added and chosen
        Intent chooser = shadowOf(login).getNextStartedActivity();
        // Google+ instead starts an account chooser, and only that one activity.
        assertEquals("com.google.android.gms.common.account.CHOOSE_ACCOUNT", chooser.getAction());
        assertNull(shadowOf(login).getNextStartedActivity());
        PlusClient.setDeviceAccount("g" + run, "Gina", "gina" + run + "@example.com");
        // Once an account exists, a RESULT_OK with no data lets the sign-in carry on by itself.
        shadowOf(login).receiveResult(chooser, Activity.RESULT_OK, null);
        waitFor("sign-in", () -> login.isFinishing());
        assertEquals("g" + run, ParseUser.getCurrentUser().getString("googleplusId"));
    }
}
