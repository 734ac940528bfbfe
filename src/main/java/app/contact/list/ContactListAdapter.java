/*
 * Feeds a list view with ListItem rows supplied by FriendFragmentPresenter. The constructor
 * registers a listener, so each new item list replaces the adapter's list and each selection
 * change triggers a redraw. getView reuses a row view only when its tag holds the holder kind that
 * matches the item's viewType; otherwise it inflates the matching layout and stores a fresh holder
 * as the tag. The contact holder picks its binding from the contact's getType() and from the
 * current mode. The mode also decides whether a checkbox shows and whether a row click opens the
 * contact or toggles its selection in the presenter.
 */
package app.contact.list;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.skt.prod.together.R;
import com.skt.prod.together.activity.view.ContactThumbnailView;
import com.skt.prod.together.contact.provider.data.BaseContactItem;
import com.skt.prod.together.contact.provider.data.ContactEntry;
import com.skt.prod.together.contact.provider.data.HistoryData;
import com.skt.prod.together.utils.AndroidUtils;
import com.skt.prod.together.utils.OnClickNoDuplicateListener;

import app.contact.chosung.ui.ContactListAdapterUtils;
import app.contact.chosung.model.ChosungMatch;

import java.util.ArrayList;

public class ContactListAdapter extends BaseAdapter {
    /**
     * The presenter is both the source of item lists and the holder of selection state; in
     * selectable modes, row clicks write back to it through setChecked.
     */
    private final FriendFragmentPresenter selector;
    private final Context context;
    /**
     * Null until the presenter first delivers items, so getCount reports zero rows; getItem
     * assumes the list has been set and the position is below getCount.
     */
    private ArrayList<ListItem> items;
    /**
     * Read at bind time and again at click time, so a change through setMode affects handlers
     * already attached to rows.
     */
    private FriendFragmentPresenter.Mode mode;
    /**
     * Called only in FRIEND and HISTORY modes, and without a null check, so it must be set before
     * rows can be clicked in those modes.
     */
    private OnContactClickListener itemClickListener;

    public ContactListAdapter(Context context, FriendFragmentPresenter selector, FriendFragmentPresenter.Mode mode) {
        this.context = context;
        this.mode = mode;
        this.selector = selector;

        selector.addListener(new FriendFragmentPresenter.ItemsListener() {
            @Override
            public void onItemsChanged(ArrayList<ListItem> items) {
                // The delivered list is stored by reference, not copied into the adapter.
                updateItems(items);
            }

            @Override
            public void onSelectionChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onSelectionAdded() {

            }
        });
    }

    /**
     * Returns true only for a non-null view created for the same kind of row: viewType 0 needs a
     * TitleViewHolder tag, and any other value needs a ContactViewHolder tag. BaseAdapter's
     * default single view type lets the list hand back a recycled view of the other kind, and this
     * check stops it being cast to the wrong holder.
     */
    private boolean matchesViewType(View view, int viewType) {
        if (view == null) {
            return false;
        }
        if (viewType == 0) {
            return view.getTag() instanceof TitleViewHolder;
        } else {
            return view.getTag() instanceof ContactViewHolder;
        }
    }

    private void updateItems(ArrayList<ListItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public ListItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getCount() {
        if (items == null) {
            return 0;
        }
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ListItem item = getItem(position);

        ViewHolder holder;

        // A missing or mismatched convertView is replaced by a newly inflated layout, and the
        // holder is kept in the tag so later recycling can find it.
        if (!matchesViewType(convertView, item.viewType)) {
            if (item.viewType == 0) {
                convertView = LayoutInflater.from(context).inflate(R.layout.friend_fragment_list_title_item, parent, false);
                holder = new TitleViewHolder(convertView);
            } else {
                convertView = LayoutInflater.from(context).inflate(R.layout.friend_fragment_list_item, parent, false);
                holder = new ContactViewHolder(convertView);
            }
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // bind runs on both fresh and recycled views, so every bind step must reset any state a
        // previous row may have left behind.
        holder.bind(item);

        return convertView;
    }

    void setItemClickListener(OnContactClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    /**
     * Redraws at once because the checkbox visibility and click behaviour of every row depend on
     * the mode.
     */
    void setMode(FriendFragmentPresenter.Mode mode) {
        this.mode = mode;
        notifyDataSetChanged();
    }

    static class TitleViewHolder implements ViewHolder {
        TextView titleView;

        TitleViewHolder(View view) {
            titleView = view.findViewById(R.id.textViewTitle);
        }

        @Override
        public void bind(ListItem listItem) {
            titleView.setText(listItem.title);
        }
    }

    /**
     * Not static, so it reads the adapter's mode, selector, context and itemClickListener
     * directly.
     */
    class ContactViewHolder implements ViewHolder {
        View rootLayout;
        View coverView;
        TextView nameView;
        TextView phoneView;
        TextView countView;
        TextView inviteView;
        CheckBox checkBox;
        ContactThumbnailView thumbnailView;
        ImageView callStateView;

        ContactViewHolder(View view) {
            rootLayout = view.findViewById(R.id.layoutRoot);
            coverView = view.findViewById(R.id.viewCover);
            nameView = view.findViewById(R.id.contact_display_name);
            phoneView = view.findViewById(R.id.contact_display_phone_number);
            countView = view.findViewById(R.id.contact_display_name_count);
            inviteView = view.findViewById(R.id.textViewInvite);
            checkBox = view.findViewById(R.id.checkBox);
            thumbnailView = view.findViewById(R.id.contactThumbnailView);
            callStateView = view.findViewById(R.id.call_state);
        }

        /**
         * No click handler when the row is already selected in any mode, or when it is disabled in
         * INVITE mode. Otherwise FRIEND and HISTORY open the contact. Every other mode flips the
         * checkbox first and then passes its new state to the presenter, so the toggle and the
         * reported state always agree.
         */
        private void bindClickListener(ListItem item) {
            if ((mode == FriendFragmentPresenter.Mode.INVITE && item.disabled) || item.selected) {
                rootLayout.setOnClickListener(null);
            } else {
                rootLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mode == FriendFragmentPresenter.Mode.FRIEND || mode == FriendFragmentPresenter.Mode.HISTORY) {
                            itemClickListener.onItemClick(item.contact);
                        } else {
                            checkBox.setChecked(!checkBox.isChecked());
                            selector.setChecked(item.contact, checkBox.isChecked());
                        }
                    }
                });
            }
        }

