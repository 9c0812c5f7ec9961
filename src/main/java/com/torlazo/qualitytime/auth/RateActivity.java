/*
 * Shows a rate prompt whose button opens the app's store listing through a market URI. It also
 * records in the default shared preferences that the user has rated.
 */
package com.torlazo.qualitytime.auth;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Toast;

import com.torlazo.qualitytime.R;

public class RateActivity extends Activity {
    // Rate Prompt
    private View vRateNow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rate);
        vRateNow = findViewById(R.id.rate_now_button);

        vRateNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse("market://details?id=com.conduit.app_43ed1fb462f244f9abc8fe60532b11c8.app");
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);

                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(RateActivity.this)
                        .edit();

                // The flag is committed before the store is launched, so it stays set even when no
                // store app handles the intent and the toast is shown instead.
                editor.putBoolean("PREFS_HAS_RATED", true);
                editor.commit();
                try {
                    startActivity(goToMarket);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(RateActivity.this, "No app store found", Toast.LENGTH_LONG).show();
                }
            }
        });
    }
}
