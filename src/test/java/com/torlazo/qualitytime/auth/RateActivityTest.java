/*
 * Checks the rating prompt tied to the open count that PrefsManager keeps. Each LoginActivity
 * setup with a logged-in user counts one open and forwards to LivingRoomActivity. That room starts
 * RateActivity on the fifth open unless PREFS_HAS_RATED is set. The last test turns on activity
 * checking, so market links resolve to nothing and both rate buttons answer with a toast.
 */
package com.torlazo.qualitytime.auth;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.torlazo.qualitytime.AppTest;
import com.torlazo.qualitytime.R;
import com.torlazo.qualitytime.call.LivingRoomActivity;
import com.torlazo.qualitytime.utils.PrefsManager;
import com.torlazo.qualitytime.utils.views.LogoutDialogActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class RateActivityTest extends AppTest {

    /** Opens the app so many times (a logged-in user goes straight on); the last living room. */
    private static LivingRoomActivity openApp(int times) {
        // The first times - 1 opens only take the forwarded intent off the queue. The last is
        // followed into the living room, so openApp(5) counts five opens.
        for (int i = 1; i < times; i++) {
            shadowOf(Robolectric.buildActivity(LoginActivity.class).setup().get()).getNextStartedActivity();
        }
        return next(Robolectric.buildActivity(LoginActivity.class).setup().get(), LivingRoomActivity.class);
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    @Test
    public void theFifthOpenAsksForARatingAndRatingOpensTheStore() throws Exception {
        signUp("Ann");
        LivingRoomActivity room = openApp(5);
        assertEquals(5, PrefsManager.getInstance(app()).getIntPref("PREFS_APP_OPEN_COUNT", 0));
        RateActivity rate = next(room, RateActivity.class);
        rate.findViewById(R.id.rate_now_button).performClick();
        assertTrue(prefs().getBoolean("PREFS_HAS_RATED", false));
        Intent store = shadowOf(rate).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().startsWith("market://details?id="));
    }

    @Test
    public void noRatingPromptBetweenFifthOpensNorOnceRated() throws Exception {
        signUp("Ann");
        assertNull(shadowOf(openApp(1)).getNextStartedActivity());
        prefs().edit().putBoolean("PREFS_HAS_RATED", true).commit();
        // With the count at 1, four more opens reach 5, which would prompt, yet the rated flag
        // keeps the prompt away.
        assertNull(shadowOf(openApp(4)).getNextStartedActivity());
        assertEquals(5, PrefsManager.getInstance(app()).getIntPref("PREFS_APP_OPEN_COUNT", 0));
    }

    @Test
    public void onAPhoneWithoutAStoreRatingSaysSo() {
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // nothing opens market:// links
        RateActivity rate = Robolectric.buildActivity(RateActivity.class).setup().get();
        rate.findViewById(R.id.rate_now_button).performClick();
        assertEquals("No app store found", ShadowToast.getTextOfLatestToast());
        LogoutDialogActivity logout = Robolectric.buildActivity(LogoutDialogActivity.class).setup().get();
        logout.findViewById(R.id.btn_rate).performClick();
        // One toast comes from RateActivity and one from the logout dialog's rate button, and the
        // dialog stays open after the failure.
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(logout.isFinishing());
    }
}
