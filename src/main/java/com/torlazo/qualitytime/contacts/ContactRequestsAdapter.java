/*
 * Supplies one row per pending contact request to a ListView, showing the other user's name with
 * an online indicator. The owning activity sets the list with setContactReqs and then calls
 * notifyDataSetChanged. A null list shows as zero rows, and recycled rows reuse their TextView
 * through a ViewHolder.
 */
package com.torlazo.qualitytime.contacts;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torlazo.qualitytime.R;
import com.torlazo.qualitytime.utils.parse.ParseManager;
import com.torlazo.qualitytime.utils.parse.objects.ParseContactRequest;
import com.parse.ParseUser;

import java.util.List;

public class ContactRequestsAdapter extends BaseAdapter {

    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * Null until setContactReqs is first called; the list is referenced directly, not copied.
     */
    private List<ParseContactRequest> mContactReqs;
    
    public ContactRequestsAdapter(Context context) {
        super();

        mContext = context;
        mInflater = LayoutInflater.from(context);
    }

    public void setContactReqs(List<ParseContactRequest> contactReqs) {
        mContactReqs = contactReqs;
    }
    
    @Override
    public int getCount() {
        // A null list counts as empty, so the ListView shows no rows before the first load.
        return (mContactReqs != null) ? mContactReqs.size() : 0;
    }
    
    @Override
    public Object getItem(int position) {
        // Returns null for a null list or a position past the end, instead of throwing.
        return (mContactReqs != null && position < mContactReqs.size()) ?
                mContactReqs.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so callers locate a request by position.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        // Inflates and caches the name view only for new rows; recycled rows take theirs from the
        // tag.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.cell_contact_requests, null);

            viewHolder = new ViewHolder();
            viewHolder.name = (TextView) convertView.findViewById(R.id.textUserName);
            convertView.setTag(viewHolder);
        }
        else
            viewHolder = (ViewHolder) convertView.getTag();


        ParseContactRequest contactRequest = (ParseContactRequest) getItem(position);
        ParseUser user = contactRequest.getOther(ParseUser.getCurrentUser());

        // Clears any indicator left on a recycled row before deciding whether this row gets one.
        viewHolder.name.setCompoundDrawables(null, null, null, null);
        if (user != null) {
            viewHolder.name.setText(ParseManager.getUserName(user));

            // The indicator goes at the end of the text, sized to its own intrinsic bounds.
            Drawable onlineIndicator = mContext.getResources().getDrawable(R.drawable.online_indicator);
            viewHolder.name.setCompoundDrawablesWithIntrinsicBounds(null, null, onlineIndicator, null);
        }
        return convertView;
    }

    class ViewHolder {
        TextView name;
    }
}
