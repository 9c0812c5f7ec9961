/*
 * Backs a contact list with the contact requests whose other party's name matches the typed text,
 * showing each row as that name plus an online icon. setContacts stores the full list and empties
 * the shown list, so rows appear only after the filter runs. performFiltering builds the matches
 * through queryList, and publishResults swaps them in and calls notifyDataSetChanged. That
 * override refreshes curDate from the current user's last update, and getView compares each
 * contact's last update against it to decide whether to draw the icon.
 */
package com.torlazo.qualitytime.contacts;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.torlazo.qualitytime.R;
import com.torlazo.qualitytime.utils.Utilities;
import com.torlazo.qualitytime.utils.parse.ParseManager;
import com.torlazo.qualitytime.utils.parse.objects.ParseContactRequest;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ContactsAdapter extends BaseAdapter implements Filterable {
    
    private Context mContext;
    private LayoutInflater mInflater;
    private ParseUser mUser;
    /**
     * Rows actually shown; replaced only by filter results.
     */
    private List<ParseContactRequest> mFiltered;
    /**
     * Full list the filter searches; setContacts must run before any non-empty filter text is
     * applied.
     */
    private List<ParseContactRequest> mTotal;
    private Filter mFilter;
    /**
     * Reference time for the online icon, taken from the current user's own last update.
     */
    private Date curDate;
    
    public ContactsAdapter(Context context) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mUser = ParseUser.getCurrentUser();
    }

    public void setContacts(List<ParseContactRequest> contacts) {
        mTotal = contacts;
        mFiltered = new ArrayList<ParseContactRequest>();
    }
    
    @Override
    public int getCount() {
        return mFiltered != null ? mFiltered.size() : 0;
    }

    @Override
    public ParseContactRequest getItem(int position) {
        return (mFiltered != null && position < mFiltered.size()) ? mFiltered.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_item_contact_new, null);
            holder = new ViewHolder();
            holder.name = (TextView) convertView.findViewById(R.id.name);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        
        ParseContactRequest r = getItem(position);
        ParseUser user = r.getOther(ParseUser.getCurrentUser());
        // A recycled row may still carry the online icon of the contact it showed before, so it is
        // cleared first.
        holder.name.setCompoundDrawables(null, null, null, null);
        
        if (user != null) {
	        holder.name.setText(ParseManager.getUserName(user));
	        
	        // The first draw can come before any notifyDataSetChanged has set the reference time.
	        if (curDate == null) {
	            curDate = mUser.getUpdatedAt();   
	        }
	        Date lastUpdate = user.getUpdatedAt();
	        // Example: curDate 12:00:00 and contact updated 11:59:30 gives diff 30000, so the icon
	        // shows; updated 11:58:00 gives 120000, so it does not.
	        long diff = curDate.getTime() - lastUpdate.getTime();
	        
	        // Online: updated within a minute either side of the current user's last update.
	        if (Math.abs(diff) <= 60000) {
	            Drawable d = mContext.getResources().getDrawable(R.drawable.ic_online);
	            holder.name.setCompoundDrawablesWithIntrinsicBounds(null, null, d, null);
	        }
        }
        return convertView;
        
    }
    
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        curDate = mUser.getUpdatedAt();
    }

    @Override
    public Filter getFilter() {
        if (mFilter == null) {
            mFilter = new Filter() {
                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // queryList always returns a list, so the size call below has a value to read.
                    mFiltered = (List<ParseContactRequest>)results.values;
                    Utilities.logD("publish results: " + mFiltered.size());
                    notifyDataSetChanged();
                }
                
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults fr = new FilterResults();
                    fr.values = queryList(constraint);
                    return fr;
                }
            };
        }
        return mFilter;
    }

    private List<ParseContactRequest> queryList(CharSequence constraint) {
        List<ParseContactRequest> filtered = null;
        // Empty text gives an empty list, so clearing the search shows no rows rather than every
        // contact.
        if (constraint.equals("")) {
            filtered = new ArrayList<ParseContactRequest>();
        } else {
            Utilities.logD("PRINTING MDATA SIZE: " + mTotal.size());
            filtered = new ArrayList<ParseContactRequest>();
            for (ParseContactRequest r : mTotal) {
	            ParseUser user = r.getOther(ParseUser.getCurrentUser());
	            String name = ParseManager.getUserName(user);
	            // Case-insensitive substring match: "an" matches both "Anna" and "Dylan".
	            if (name.toLowerCase().contains(constraint.toString().toLowerCase())) {
	                filtered.add(r);
	            }
            }
        }
        return filtered;
    }
    
    /**
     * Caches the name view on the row so recycled rows skip findViewById.
     */
    class ViewHolder {
        TextView name;
    }

}
