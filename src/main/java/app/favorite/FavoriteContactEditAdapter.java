/*
 * Shows the members of a favorite group being edited, one row each with a photo, name and delete
 * icon. getView recycles rows through a holder kept in the view tag, and the holder's bind hides
 * -4 placeholder entries. A delete tap hands that row's ContactEntry to the FavoriteGroupEditor
 * through removeContact. Rows for inactive contacts are drawn dimmed.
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

public class FavoriteContactEditAdapter extends FavoriteContactBaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    private FavoriteGroupEditor presenter;

    FavoriteContactEditAdapter(Context context, LayoutInflater inflater, FavoriteGroupEditor presenter) {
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
        // Positions past the end yield null instead of throwing: with 3 items, positions 0 to 2
        // return entries and 3 returns null.
        if (getCount() - 1 >= position) {
            return items.get(position);
        } else {
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        FavoriteContactEditAdapter.EditViewHolder holder;
        // A new row is inflated only when the list has none to recycle; otherwise the holder
        // stored in its tag is reused.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.favorite_contact_list_item, null);
            holder = FavoriteContactEditAdapter.EditViewHolder.create(convertView, presenter);
            convertView.setTag(holder);
        } else {
            holder = (FavoriteContactEditAdapter.EditViewHolder) convertView.getTag();
        }

        // A null item leaves a recycled row showing whatever it was last bound to.
        if (getItem(position) != null) {
            holder.bind(context, (ContactEntry) getItem(position));
        }

        return convertView;
    }


    private static class EditViewHolder {
        LinearLayout container;
        ImageView thumbnail;
        TextView nameView;
        ImageView deleteButton;
        FavoriteGroupEditor presenter;

        /**
         * Each holder has one listener, which reads the contact from the clicked view's tag, so
         * rebinding only has to update the tag.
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
            // This tag is the contact clickListener removes, so it must match the contact shown.
            deleteButton.setTag(contact);
            nameView.setText(contact.name());
            nameView.setTag(contact);

            if (contact.isActive()) {
                // Inactive contacts drop to 30% opacity; active ones are reset to full because the
                // row may be recycled.
                container.setAlpha(1f);
            } else {
                container.setAlpha(0.3f);
            }
        }

        public static FavoriteContactEditAdapter.EditViewHolder create(View view,
                                                                       FavoriteGroupEditor presenter) {
            FavoriteContactEditAdapter.EditViewHolder holder = new FavoriteContactEditAdapter.EditViewHolder();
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
                container.setVisibility(View.VISIBLE);
                bindContact(context, contact);
            } else {
                container.setVisibility(View.GONE);
            }
        }
    }
}
