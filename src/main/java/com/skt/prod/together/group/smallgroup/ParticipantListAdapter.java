/*
 * Builds the rows of a contact list used while forming small groups, and binds each row to a
 * recycled view. Every call to getCount and getItem, and so every getView, rebuilds the whole row
 * list from the presenter and the SmallGroupDataManager singleton. Each redraw therefore reflects
 * current state, but the work is repeated per row. Outside ADD mode with a real group index, the
 * rows are that subgroup's members. Otherwise contacts are split into a connected section and a
 * not-connected section, each under a header row. In any mode but NONE, contact rows show a
 * checkbox that adds the contact to, or removes it from, the presenter's selection.
 */
package com.skt.prod.together.group.smallgroup;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.skt.prod.together.R;
import com.skt.prod.together.application.TRTCGroupApplication;
import com.skt.prod.together.contact.provider.data.ContactEntry;
import com.skt.prod.together.group.GroupSessionHandler;
import com.skt.prod.together.group.smallgroup.SmallGroupDataManager.SubGroup;
import com.skt.prod.together.group.smallgroup.SmallGroupDetailFragment.Mode;
import com.skt.prod.together.utils.ProfileImages;
import com.skt.trtc.TrtcLog;
import com.skt.trtc.session.GroupSession;
import com.skt.trtc.session.Participant;
import com.skt.trtc.utils.CommonUtils;

import app.contact.chosung.ui.ContactListAdapterUtils;

import java.util.ArrayList;
import java.util.List;

public class ParticipantListAdapter extends BaseAdapter {

    /**
     * -1 selects the sectioned list of all members. Any other value is looked up as a subgroup
     * through the presenter.
     */
    private final int groupIndex;
    private final LayoutInflater inflater;

    /**
     * Starts as NONE, which hides checkboxes. Only setMode changes it.
     */
    private Mode mode = Mode.NONE;
    /**
     * Supplies subgroups, filtered contacts and the selected set, and receives checkbox toggles
     * from bind.
     */
    private final SmallGroupStartPresenter selection;

    public ParticipantListAdapter(int groupIndex, LayoutInflater inflater, SmallGroupStartPresenter selection) {
        this.groupIndex = groupIndex;
        this.inflater = inflater;
        this.selection = selection;
    }

    /**
     * Passes the check that the mode really changes to an assertion. It then notifies the list,
     * because buildItems and bind both read mode.
     */
    void setMode(Mode mode) {
        TrtcLog.debug("ParticipantListAdapter", "mode: "+ mode);
        CommonUtils.assertCondition(this.mode != mode);
        this.mode = mode;
        notifyDataSetChanged();
    }

    // type: 0 group member, 1 section header, 2 first, 3 middle, 4 last, 5 single entry of a section
    class ListItem {
        int type = 0;
        String header = null;
        String count = null;
        /**
         * Null only for header rows (type 1). bind reads it for every other type.
         */
        ContactEntry contact;
        /**
         * Set only by buildSections, for contacts absent from the data manager's unassigned list.
         * Subgroup member rows (type 0) keep false.
         */
        boolean disabled = false;

        ListItem(int type, String header, String count, ContactEntry contact) {
            this.type = type;
            this.header = header;
            this.count = count;
            this.contact = contact;
        }
    }

    /**
     * Returns null when the subgroup at groupIndex is not found. getCount turns that into zero
     * rows.
     */
    private List<ListItem> buildItems() {
        List<ListItem> items;
        // Both conditions must hold for the single-subgroup view. ADD mode, or groupIndex -1,
        // falls through to the sectioned list.
        if (mode != Mode.ADD && groupIndex != -1) {
            ArrayList<ListItem> edges = new ArrayList<>();
            SubGroup findGroup = selection.findGroup(groupIndex);
            if (findGroup == null) return null;
            for (ContactEntry memberKey: findGroup.members) {
                edges.add(new ListItem(0, null, null, memberKey));
            }
            return edges;
        } else {
            // An empty filter result falls back to all members. So a filter that matches nothing
            // shows the full list rather than an empty one.
            if (mode == Mode.ADD && selection.getFilteredContacts().size() > 0) {
                items = buildSections(selection.getFilteredContacts());
            } else {
                items = buildSections(SmallGroupDataManager.getInstance().getAllMembers());
            }
            return items;
        }
    }

