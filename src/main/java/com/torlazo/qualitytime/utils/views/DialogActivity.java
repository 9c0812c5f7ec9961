/*
 * An activity shown as a dialog, whose title, message, button texts, button visibility, spinner
 * and cancel behaviour all come from intent extras. The positive button finishes with RESULT_OK
 * and the negative with RESULT_CANCELED. Both return the launching intent as the result data, so
 * the caller gets its own extras back. Subclasses can swap the layout through getLayoutResourceId,
 * but it must still contain every id looked up in onCreate.
 */
package com.torlazo.qualitytime.utils.views;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.qualitytimelab.dinnertime.simplified.R;

public class DialogActivity extends Activity {

  protected Intent mIntent;
  private boolean mCancellable;
  protected Button btnPos;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // requestWindowFeature has to come before setContentView, which the framework requires.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(getLayoutResourceId());

    mIntent = getIntent();

    // Defaults to cancellable: an outside touch and the back key both dismiss the dialog unless
    // this extra is false.
    mCancellable = mIntent.getBooleanExtra("INTENT_KEY_ALERT_CANCELLABLE", true);
    setFinishOnTouchOutside(mCancellable);

    String title = mIntent.getStringExtra("INTENT_KEY_ALERT_TITLE");
    String message = mIntent.getStringExtra("INTENT_KEY_ALERT_MESSAGE");
    String btnPosText = mIntent.getStringExtra("INTENT_KEY_ALERT_POSITIVE");
    String btnNegText = mIntent.getStringExtra("INTENT_KEY_ALERT_NEGATIVE");
    boolean showSpinner = mIntent.getBooleanExtra("INTENT_KEY_ALERT_SHOW_SPINNER", false);
    boolean hidePos = mIntent.getBooleanExtra("INTENT_KEY_ALERT_HIDE_POSITIVE", false);
    boolean hideNeg = mIntent.getBooleanExtra("INTENT_KEY_ALERT_HIDE_NEGATIVE", false);

    TextView alertTitle = (TextView) findViewById(R.id.alert_title);
    TextView alertMessage = (TextView) findViewById(R.id.alert_message);
    btnPos = (Button) findViewById(R.id.alert_positive);
    Button btnNeg = (Button) findViewById(R.id.alert_negative);
    View filler1 = findViewById(R.id.alert_filler1);

    alertTitle.setText(title);
    // With no message extra, the message view is removed from layout instead of being left empty.
    if (message != null) {
      alertMessage.setText(message);
    } else {
      alertMessage.setVisibility(View.GONE);
    }

    if (hidePos) {
      btnPos.setVisibility(View.GONE);
      // The shared filler is hidden when either button is hidden.
      filler1.setVisibility(View.GONE);
    } else {
      if (btnPosText != null) {
        btnPos.setText(btnPosText);
      }
      btnPos.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          setResult(RESULT_OK, mIntent);
          finish();
        }
      });
    }

    if (hideNeg) {
      btnNeg.setVisibility(View.GONE);
      filler1.setVisibility(View.GONE);
    } else {
      if (btnNegText != null) {
        btnNeg.setText(btnNegText);
      }
      btnNeg.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          setResult(RESULT_CANCELED, mIntent);
          finish();
        }
      });
    }

    if (showSpinner) {
      // The spinner is only ever turned on here, so the layout decides how it looks by default.
      findViewById(R.id.alert_spinner).setVisibility(View.VISIBLE);
    }
  }

  @Override
  public void onBackPressed() {
    // When the dialog is not cancellable, the back key is ignored and the dialog stays open.
    if (mCancellable) {
      super.onBackPressed();
    }
  }

  protected int getLayoutResourceId() {
    return R.layout.dialog_qtl_alert;
  }
}
