package com.torlazo.qualitytime.utils.iab;

import java.util.HashMap;
import java.util.Map;

/**
 * The purchases the user owns, by SKU, as returned by a query.
 */
public class Inventory {
    Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

    Inventory() {
    }

    /** Returns null when the SKU is not owned. */
    public Purchase getPurchase(String sku) { return mPurchaseMap.get(sku); }

    void addPurchase(Purchase p) { mPurchaseMap.put(p.getSku(), p); }
}
