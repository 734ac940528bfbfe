/*
 * Shows the chosen contacts as a horizontal row, each with its name and a remove button, using a
 * private copy of the list that setList replaces. A click on a remove button passes that item's
 * contact to the registered listener, and the row itself does not change until setList is called
 * again. The layout manager ignores index errors thrown during layout passes.
 */
package com.skt.prod.together.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.skt.prod.together.R;
import com.skt.prod.together.contact.provider.data.ContactEntry;
import com.skt.prod.together.utils.AndroidUtils;

import java.util.ArrayList;
import java.util.List;

public class SelectedContactRecyclerView extends RecyclerView {

    private ContactAdapter adapter;
    /**
     * Owned by this view: callers' lists are copied in, so later changes to them are not seen
     * until the next setList.
     */
    private final ArrayList<ContactEntry> selectedContacts = new ArrayList<>();
    private ContactRemoveListener removeListener;

    public SelectedContactRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupRecyclerView();
    }

    private void setupRecyclerView() {
        LinearLayoutManager layoutManager = new CustomLinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false);
        setLayoutManager(layoutManager);

        adapter = new ContactAdapter();
        setAdapter(adapter);
    }

    public void setList(List<ContactEntry> list) {
        this.selectedContacts.clear();
        // Throws on a null list.
        this.selectedContacts.addAll(list);
        adapter.notifyDataSetChanged();
    }

    public void setSelectedContactRecyclerViewListener(ContactRemoveListener listener) {
        this.removeListener = listener;
    }

    private class ContactAdapter extends RecyclerView.Adapter<ContactAdapter.ContactViewHolder> {
        @Override
        public int getItemCount() {
            return selectedContacts.size();
        }

        @Override
        public void onBindViewHolder(ContactViewHolder holder, int position) {
            // Guards against binding a position past the end of the current copy.
            if (selectedContacts.size() <= position) {
                return;
            }

            // Holders are recycled, so every bind sets the margin: 16 dp for the first item and
            // the inflated default for the rest, or a reused first-item holder would keep the
            // wider margin at another position.
            if (position == 0) {
                RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) holder.rootLayout.getLayoutParams();
                layoutParams.leftMargin = AndroidUtils.dpToPx(16f);
            } else {
                ((RecyclerView.LayoutParams) holder.rootLayout.getLayoutParams()).leftMargin = holder.defaultLeftMargin;
            }
            ContactEntry contactEntry = selectedContacts.get(position);
            holder.displayNameText.setText(contactEntry.name());
            // The tag carries the contact to the click handler, since each holder has one listener
            // and holders move between positions.
            holder.removeButton.setTag(contactEntry);
        }

        @Override
        public ContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View itemView = inflater.inflate(R.layout.selected_group_n_contact_recycleview_item, parent, false);
            return new ContactViewHolder(itemView);
        }

        public class ContactViewHolder extends RecyclerView.ViewHolder {
            private final TextView displayNameText;
            private final ImageView removeButton;
            private final LinearLayout rootLayout;
            private final int defaultLeftMargin;

            private ContactViewHolder(View itemView) {
                super(itemView);
                rootLayout = itemView.findViewById(R.id.layoutRoot);
                // Read once at creation, before any bind changes it, so later items can be given
                // it back.
                defaultLeftMargin = ((RecyclerView.LayoutParams) rootLayout.getLayoutParams()).leftMargin;
                displayNameText = itemView.findViewById(R.id.display_name);
                removeButton = itemView.findViewById(R.id.btn_remove);
                removeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ContactEntry contactEntry = (ContactEntry) v.getTag();
                        // The listener must be set before a remove click, and this call does not
                        // take the contact out of the list.
                        removeListener.onRemove(contactEntry);
                    }
                });
            }
        }
    }

    public interface ContactRemoveListener {
        void onRemove(ContactEntry contactEntry);
    }
}