        @SuppressLint("SetTextI18n")
        private void bindCount(BaseContactItem contact) {
            int count = contact.count();
            if (count == 1) {
                countView.setVisibility(View.GONE);
            } else {
                countView.setVisibility(View.VISIBLE);
                countView.setText("(" + count + ")");
            }
        }

        /**
         * matchStart and matchEnd are inclusive indices, so the span end is matchEnd + 1. For
         * example, a five-character name with a match of 1 and 2 colors the characters at index 1
         * and 2. If either index is -1, or matchEnd is not inside the name, the name is shown
         * without a highlight.
         */
        private void bindName(BaseContactItem item) {
            ChosungMatch owner = item.getOwner();
            if (owner.matchStart != -1 && owner.matchEnd != -1) {
                SpannableStringBuilder spannableString = new SpannableStringBuilder();
                spannableString.append(item.name());
                if (owner.matchEnd < spannableString.length()) {
                    spannableString.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.common_color_phone_number_highlight)), owner.matchStart, owner.matchEnd + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                nameView.setText(spannableString);
            } else {
                nameView.setText(item.name());
            }
        }

        /**
         * Name and phone are filled by the shared utility, and the count is always hidden. An
         * "UNKNOWN" uniqueKey shows the invite label, which shares the invitation message to the
         * contact's first number, so such entries need at least one number.
         */
        private void bindGroupItem(ContactEntry contact) {
            ContactListAdapterUtils.bindContactView(contact, nameView, phoneView);
            countView.setVisibility(View.GONE);
            if ("UNKNOWN".equals(contact.uniqueKey)) {
                inviteView.setVisibility(View.VISIBLE);
                inviteView.setOnClickListener(new OnClickNoDuplicateListener() {
                    @Override
                    public void onSingleClick(View view) {
                        String number = contact.numbers.get(0);
                        if (context != null) {
                            String msg = context.getResources().getString(R.string.group_contact_invite_msg);
                            AndroidUtils.shareText(context, number, msg);
                        }
                    }
                });
            }
        }

        /**
         * Used for types 19 and 7, which show no phone line.
         */
        private void bindContactItem(BaseContactItem contact) {
            bindName(contact);
            bindCount(contact);
            phoneView.setVisibility(View.GONE);
        }

        @SuppressLint("SetTextI18n")
        private void bindCalendarItem(HistoryData item) {
            bindName(item);
            bindCount(item);
            phoneView.setVisibility(View.VISIBLE);
            String formatDate = AndroidUtils.formatDateWithDay(item.startTime);
            String formatTime = AndroidUtils.formatTime(item.startTime);
            phoneView.setText(formatDate + context.getString(R.string.day_of_week) + " " + formatTime);

            AndroidUtils.setCallHistoryIcon(item.callCount,callStateView);
        }

        @Override
        public void bind(ListItem listItem) {
            // Any getType() other than 19, 7 or 1 is cast to ContactEntry, so such items must be
            // that class.
            BaseContactItem item = listItem.contact;
            thumbnailView.setContactData(item);

            // The invite label and call icon are reset before branching because only some branches
            // turn them back on for a recycled view.
            inviteView.setVisibility(View.GONE);
            callStateView.setVisibility((item.getType() == 1) ? View.VISIBLE : View.GONE);

            if (item.getType() == 19 || item.getType() == 7) {
                bindContactItem(item);
            } else {
                if (item.getType() == 1) {
                    // 통화기록
                    bindCalendarItem((HistoryData) item);
                } else {
                    // 그밖에
                    bindGroupItem((ContactEntry) item);
                }
            }

            // Checkbox modes: it is enabled only for rows neither disabled nor already selected,
            // and checked if the row is preselected or the presenter reports it selected.
            if (mode == FriendFragmentPresenter.Mode.INVITE || mode == FriendFragmentPresenter.Mode.HISTORY_DELETE || mode == FriendFragmentPresenter.Mode.ADD_SUB_HOST) {
                checkBox.setVisibility(View.VISIBLE);
                checkBox.setEnabled(!listItem.disabled && !listItem.selected);
                checkBox.setChecked(listItem.selected || selector.isSelected(item));
            } else {
                checkBox.setVisibility(View.GONE);
            }

            bindClickListener(listItem);

            // Applied last so the cover reflects the disabled and selected flags of this row.
            ListItem.applyBackground(context, rootLayout, coverView, listItem);
        }
    }

    /**
     * Common binding entry that lets getView treat title and contact holders alike.
     */
    interface ViewHolder {
        void bind(ListItem listItem);
    }

    interface OnContactClickListener {
        void onItemClick(BaseContactItem contact);
    }
}
