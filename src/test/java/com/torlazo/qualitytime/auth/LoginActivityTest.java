package com.torlazo.qualitytime.auth;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import com.parse.ParseUser;
import com.torlazo.qualitytime.AppTest;
import com.torlazo.qualitytime.R;
import com.torlazo.qualitytime.call.LivingRoomActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class LoginActivityTest extends AppTest {

    @Test
    public void startShowsTheLoginScreen() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertTrue(login.findViewById(R.id.username) instanceof EditText);
        assertTrue(login.findViewById(R.id.password) instanceof EditText);
        assertEquals("Log in", ((Button) login.findViewById(R.id.submit_login)).getText().toString());
        assertNotNull(login.findViewById(R.id.forgot_password));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void logInOpensTheLivingRoom() throws Exception {
        ParseUser user = signUp("Ann");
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
}
