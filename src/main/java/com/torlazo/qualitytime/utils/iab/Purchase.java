package com.torlazo.qualitytime.utils.iab;

/**
 * Represents an in-app billing purchase: the SKU owned and the developer payload the store
 * returned with it.
 */
public class Purchase {
    String mSku;
    String mDeveloperPayload;

    public Purchase(String sku, String developerPayload) {
        mSku = sku;
        mDeveloperPayload = developerPayload;
    }

    public String getSku() { return mSku; }

    public String getDeveloperPayload() { return mDeveloperPayload; }

    @Override
    public String toString() { return "PurchaseInfo: sku " + mSku + ", payload " + mDeveloperPayload; }
}
