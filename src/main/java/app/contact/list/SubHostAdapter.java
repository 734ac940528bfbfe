/*
 * Lists sub-host contacts for a ListView. setContacts turns each uid into a ContactEntry through
 * ContactDbManager and refreshes the list. getView binds each row through a recycled ViewHolder,
 * whose release button opens the revoke dialog for that row's contact.
 */
package app.contact.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.skt.prod.together.R;
import com.skt.prod.together.activity.view.ContactThumbnailView;
import com.skt.prod.together.contact.provider.ContactDbManager;
import com.skt.prod.together.contact.provider.data.ContactEntry;
import com.skt.prod.together.utils.OnClickNoDuplicateListener;
import com.skt.prod.together.utils.SubHostHelper;
import app.contact.chosung.ui.ContactListAdapterUtils;

import java.util.ArrayList;
import java.util.List;

public class SubHostAdapter extends BaseAdapter {

    /**
     * Holds one entry per uid in the order given, so duplicate uids give duplicate rows.
     */
    private final List<ContactEntry> items = new ArrayList<>();
    private final Context context;

    public SubHostAdapter(Context context) {
        this.context = context;
    }

    @Override
    public ContactEntry getItem(int position) {
        return items.get(position);
    }

    /**
     * Replaces the whole list, and a null list leaves it empty. Every call notifies the ListView,
     * even when nothing changed.
     */
    public void setContacts(List<String> contacts) {
        items.clear();

        if (contacts != null) {
            for (String uid : contacts) {
                items.add(ContactDbManager.getInstance().resolveContactByUid(uid));
            }
        }

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        // Positions serve as ids, so an id is not stable across setContacts calls.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final ContactEntry contact = getItem(position);

        View view;
        ViewHolder holderz;

        // A new row is inflated only when no recycled view is offered. The holder is kept in the
        // view tag so later rebinds skip the view lookups.
        if (convertView == null) {
            view = LayoutInflater.from(context).inflate(R.layout.sub_host_management_fragment_list_item, parent, false);
            holderz = new ViewHolder(view);
            view.setTag(holderz);
        } else {
            view = convertView;
            holderz = (ViewHolder) convertView.getTag();
        }

        holderz.bind(contact);

        return view;
    }

    private class ViewHolder {
        private TextView nameView;
        private TextView phoneView;
        private TextView releaseView;
        private ContactThumbnailView thumbnailView;

        ViewHolder(View v) {
            nameView = v.findViewById(R.id.contact_display_name);
            phoneView = v.findViewById(R.id.contact_display_phone_number);
            thumbnailView = v.findViewById(R.id.contactThumbnailView);
            releaseView = v.findViewById(R.id.textViewRelease);
        }

        public void bind(final ContactEntry contact) {
            thumbnailView.setContactData(contact);

            // invoked on a null ContactListAdapterUtils reference
            ContactListAdapterUtils.bindContactView(contact, nameView, phoneView);

            // The click listener is set again on each bind, so a recycled row revokes the contact
            // it now shows rather than the one it was built for.
            releaseView.setOnClickListener(new OnClickNoDuplicateListener() {
                @Override
                public void onSingleClick(View v) {
                    SubHostHelper.showRevokeSubHostDialog(context, contact);
                }
            });
        }
    }
}