    /**
     * Returns an empty list when there is no active session. Each contact goes to the first
     * section only when the session finds it and its state is CONNECTED. Contacts unknown to the
     * session land in the second section. A section's position type picks its background. One
     * contact gives type 5. Two give 2,4. Four give 2,3,3,4.
     */
    private ArrayList<ListItem> buildSections(ArrayList<ContactEntry> contacts) {
        ArrayList<ListItem> sections = new ArrayList<>();
        GroupSession session = GroupSessionHandler.getInstance().getActiveSession();
        if (session == null) return sections;
        ArrayList<ContactEntry> unassignedMembers = SmallGroupDataManager.getInstance().getUnassignedMembers();
        ArrayList<ContactEntry> activeParticipants = new ArrayList<>();
        ArrayList<ContactEntry> beforeParticipants = new ArrayList<>();
        for (ContactEntry contact: contacts) {
            Participant ap = session.findParticipant(contact.uniqueKey);
            if (ap != null && ap.getState().equals(Participant.ParticipantState.CONNECTED)) {
                activeParticipants.add(contact);
            } else {
                beforeParticipants.add(contact);
            }
        }
        if (activeParticipants.size() > 0) {
            // The count text wraps the section size in parentheses, for example "(3)" for three
            // connected contacts.
            sections.add(new ListItem(1, TRTCGroupApplication.getInstance2().getString(R.string.grouping_in_conference), "(" + activeParticipants.size() + ")", null));
            if (activeParticipants.size() == 1) {
                ListItem listItem = new ListItem(5, null, null, activeParticipants.get(0));
                listItem.disabled = !unassignedMembers.contains(listItem.contact);
                sections.add(listItem);
            } else if (activeParticipants.size() == 2) {
                ListItem listItem = new ListItem(2, null, null, activeParticipants.get(0));
                listItem.disabled = !unassignedMembers.contains(listItem.contact);
                sections.add(listItem);
                listItem = new ListItem(4, null, null, activeParticipants.get(1));
                listItem.disabled = !unassignedMembers.contains(listItem.contact);
                sections.add(listItem);
            } else {
                ListItem listItem = new ListItem(2, null, null, activeParticipants.get(0));
                listItem.disabled = !unassignedMembers.contains(listItem.contact);
                sections.add(listItem);
                // Runs from index 1 to size-2. With three contacts only index 1 becomes a middle
                // row, and index 2 becomes the last.
                for (int index = 1; index < activeParticipants.size() - 1; index++) {
                    listItem = new ListItem(3, null, null, activeParticipants.get(index));
                    listItem.disabled = !unassignedMembers.contains(listItem.contact);
                    sections.add(listItem);
                }
                listItem = new ListItem(4, null, null, activeParticipants.get(activeParticipants.size() - 1));
                listItem.disabled = !unassignedMembers.contains(listItem.contact);
                sections.add(listItem);
            }
        }
        // Same layout as the connected section, for contacts not connected or not found in the
        // session.
        if (beforeParticipants.size() > 0) {
            sections.add(new ListItem(1, TRTCGroupApplication.getInstance2().getString(R.string.grouping_before_conference), "(" + beforeParticipants.size() + ")", null));
            if (beforeParticipants.size() == 1) {
                ListItem listItem = new ListItem(5, null, null, beforeParticipants.get(0));
                listItem.disabled = !unassignedMembers.contains(listItem.contact);
                sections.add(listItem);
            } else if (beforeParticipants.size() == 2) {
                ListItem listItem = new ListItem(2, null, null, beforeParticipants.get(0));
                listItem.disabled = !unassignedMembers.contains(listItem.contact);
                sections.add(listItem);
                listItem = new ListItem(4, null, null, beforeParticipants.get(1));
                listItem.disabled = !unassignedMembers.contains(listItem.contact);
                sections.add(listItem);
            } else {
                ListItem listItem = new ListItem(2, null, null, beforeParticipants.get(0));
                listItem.disabled = !unassignedMembers.contains(listItem.contact);
                sections.add(listItem);
                for (int index = 1; index < beforeParticipants.size() - 1; index++) {
                    listItem = new ListItem(3, null, null, beforeParticipants.get(index));
                    listItem.disabled = !unassignedMembers.contains(listItem.contact);
                    sections.add(listItem);
                }
                listItem = new ListItem(4, null, null, beforeParticipants.get(beforeParticipants.size() - 1));
                listItem.disabled = !unassignedMembers.contains(listItem.contact);
                sections.add(listItem);
            }
        }
        return sections;
    }

