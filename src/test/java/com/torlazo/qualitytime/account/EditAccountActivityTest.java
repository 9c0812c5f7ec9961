/*
 * Drives the account editor reached from the user details row of ChooseCalleeActivity. The tests
 * save name and password changes and check them on the Parse server. They also set the profile
 * picture from the gallery or the camera by answering the pick, crop and capture intents the
 * activity starts. save fills all four fields and returns the title of the answering dialog.
 * answer plays the system's side of a start-for-result. MediaStoreStandIn is registered under the
 * media store authority for the camera path.
 */
package com.torlazo.qualitytime.account;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.parse.ParseUser;
import com.torlazo.qualitytime.AppTest;
import com.torlazo.qualitytime.R;
import com.torlazo.qualitytime.contacts.ChooseCalleeActivity;
import com.torlazo.qualitytime.utils.views.DialogActivity;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditAccountActivityTest extends AppTest {

    private EditAccountActivity open() {
        ChooseCalleeActivity choose = Robolectric.buildActivity(ChooseCalleeActivity.class).setup().get();
        choose.findViewById(R.id.layoutUserDetails).performClick();
        return next(choose, EditAccountActivity.class);
    }

    /** Fills the form, saves and returns the title of the dialog that answers. */
    private static String save(final EditAccountActivity edit, String name, String old, String pass, String repeat) {
        ((EditText) edit.findViewById(R.id.act_account_edit_user_name)).setText(name);
        ((EditText) edit.findViewById(R.id.act_account_edit_user_old_password)).setText(old);
        ((EditText) edit.findViewById(R.id.act_account_edit_user_password)).setText(pass);
        ((EditText) edit.findViewById(R.id.act_account_edit_user_password_retry)).setText(repeat);
        edit.findViewById(R.id.act_account_edit_save).performClick();
        // Saving goes through the server, so the dialog is awaited rather than read right after
        // the click.
        waitFor("answer", () -> shadowOf(edit).peekNextStartedActivity() != null);
        DialogActivity dialog = next(edit, DialogActivity.class);
        // The save button must be enabled again once the answer arrives; otherwise the next save
        // in the same test could not be clicked.
        assertTrue(edit.findViewById(R.id.act_account_edit_save).isEnabled());
        return ((TextView) dialog.findViewById(R.id.alert_title)).getText().toString();
    }

    /** The host's part: the activity asked for this intent; hand it the answer. */
    private static Intent answer(Activity activity, String action, Intent result) {
        // Takes the oldest pending start-for-result and checks its action before delivering
        // RESULT_OK with the given data. It returns the asked intent so callers can inspect what
        // the activity sent.
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(action, asked.intent.getAction());
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, result);
        return asked.intent;
    }

    /** The phone's media store: the system has it scan a file handed to the camera. */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * Any call, whatever the method name, gets back the arg string wrapped as a file Uri under
         * EXTRA_STREAM.
         */
        @Override public Bundle call(String method, String arg, Bundle extras) {
            Bundle scanned = new Bundle();
            scanned.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return scanned;
        }
        /**
         * The other provider operations are inert: no rows, no type, nothing inserted, deleted or
         * updated.
         */
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void editAccountChangesNamePasswordAndPicture() throws Exception {
        final ParseUser ann = signUp("Ann");
        final EditAccountActivity edit = open();
        assertEquals("Ann", ((EditText) edit.findViewById(R.id.act_account_edit_user_name)).getText().toString());

        // Empty password fields leave the password alone. Only the name changes, and its stored
        // lowercase copy follows it.
        assertEquals("Account updated", save(edit, "Annie", "", "", ""));
        ParseUser stored = ParseUser.getQuery().get(ann.getObjectId());
        assertEquals("Annie", stored.getString("Name"));
        assertEquals("annie", stored.getString("name_low"));

        // Logging in with the new password after a logout proves the change reached the server.
        assertEquals("Account updated", save(edit, "Annie", "secret", "newsecret", "newsecret"));
        ParseUser.logOut();
        assertEquals(ann.getObjectId(), ParseUser.logIn(ann.getUsername(), "newsecret").getObjectId());

        // Picture: from the gallery, cropped, shown and uploaded.
        edit.findViewById(R.id.act_account_edit_user_pic).performClick();
        // Item 1 of the picture dialog leads to the gallery pick and item 0 to the camera capture,
        // as the two flows here use them.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        answer(edit, Intent.ACTION_PICK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        Bitmap cropped = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
        // The crop request must point at the picked image. The bitmap returned in its data extra
        // is shown as the same object.
        Intent crop = answer(edit, "com.android.camera.action.CROP", new Intent().putExtra("data", cropped));
        assertEquals(Uri.parse("content://media/external/images/media/7"), crop.getData());
        ImageView pic = edit.findViewById(R.id.act_account_edit_user_pic);
        assertSame(cropped, ((BitmapDrawable) pic.getDrawable()).getBitmap());
        // The upload finishes after the picture is shown, so the stored file is awaited before its
        // bytes are checked.
        waitFor("picture uploaded", () -> ParseUser.getQuery().get(ann.getObjectId()).getParseFile("picture") != null);
        assertTrue(ParseUser.getQuery().get(ann.getObjectId()).getParseFile("picture").getData().length > 0);

        // Camera: it writes the picture where the capture intent says (its result holds a thumbnail
        // only), and that picture is cropped.
        Robolectric.buildContentProvider(MediaStoreStandIn.class).create(MediaStore.AUTHORITY);
        edit.findViewById(R.id.act_account_edit_user_pic).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent capture = answer(edit, MediaStore.ACTION_IMAGE_CAPTURE, new Intent().putExtra("data", cropped));
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertNotNull(output);
        // The crop is fed the capture's output Uri, not the thumbnail in the result, so an empty
        // crop result is enough here.
        assertEquals(output, answer(edit, "com.android.camera.action.CROP", new Intent()).getData());
    }

    @Test
    public void passwordChangeIsRefusedWhenNewOnesDifferOrOldIsWrong() throws Exception {
        ParseUser ann = signUp("Ann");
        EditAccountActivity edit = open();
        // Mismatched new passwords are refused before the old one is checked. In both refusals the
        // original password still logs in afterwards.
        assertEquals("Passwords do not match", save(edit, "Ann", "secret", "one", "two"));
        assertEquals("Your old password is incorrect", save(edit, "Ann", "wrong", "newsecret", "newsecret"));
        ParseUser.logOut();
        assertEquals(ann.getObjectId(), ParseUser.logIn(ann.getUsername(), "secret").getObjectId());
    }
}
