/*
 * Shows the members of a favorite group being created, one row each with a photo, name and delete
 * icon. getView recycles rows through a holder kept in the view tag, and bind hides -4 placeholder
 * entries. A delete tap passes the row's ContactEntry to removeContact on the FavoriteGroupEditor.
 * Unlike the edit adapter, this one never dims rows for inactive contacts.
 */
package app.favorite;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.skt.prod.together.R;
import com.skt.prod.together.contact.provider.data.ContactEntry;
import com.skt.prod.together.utils.ProfileImages;
import app.contact.sync.FavoriteGroupEditor;

public class FavoriteContactListAdapter extends FavoriteContactBaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    private FavoriteGroupEditor presenter;

    FavoriteContactListAdapter(Context context, LayoutInflater inflater,
                               FavoriteGroupEditor presenter) {
        super();
        this.context = context;
        this.inflater = inflater;
        this.presenter = presenter;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // Out-of-range positions yield null: with 2 items, position 2 returns null and getView
        // leaves that row unbound.
        if (getCount() - 1 >= position) {
            return items.get(position);
        } else {
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        // All rows share id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        // A row is inflated only when none can be recycled; a recycled row brings its holder in
        // the tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.favorite_contact_list_item, null);
            holder = ViewHolder.create(convertView, presenter);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        if (getItem(position) != null) {
            holder.bind(context, (ContactEntry) getItem(position));
        }

        return convertView;
    }


    private static class ViewHolder {
        LinearLayout container;
        ImageView thumbnail;
        TextView nameView;
        ImageView deleteButton;
        FavoriteGroupEditor presenter;

        /**
         * Reads the contact from the tapped view's tag, so one listener serves every contact this
         * holder is bound to.
         */
        View.OnClickListener clickListener = new View.OnClickListener() {

            public void onClick(View view) {

                ContactEntry contact = (ContactEntry) view.getTag();

                presenter.removeContact(contact);
            }
        };

        private void bindContact(Context context, ContactEntry contact) {
            ProfileImages.setContactImage(thumbnail, contact);
            deleteButton.setVisibility(View.VISIBLE);
            deleteButton.setOnClickListener(clickListener);
            // This tag decides which contact a delete tap removes.
            deleteButton.setTag(contact);
            nameView.setText(contact.name());
            nameView.setTag(contact);
        }

        public static ViewHolder create(View view, FavoriteGroupEditor presenter) {
            ViewHolder holder = new ViewHolder();
            holder.presenter = presenter;
            holder.container = view.findViewById(R.id.favoire_contact);
            holder.thumbnail = view.findViewById(R.id.contact_thumb_nails1);
            holder.nameView = view.findViewById(R.id.contact_name);
            holder.deleteButton = view.findViewById(R.id.delete_contact);
            return holder;
        }

        public void bind(Context context, ContactEntry contact) {
            // entries with id -4 are placeholders and stay hidden
            if (contact.contactId != -4) {
                // Visibility is set on both branches because a recycled row may have been hidden
                // for a placeholder.
                container.setVisibility(View.VISIBLE);
                bindContact(context, contact);
            } else {
                container.setVisibility(View.GONE);
            }
        }
    }
}
