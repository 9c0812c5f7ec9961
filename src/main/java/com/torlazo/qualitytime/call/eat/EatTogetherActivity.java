/*
 * Hosts the shared eating table for a call and connects the Table view to the activity lifecycle,
 * to call signalling and to in-app purchases. Views are looked up in setupViews, and the table is
 * then initialised and given this activity as its Callbacks in onCreate; pause, resume and destroy
 * are forwarded to it. Leaving goes through a confirmation dialog whose result sends a close
 * signal to the other side before finishing. Purchase flow: onIabSetupSuccess loads the FOOD
 * items, hands them to the table and queries their inventory; each completed purchase re-queries
 * the inventory so the table sees the new ownership.
 */
package com.torlazo.qualitytime.call.eat;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.torlazo.qualitytime.R;
import com.torlazo.qualitytime.call.CallActivity;
import com.torlazo.qualitytime.call.VideoFragment;
import com.torlazo.qualitytime.utils.iab.Inventory;
import com.torlazo.qualitytime.utils.iab.Purchase;
import com.torlazo.qualitytime.utils.parse.ParseManager;
import com.torlazo.qualitytime.utils.parse.objects.ParsePurchaseItem;
import com.torlazo.qualitytime.utils.pubnub.PubnubManager;
import com.torlazo.qualitytime.utils.views.DialogActivity;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;

import java.util.List;

import org.json.JSONObject;

/**
 * The Class EatTogetherActivity.
 *
 */
