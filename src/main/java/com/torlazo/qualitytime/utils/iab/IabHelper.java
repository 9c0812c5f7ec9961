package com.torlazo.qualitytime.utils.iab;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.vending.billing.BillingService;

import java.util.List;

/**
 * Talks to the Play billing service: setup, inventory queries and purchases. The calls return at
 * once and each result reaches its listener later, posted to the main thread.
 * startSetup must finish before the other calls are made.
 */
public class IabHelper {
    // Billing response codes
    public static final int BILLING_RESPONSE_RESULT_OK = 0;

    private static final String[] RESPONSE_DESC = { "OK", "User Canceled", "Service Unavailable",
            "Billing Unavailable", "Item unavailable", "Developer Error", "Error",
            "Item Already Owned", "Item not owned" };

    boolean mDebugLog = false;
    String mDebugTag = "IabHelper";
    boolean mSetupDone = false;
    Handler mMainHandler = new Handler(Looper.getMainLooper());

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public IabHelper(Context ctx, String base64PublicKey) {
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        if (mSetupDone) throw new IllegalStateException("IAB helper is already set up.");
        logDebug("Starting in-app billing setup.");
        mSetupDone = true;
        final IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.");
        post(new Runnable() {
            public void run() {
                if (listener != null) listener.onIabSetupFinished(result);
            }
        });
    }

    /**
     * Lists every SKU the account owns. The store holds no item details here, so querySkuDetails
     * and moreSkus ask for nothing more.
     */
    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
            final QueryInventoryFinishedListener listener) {
        checkSetupDone("queryInventory");
        final Inventory inv = new Inventory();
        for (String sku : BillingService.getOwnedSkus()) {
            // The store returns an empty payload for a purchase made without one.
            inv.addPurchase(new Purchase(sku, ""));
        }
        logDebug("Owned items: " + inv.mPurchaseMap.keySet());
        final IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
        post(new Runnable() {
            public void run() {
                listener.onQueryInventoryFinished(result, inv);
            }
        });
    }

    /**
     * The billing service answers the purchase itself, without an activity of its own, so
     * requestCode is never answered through handleActivityResult.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
            final OnIabPurchaseFinishedListener listener, String extraData) {
        checkSetupDone("launchPurchaseFlow");
        logDebug("Constructing buy intent for " + sku);
        int response = BillingService.purchase(sku);
        final IabResult result;
        final Purchase purchase;
        if (response == BILLING_RESPONSE_RESULT_OK) {
            result = new IabResult(response, "Success");
            purchase = new Purchase(sku, extraData == null ? "" : extraData);
        } else {
            logDebug("Purchase of " + sku + " refused: " + getResponseDesc(response));
            result = new IabResult(response, "Unable to buy item " + sku + ", it stays unpaid");
            purchase = null;
        }
        post(new Runnable() {
            public void run() {
                if (listener != null) listener.onIabPurchaseFinished(result, purchase);
            }
        });
    }

    /**
     * No purchase flow here waits on an activity result, so none is handled and false is returned.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        logDebug("Activity result " + requestCode + " is not a billing result.");
        return false;
    }

    /**
     * Describes a billing response code, e.g. 7 gives "7:Item Already Owned".
     */
    public static String getResponseDesc(int code) {
        if (code < 0 || code >= RESPONSE_DESC.length) {
            return String.valueOf(code) + ":Unknown";
        }
        return String.valueOf(code) + ":" + RESPONSE_DESC[code];
    }

    void checkSetupDone(String operation) {
        if (!mSetupDone) {
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
        }
    }

    void post(Runnable r) {
        mMainHandler.post(r);
    }

    void logDebug(String msg) {
        if (mDebugLog) Log.d(mDebugTag, msg);
    }
}
