/*
 * A ListView adapter whose rows come only from its Filter: performFiltering runs queryUsers on a
 * worker thread and publishResults swaps the list in on the UI thread, so mUsers is only written
 * there. Until the first search is published the list is null and no rows show. Rows reuse a
 * ViewHolder kept in the view's tag and show only the user's name.
 */
package com.torlazo.qualitytime.contacts;

import android.content.Context;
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
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;

/**
 * Backs the add-contact search. Filtering asks the backend for users whose name contains the
 * text, leaving out the user and everyone already in a pending or accepted request with them.
 * Every finished search notifies observers, even when it finds nobody.
 */
public class AddContactsAdapter extends BaseAdapter implements Filterable {

    private LayoutInflater mInflater;
    /**
     * Read once at construction; while it is null every search returns an empty list.
     */
    private ParseUser mUser;
    /**
     * Replaced whole by each published search, never edited in place.
     */
    private List<ParseUser> mUsers;
    private Filter mFilter;

    public AddContactsAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
        mUser = ParseUser.getCurrentUser();
    }

    @Override
    public int getCount() {
        return mUsers != null ? mUsers.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Positions at or past the end give null rather than throwing, and getView then shows an
        // empty name.
        return (mUsers != null && position < mUsers.size()) ? mUsers.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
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

        ParseUser user = (ParseUser) getItem(position);
        // Removes any drawables around the name, including ones the row layout may define.
        holder.name.setCompoundDrawables(null, null, null, null);
        holder.name.setText(user != null ? ParseManager.getUserName(user) : "");
        return convertView;
    }

    @Override
    public Filter getFilter() {
        if (mFilter == null) {
            mFilter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults fr = new FilterResults();
                    // queryUsers blocks on the network here; an empty result still reaches
                    // publishResults and clears the rows.
                    fr.values = queryUsers(constraint);
                    return fr;
                }

                @Override
                @SuppressWarnings("unchecked")
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // Runs on the UI thread; values always comes from queryUsers, so the cast
                    // holds.
                    mUsers = (List<ParseUser>) results.values;
                    notifyDataSetChanged();
                }
            };
        }
        return mFilter;
    }

    /**
     * Runs on the filter's worker thread. Empty text or a failed query gives an empty list.
     */
    private List<ParseUser> queryUsers(CharSequence constraint) {
        // Trimming makes text of only spaces count as empty, so it gives no rows and makes no
        // network call.
        String search = constraint != null ? constraint.toString().trim() : "";
        if (search.length() == 0 || mUser == null) {
            return new ArrayList<ParseUser>();
        }

        ParseQuery<ParseContactRequest> requests = ParseManager.createBaseContactsQuery(mUser,
                ParseQuery.CachePolicy.NETWORK_ONLY, "PENDING", "ACCEPTED");
        ParseQuery<ParseUser> query = ParseManager.createUserSearchQueryFilter(mUser, search, requests);
        // Drops the user themself too, should the text match their own name.
        query.whereNotEqualTo("objectId", mUser.getObjectId());

        try {
            return query.find();
        } catch (ParseException e) {
            Utilities.logD("user search failed: " + e.getMessage());
            return new ArrayList<ParseUser>();
        }
    }

    class ViewHolder {
        TextView name;
    }
}
