/*
 * Covers SignupActivity both when reached from the login screen, which carries the typed username
 * and password over, and when started directly with those extras. The first test follows a sign-up
 * into LivingRoomActivity and checks the fields the backend derives. The second goes through the
 * local checks, empty fields then mismatched passwords, before the server refuses a taken
 * username.
 */
package com.torlazo.qualitytime.auth;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.parse.ParseUser;
import com.torlazo.qualitytime.AppTest;
import com.torlazo.qualitytime.R;
import com.torlazo.qualitytime.call.LivingRoomActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class SignupActivityTest extends AppTest {

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void signUpFromTheLoginScreenOpensTheLivingRoom() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.username, "sam" + run);
        type(login, R.id.password, "secret");
        login.findViewById(R.id.signup).performClick();
        final SignupActivity signup = next(login, SignupActivity.class);
        // The username and password typed on the login screen arrive prefilled in the sign-up
        // form.
        assertEquals("sam" + run, text(signup, R.id.username));
        assertEquals("secret", text(signup, R.id.edit_text_password));
        type(signup, R.id.password_repeat, "secret");
        type(signup, R.id.edit_text_name, "Sam");
        signup.findViewById(R.id.signup).performClick();
        waitFor("the living room", () -> shadowOf(signup).peekNextStartedActivity() != null);
        assertEquals(LivingRoomActivity.class.getName(),
                shadowOf(signup).getNextStartedActivity().getComponent().getClassName());
        final ParseUser user = ParseUser.getCurrentUser();
        assertEquals("sam" + run, user.getUsername());
        // name_low comes from the display name Sam, lowercased, not from the username.
        assertEquals("sam", user.getString("name_low"));
        // user searches match on the copied id, saved after the sign-up
        waitFor("objectId_copy", () -> ParseUser.getQuery()
                .whereEqualTo("objectId_copy", user.getObjectId()).count() == 1);
    }

    @Test
    public void emptyFieldsDifferentPasswordsAndATakenNameAreRefused() throws Exception {
        ParseUser ann = signUp("Ann");
        ParseUser.logOut();
        Intent intent = new Intent(app(), SignupActivity.class)
                .putExtra("INTENT_KEY_USERNAME", ann.getUsername()).putExtra("INTENT_KEY_PASSWORD", "secret");
        final SignupActivity signup = Robolectric.buildActivity(SignupActivity.class, intent).setup().get();
        TextView submit = (TextView) signup.findViewById(R.id.signup);
        type(signup, R.id.password_repeat, "secret");
        submit.performClick();
        // The name field is still empty, so the first click fails locally with no request.
        assertEquals(app().getString(R.string.all_fields_are_required), ShadowToast.getTextOfLatestToast());
        type(signup, R.id.edit_text_name, "Ann");
        type(signup, R.id.password_repeat, "other");
        submit.performClick();
        assertEquals(app().getString(R.string.passwords_not_matching), ShadowToast.getTextOfLatestToast());
        type(signup, R.id.password_repeat, "secret");
        submit.performClick();
        // The third toast is the server's answer, and counting toasts tells it apart from the two
        // local refusals.
        waitFor("the server's refusal", () -> ShadowToast.shownToastCount() == 3);
        assertEquals("Account already exists for this username.", ShadowToast.getTextOfLatestToast());
        assertTrue(submit.isEnabled());
        assertNull(shadowOf(signup).getNextStartedActivity());
        assertNull(ParseUser.getCurrentUser());
    }
}
