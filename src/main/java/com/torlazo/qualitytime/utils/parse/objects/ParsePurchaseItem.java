/*
 * Gives read-only access to a purchase item's fields and provides two helpers. One builds the
 * local key used to track an item's download, and the other builds the list of billing ids passed
 * to the store.
 */
package com.torlazo.qualitytime.utils.parse.objects;

import com.parse.ParseClassName;
import com.parse.ParseObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A class that represents a single purchase item.
 */
@ParseClassName("PurchaseItem")
public class ParsePurchaseItem extends ParseObject {

    public String getTitle() { return this.getString("title"); }

    public String getIabId() { return this.getString("iab_id"); }

    public String getUrl() { return this.getString("url"); }

    public String getIconUrl() { return this.getString("icon_url"); }

    public String getExtras() {
        return this.getString("extras");
    }

    public boolean getIsFree() {
        return this.getBoolean("is_free");
    }

    public String getDownloadIdKey() {
        return getDownloadIdKey(this.getObjectId());
    }

    public static String getDownloadIdKey(String objectId) {
        // For example, objectId "abc" gives "Download-abc"; the instance method uses its own
        // objectId the same way.
        return "Download-" + objectId;
    }

    /**
     * A null list yields an empty list; otherwise ids are added in item order, with duplicates and
     * null iab_id values kept.
     */
    public static List<String> createSkuList(List<ParsePurchaseItem> items) {
        List<String> sku = new ArrayList<String>();
        if (items != null) {
            for (ParsePurchaseItem item : items) {
                sku.add(item.getIabId());
            }
        }

        return sku;
    }
}