public class EatTogetherActivity extends CallActivity implements
	Table.Callbacks {
	
	/** The v table. */
	private Table vTable;
    
    /** The v back button. */
    private Button vBackButton;
    
    /** The m capture. */
    private ImageView mCapture;
	
	/* Life Cycle Methods */
    
    /* (non-Javadoc)
     * @see com.torlazo.qualitytime.BaseActivity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // vTable is only assigned in setupViews, so that must have run before this point or init()
        // fails on a null table.
        vTable.init();
        vTable.setCallback(this);
    }
    
    /* (non-Javadoc)
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The table is released after the superclass teardown and is not used again after this.
        vTable.release();
    }
    
    /* (non-Javadoc)
     * @see com.torlazo.qualitytime.BaseActivity#getLayoutResourceId()
     */
    @Override
    public int getLayoutResourceId() {
        return R.layout.activity_eat_together;
    }

    /* (non-Javadoc)
     * @see com.torlazo.qualitytime.BaseActivity#setupViews(android.os.Bundle)
     */
    @Override
    public void setupViews(Bundle savedInstanceState) {
    	vBackButton = (Button) findViewById(R.id.button1);
    	vTable = (Table) findViewById(R.id.fragment2);
    	mCapture = (ImageView) findViewById(R.id.capture);
    	// The video overlay is added only during a call; otherwise the video_fragment container
    	// stays as the layout defines it.
    	if (isOnCall()) {    		
    		FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            VideoFragment fragment = new VideoFragment();
            fragment.setResId(R.layout.fragment_video_table);
            ft.replace(R.id.video_fragment, fragment);
            ft.commit();
    	}
    }

    /* (non-Javadoc)
     * @see com.torlazo.qualitytime.BaseActivity#setupListeners(android.os.Bundle)
     */
    @Override
    public void setupListeners(Bundle savedInstanceState) {
    	vBackButton.setOnClickListener(new View.OnClickListener() {
			
			/* (non-Javadoc)
			 * @see android.view.View.OnClickListener#onClick(android.view.View)
			 */
			@Override
			public void onClick(View v) {
				// The dialog is started for a result with request code 14, and onActivityResult
				// acts only on that code.
				Intent newIntent = new Intent(EatTogetherActivity.this, DialogActivity.class);
                newIntent.putExtra("INTENT_KEY_ALERT_TITLE", "Are you sure you want to exit?");
                newIntent.putExtra("INTENT_KEY_ALERT_POSITIVE", "Yes");
                newIntent.putExtra("INTENT_KEY_ALERT_NEGATIVE", "No");
                startActivityForResult(newIntent, 14);
			}
		});
    }
	
    /* (non-Javadoc)
     * @see com.torlazo.qualitytime.BaseActivity#onActivityResult(int, int, android.content.Intent)
     */
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode) {
        	case 14:
                // Only a confirmed exit closes the table. The close signal is sent before finish()
                // so the remote side also closes its table. A cancelled dialog leaves everything
                // unchanged.
                if(resultCode == RESULT_OK) {
                    PubnubManager.getInstance().sendCallSignal("com.torlazo.qualitytime.CALL_CLOSE_TABLE", null);
                    finish();
                }
                break;
        }
    }

	/* (non-Javadoc)
	 * @see com.torlazo.qualitytime.BaseActivity#onPause()
	 */
	@Override
	protected void onPause() {
		super.onPause();
		// Pausing the table here and resuming it in onResume keeps the table's game paused
		// whenever the activity is not in the foreground.
		vTable.pauseGame();
	}
	
	/* (non-Javadoc)
	 * @see com.torlazo.qualitytime.BaseActivity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
		vTable.resumeGame();
	}

    /* Table Callbacks Methods */
    
    /* (non-Javadoc)
     * @see com.torlazo.qualitytime.call.eat.Table.Callbacks#onCloseTable()
     */
    @Override
    public void onCloseTable() {
        // Unlike the back-button path, this finishes without sending a close signal.
        finish();
    }
    
    /* (non-Javadoc)
     * @see com.torlazo.qualitytime.call.eat.Table.Callbacks#onChangeTableState(org.json.JSONObject)
     */
    @Override
    public void onChangeTableState(final JSONObject state)  {
        // Guards against a state update arriving while vTable has not been assigned.
        if(vTable != null) {
        	vTable.setState(state);
        }
    }
    
    
    /* (non-Javadoc)
     * @see com.torlazo.qualitytime.call.eat.Table.Callbacks#hasIab()
     */
    @Override
    public boolean hasIab() {
        // Always reports that in-app billing is available, so the table goes on to set it up.
        return true;
    }
    

    /* (non-Javadoc)
     * @see com.torlazo.qualitytime.call.eat.Table.Callbacks#onIabSetupSuccess()
     */
    @Override
    public void onIabSetupSuccess() {
        ParseQuery<ParsePurchaseItem> query = ParseManager.createPurchaseItemQuery("FOOD");
        query.findInBackground(new FindCallback<ParsePurchaseItem>() {

            /* (non-Javadoc)
             * @see com.parse.FindCallback#done(java.util.List, com.parse.ParseException)
             */
            @Override
            public void done(List<ParsePurchaseItem> foods, ParseException e) {
                // The food list is given to the table first, and its SKUs are then used for the
                // inventory query whose result arrives in onIabQueryInventorySuccess.
                vTable.setPurchaseFoods(foods);
                queryInventory(ParsePurchaseItem.createSkuList(foods));
            }
        });
    }

    /* (non-Javadoc)
     * @see com.torlazo.qualitytime.call.eat.Table.Callbacks#onIabQueryInventorySuccess(com.torlazo.qualitytime.utils.iab.Inventory)
     */
    @Override
    public void onIabQueryInventorySuccess(Inventory inventory) {
        vTable.setInventory(inventory);
    }

    /* (non-Javadoc)
     * @see com.torlazo.qualitytime.call.eat.Table.Callbacks#onIabPurchaseSuccess(com.torlazo.qualitytime.utils.iab.Purchase)
     */
    @Override
    public void onIabPurchaseSuccess(Purchase purchase) {
        // Re-queries with the table's full SKU list so the inventory passed to the table includes
        // the new purchase.
        queryInventory(vTable.getSkuList());
    }
    
    /* (non-Javadoc)
     * @see com.torlazo.qualitytime.call.eat.Table.Callbacks#onPurchase(java.lang.String)
     */
    @Override
    public void onPurchase(String iabId) {
        purchase(iabId);
    }
    
    /* (non-Javadoc)
     * @see com.torlazo.qualitytime.call.eat.Table.Callbacks#onPanelUpdate(boolean)
     */
    @Override
    public void onPanelUpdate(final boolean open) {
        // This callback may come from a thread other than the UI thread, so the view changes are
        // posted to it.
        runOnUiThread(new Runnable() {
            
            /* (non-Javadoc)
             * @see java.lang.Runnable#run()
             */
            @Override
            public void run() {
                // While the panel is open, the back and screenshot buttons are hidden; they
                // reappear when it closes.
                vBackButton.setVisibility(open? View.GONE : View.VISIBLE);
                vScreenShotButton.setVisibility(open? View.GONE : View.VISIBLE);
            }
        });
    }
    
    /* (non-Javadoc)
     * @see com.torlazo.qualitytime.call.CallActivity#captureScreen()
     */
    @Override
    protected void captureScreen() {
    	// The table's rendered bitmap is shown in the capture view only while
    	// super.captureScreen() runs. It is cleared right after, so it does not stay over the live
    	// table.
    	Bitmap bmp = vTable.capture();
    	mCapture.setImageBitmap(bmp);
    	super.captureScreen();
    	mCapture.setImageBitmap(null);
    }
}