    @Override
    public ListItem getItem(int position) {
        // Rebuilds the list on each call. The position must be below the count computed from the
        // same state.
        return buildItems().get(position);
    }

    @Override
    public int getCount() {
        List<ListItem> items = buildItems();
        // A null list means the subgroup was not found, so the list shows no rows.
        return items == null ? 0 : items.size();
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so ids move when rows are inserted or removed.
        return position;
    }

    /**
     * Holds the child views of one inflated row. getView stores it as the row's tag so recycled
     * rows skip the view lookups.
     */
    private class ViewHolder {
        private LinearLayout headerLayout;
        private TextView headerText;
        private TextView headerCount;
        private LinearLayout contentLayout;
        private LinearLayout contentInner;
        private LinearLayout contentPadding;
        private LinearLayout contactLayout;
        private CheckBox checkBox;
        private ImageView thumbNail;
        private TextView displayName;
        private TextView nameCount;
        private TextView phoneNumber;
        private LinearLayout divider;

        /**
         * Fills and returns a new holder rather than this one. getView keeps only the returned
         * instance.
         */
        public ViewHolder findViews(View view) {
            ViewHolder holder = new ViewHolder();
            holder.headerLayout = (LinearLayout) view.findViewById(R.id.layout_header);
            holder.headerText = (TextView) view.findViewById(R.id.layout_header_text);
            holder.headerCount = (TextView) view.findViewById(R.id.layout_header_text_cnt);
            holder.contentLayout = (LinearLayout) view.findViewById(R.id.layout_content);
            holder.contentInner = (LinearLayout) view.findViewById(R.id.layout_content_inner);
            holder.contentPadding = (LinearLayout) view.findViewById(R.id.layout_content_padding);
            holder.contactLayout = (LinearLayout) view.findViewById(R.id.layout_contact);
            holder.checkBox = (CheckBox) view.findViewById(R.id.contact_checkbox);
            holder.thumbNail = (ImageView) view.findViewById(R.id.contact_thumb_nail);
            holder.displayName = (TextView) view.findViewById(R.id.contact_display_name);
            holder.phoneNumber = (TextView) view.findViewById(R.id.contact_display_phone_number);
            holder.nameCount = (TextView) view.findViewById(R.id.contact_display_name_count);
            holder.divider = (LinearLayout) view.findViewById(R.id.layout_content_divide);
            return holder;
        }

        /**
         * Every optional part is hidden first, so a recycled row keeps nothing from the item it
         * showed before. The type then turns parts back on. Types 0, 2 and 3 show a divider below.
         * Types 4 and 5 end a section and show none. Type 0 uses the selector background without
         * padding.
         */
        public void bind(ListItem item) {
            boolean isSelected = false;

            headerLayout.setVisibility(View.GONE);
            contentLayout.setVisibility(View.GONE);
            contentPadding.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);

