/*
 * Dialog-style activity shown around logout, built on DialogActivity through the layout hook
 * getLayoutResourceId. The positive button returns RESULT_FIRST_USER with the result intent and
 * closes the dialog. The rate button records in the default shared preferences that the user has
 * rated and then opens the app's store page.
 */
package com.torlazo.qualitytime.utils.views;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.torlazo.qualitytime.R;

public class LogoutDialogActivity extends DialogActivity {
    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_logout_dialog;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Button btnRate = (Button) findViewById(R.id.btn_rate);

        // btnPos and mIntent are not declared in this class, so both are inherited from
        // DialogActivity.
        btnPos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogoutDialogActivity.this.setResult(RESULT_FIRST_USER, mIntent);
                LogoutDialogActivity.this.finish();
            }
        });

        btnRate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse("market://details?id=com.qualitytimelab.dinnertime");
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                // The rated flag is written with commit before the store is launched, so it is
                // saved even when no store app exists and the toast is shown instead.
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(LogoutDialogActivity.this).edit();
                editor.putBoolean("PREFS_HAS_RATED", true);
                editor.commit();
                try {
                    LogoutDialogActivity.this.startActivity(goToMarket);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(LogoutDialogActivity.this, "No app store found", Toast.LENGTH_LONG).show();
                }
            }
        });

    }
}
