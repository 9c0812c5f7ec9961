/*
 * A base adapter for in-app purchase items that pairs the item list with an Inventory to tell
 * which items are owned. getCount caps the list at getMaxItemsPerPage. isBought counts free items,
 * and items whose purchase passes developer-payload verification, as owned. getView inflates the
 * subclass layout, loads the icon through the shared ImageLoader, hides the pin of owned items and
 * then calls extraViewSetup.
 */
package com.torlazo.qualitytime.utils.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torlazo.qualitytime.utils.Utilities;
import com.torlazo.qualitytime.utils.iab.Inventory;
import com.torlazo.qualitytime.utils.iab.Purchase;
import com.torlazo.qualitytime.utils.parse.objects.ParsePurchaseItem;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.qualitytimelab.dinnertime.simplified.R;

import java.util.List;

public abstract class IabAdapter extends BaseAdapter {

    public class ViewHolder {
        public TextView title;
        public ImageView icon;
        public ImageView pin;
    }

    protected Context mContext;
    protected LayoutInflater mInflater;

    protected List<ParsePurchaseItem> mItems;
    protected Inventory mInventory;

    protected ImageLoader mImageLoader;

    public IabAdapter(Context context) {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        mImageLoader = ImageLoader.getInstance();
    }

    @Override
    public int getCount() {
        // With a page size of 6 and 10 items, 6 are shown. A null list counts as 0.
        return mItems != null ? Math.min(getMaxItemsPerPage(), mItems.size()) : 0;
    }

    @Override
    public Object getItem(int position) {
        // A position past the end, or a null list, gives null instead of throwing.
        return (mItems != null && position < mItems.size()) ? mItems.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    public abstract int getMaxItemsPerPage();

    public void setItems(List<ParsePurchaseItem> items) {
        mItems = items;
    }

    public List<String> getSkuList() {
        return ParsePurchaseItem.createSkuList(mItems);
    }

    public void setInventory(Inventory inventory) {
        mInventory = inventory;
    }

    public Purchase getPurchase(ParsePurchaseItem item) {
        // Looks the purchase up by the item's IAB id, and gives null until an inventory has been
        // set.
        return mInventory != null ? mInventory.getPurchase(item.getIabId()) : null;
    }

    public boolean isBought(int position) {
        ParsePurchaseItem item = (ParsePurchaseItem) getItem(position);
        if (item != null) {
            // A free item counts as bought without any purchase check.
            if (item.getIsFree()) {
                return true;
            }

            Purchase purchase = getPurchase(item);
            if (purchase != null && Utilities.verifyDeveloperPayload(purchase)) {
                return true;
            }
        }
        return false;
    }

    public abstract int getAdapterLayout();

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            // Inflated without a parent, so layout params on the layout's root view are not
            // applied.
            convertView = mInflater.inflate(getAdapterLayout(), null);
            viewHolder = new ViewHolder();
            viewHolder.icon = (ImageView) convertView.findViewById(R.id.w_iab_icon);
            viewHolder.pin = (ImageView) convertView.findViewById(R.id.w_iab_pin);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        ParsePurchaseItem item = (ParsePurchaseItem) getItem(position);
        if (item != null) {
            mImageLoader.displayImage(item.getIconUrl(), viewHolder.icon);
            // Only hides the pin. A reused convertView keeps whatever pin visibility it had
            // before, unless extraViewSetup changes it.
            if (isBought(position)) {
                viewHolder.pin.setVisibility(View.GONE);
            }
        }

        // Runs even when item is null, so overrides must accept a null item.
        extraViewSetup(viewHolder, item);
        return convertView;
    }

    public void extraViewSetup(ViewHolder viewHolder, ParsePurchaseItem item) {

    }
}
