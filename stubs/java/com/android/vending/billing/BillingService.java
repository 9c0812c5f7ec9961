// Stand-in for the Google Play Store in-app billing service: which SKUs the account owns; a purchase is always refused (unpaid).
package com.android.vending.billing;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class BillingService {
    /** Response codes of the Play billing API (version 3). */
    public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;

    private static final Set<String> sOwned = new LinkedHashSet<String>();

    private BillingService() {
    }

    public static synchronized List<String> getOwnedSkus() {
        return new ArrayList<String>(sOwned);
    }

    /**
     * No payment can be taken here, so a SKU not yet owned stays unpaid: ITEM_UNAVAILABLE.
     */
    public static synchronized int purchase(String sku) {
        if (sOwned.contains(sku)) {
            return BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED;
        }
        return BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE;
    }

    /** For tests only: the account owns sku from now on. */
    public static synchronized void markOwned(String sku) {
        sOwned.add(sku);
    }

    /** For tests only: the account owns nothing. */
    public static synchronized void reset() {
        sOwned.clear();
    }
}