            if (item.type == 1) {
                headerLayout.setVisibility(View.VISIBLE);
                headerText.setText(item.header);
                headerCount.setText(item.count);
            } else {
                contentLayout.setVisibility(View.VISIBLE);
                if (item.type == 0) {
                    divider.setVisibility(View.VISIBLE);
                    contentLayout.setBackground(ContextCompat.getDrawable(contentLayout.getContext(),R.drawable.contact_list_contact_selector));
                } else if (item.type == 3) {
                    divider.setVisibility(View.VISIBLE);
                    contentPadding.setVisibility(View.VISIBLE);
                    contentLayout.setBackground(ContextCompat.getDrawable(contentLayout.getContext(), R.drawable.img_groupcall_module_list_middle));
                } else if (item.type == 2) {
                    divider.setVisibility(View.VISIBLE);
                    contentPadding.setVisibility(View.VISIBLE);
                    contentLayout.setBackground(ContextCompat.getDrawable(contentLayout.getContext(), R.drawable.img_groupcall_module_list_top));
                } else if (item.type == 4) {
                    contentPadding.setVisibility(View.VISIBLE);
                    contentLayout.setBackground(ContextCompat.getDrawable(contentLayout.getContext(), R.drawable.img_groupcall_module_list_bottom));
                } else if (item.type == 5) {
                    contentPadding.setVisibility(View.VISIBLE);
                    contentLayout.setBackground(ContextCompat.getDrawable(contentLayout.getContext(), R.drawable.img_groupcall_module_list_single));
                }

                // Disabled contacts are dimmed to 0.2 alpha, and both the checkbox and the row tap
                // area are disabled. Enabled rows restore full alpha, because the view may be
                // recycled from a disabled row.
                if (item.disabled == false) {
                    contentInner.setAlpha(1);
                    checkBox.setEnabled(true);
                    contactLayout.setEnabled(true);
                } else {
                    contentInner.setAlpha((float) 0.2);
                    checkBox.setEnabled(false);
                    contactLayout.setEnabled(false);
                }

                ProfileImages.setContactImage(thumbNail, item.contact);
                ContactListAdapterUtils.bindContactView(item.contact, displayName, phoneNumber);

                nameCount.setVisibility(View.GONE);
                // The item is stored as the checkbox tag so the click listener reads the row's
                // current item, even after recycling. Selection is found by comparing uniqueKey
                // with each selected contact.
                if (mode != Mode.NONE) {
                    checkBox.setTag(item);
                    checkBox.setVisibility(View.VISIBLE);
                    List<ContactEntry> contacts = selection.getSelectedContacts();
                    String userId = item.contact.uniqueKey;
                    for (ContactEntry selected : contacts) {
                        if (selected.uniqueKey.equals(userId)) {
                            isSelected = true;
                            break;
                        }
                    }
                    checkBox.setChecked(isSelected);
                    // Runs after the checkbox has toggled, so isChecked is the new state. Checked
                    // adds the contact to the presenter's selection; unchecked removes it.
                    checkBox.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            CheckBox checkBox = (CheckBox) v;
                            ListItem listItem = (ListItem) v.getTag();
                            if (checkBox.isChecked()) {
                                selection.addSelected(listItem.contact);
                            } else {
                                selection.removeSelected(listItem.contact);
                            }
                        }
                    });
                    contactLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Tapping anywhere on the contact area clicks the holder's checkbox.
                            // This toggles it and fires the listener above.
                            checkBox.performClick();
                        }
                    });
                } else {
                    // The row listener is cleared so a view recycled from a selectable mode no
                    // longer toggles a hidden checkbox.
                    checkBox.setVisibility(View.GONE);
                    contactLayout.setOnClickListener(null);
                }
            }
        }
    }

    @Override
    public View getView(int position, View contentView, ViewGroup parent) {
        ViewHolder holder;
        // A new view is inflated only when there is none to recycle. Its holder is created once
        // and kept as the tag.
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.small_group_detail_fragment_item, null);
            holder = new ViewHolder().findViews(contentView);
            contentView.setTag(holder);
        } else {
            holder = (ViewHolder) contentView.getTag();
        }
        ListItem item = getItem(position);
        holder.bind(item);
        return contentView;
    }
}
