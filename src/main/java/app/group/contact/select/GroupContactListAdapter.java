/*
 * Renders contact rows and section-title rows from one item layout for a ListView. The adapter
 * keeps no selection state of its own: each bind asks the presenter whether the item is selectable
 * and selected, and checkbox clicks call the presenter's select or deselect. The item list is
 * replaced on the main thread and then redrawn.
 */
package app.group.contact.select;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.contact.sync.ContactSelectPresenter;
import app.contact.chosung.model.ChosungMatch;
import app.contact.chosung.ui.ContactListAdapterUtils;
import com.skt.prod.together.R;
import com.skt.prod.together.contact.provider.data.BaseContactItem;
import com.skt.prod.together.contact.provider.data.ContactEntry;
import com.skt.prod.together.contact.provider.data.PlaceholderData;
import com.skt.prod.together.utils.ProfileImages;
import com.skt.trtc.TrtcLog;
import com.skt.trtc.utils.ThreadUtils2;

import java.util.ArrayList;
import java.util.List;

public class GroupContactListAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    private ContactSelectPresenter presenter;
    /**
     * The adapter's own copy of the rows; setItems replaces its contents instead of keeping the
     * caller's list.
     */
    private List<BaseContactItem> items = new ArrayList<BaseContactItem>();

    public GroupContactListAdapter(Context context, LayoutInflater inflater, ContactSelectPresenter presenter) {
        super();
        this.context = context;
        this.inflater = inflater;
        this.presenter = presenter;
    }

    /**
     * Clearing, copying and notifying run inside a runnable on the main thread, so the copy of
     * newItems is made when that runnable runs.
     */
    public void setItems(final List<BaseContactItem> newItems) {
        ThreadUtils2.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                items.clear();
                items.addAll(newItems);
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // A position past the end returns null. For example, with 5 items position 5 fails 4 >= 5.
        // A negative position passes the check and goes to items.get.
        if (getCount() - 1 >= position)
            return items.get(position);

        return null;
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so rows cannot be told apart by id.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder viewHolder;
        // Recycled rows keep their ViewHolder in the view tag, so the child views are looked up
        // only once per inflated row.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.favorite_create_list_item, null);
            viewHolder = ViewHolder.create(convertView, presenter);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        BaseContactItem contactItem = (BaseContactItem) getItem(position);
        if (contactItem != null) {
            // The presenter's isSelectable result is passed as isSelectable, and bindContact uses
            // it as the checkbox's checked state.
            viewHolder.bind(context, (BaseContactItem) getItem(position), presenter.isSelectable(contactItem), presenter.isSelected(contactItem));
        }

        return convertView;
    }

    private static class ViewHolder {

        private ContactSelectPresenter presenter;
        private LinearLayout layoutTitle;
        private TextView titleText;
        private LinearLayout layoutContact;
        private CheckBox checkBox;
        private ImageView thumbnail;
        private TextView displayName;
        private TextView displayNameCount;
        private TextView phoneNumber;

        private void bindTitle(Context context, PlaceholderData contactItem) {
            // The placeholder's value holds the contact count. For example, 12 gives the title
            // string followed by " (12)".
            final int contactCount = (int) contactItem.getValue();
            titleText.setText(context.getResources().getString(R.string.zalvitia_friend) + " (" + contactCount + ")");
        }


        /**
         * Shared by every contact row; it reads the item from the checkbox tag. isChecked already
         * holds the toggled state when the click arrives, so checking selects and unchecking
         * deselects.
         */
        View.OnClickListener checkListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final CheckBox checkBox = (CheckBox)v;
                final BaseContactItem baseContactItem = (BaseContactItem) v.getTag();

                if (checkBox.isChecked()) {
                    presenter.select(baseContactItem);
                } else {
                    presenter.deselect(baseContactItem);
                }
            }
        };

        private void bindContact(Context context, BaseContactItem baseContactItem, boolean isSelectable, final boolean isSelected) {
            final ContactEntry contactEntry = (ContactEntry) baseContactItem;

            ProfileImages.setContactImage(thumbnail, contactEntry);

            ChosungMatch matchPosition = contactEntry.getOwner();

            // Search highlighting applies only to entries whose own selected flag is false.
            // matchEnd is inclusive, so the span ends at matchEnd + 1. For example, start 0 and
            // end 1 colour the first two characters. An end at or past the name length is logged,
            // and the name is shown without the span.
            if (!contactEntry.isSelected()) {
                if (matchPosition.matchStart != -1 && matchPosition.matchEnd != -1) {
                    // highlight the matched part of the display name
                    SpannableStringBuilder spannable = new SpannableStringBuilder();
                    spannable.append(contactEntry.displayName());
                    if(matchPosition.matchEnd < spannable.length()) {
                        spannable.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.common_color_phone_number_highlight)), matchPosition.matchStart, matchPosition.matchEnd + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } else {
                        TrtcLog.debug("GroupContactNContactListAdapter", "bindContactView mDisplayName highlight error. mEndMatchPos : " + matchPosition.matchEnd + ", length : " + spannable.length());
                    }
                    displayName.setText(spannable);
                } else {
                    displayName.setText(contactEntry.displayName());
                }
                ContactListAdapterUtils.bindMatchedNumber(phoneNumber, contactEntry);
            } else {
                displayName.setText(contactEntry.displayName());
                ContactListAdapterUtils.bindNumber(phoneNumber, contactEntry);
            }

            displayNameCount.setVisibility(View.GONE);

            // Rows already selected or inactive are locked: the checkbox is disabled, its tag and
            // listeners are cleared, and the row is dimmed to 0.3 alpha. Both branches take the
            // checked state from isSelectable.
            if (isSelected || !contactEntry.isActive()) {
                layoutContact.setEnabled(false);
                checkBox.setChecked(isSelectable);
                checkBox.setEnabled(false);
                checkBox.setTag(null);
                checkBox.setOnClickListener(null);
                layoutContact.setOnClickListener(null);
                layoutContact.setAlpha(0.3f);
            } else {
                layoutContact.setEnabled(true);
                checkBox.setEnabled(true);
                checkBox.setChecked(isSelectable);
                checkBox.setTag(baseContactItem);

                checkBox.setOnClickListener(checkListener);
                // A tap anywhere on the row goes through performClick, which toggles the checkbox
                // and fires checkListener as a direct tap would.
                layoutContact.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        checkBox.performClick();
                    }
                });
                layoutContact.setAlpha(1.0f);
            }
        }

        /**
         * Looks up the title and contact child views once for a freshly inflated row.
         */
        public static ViewHolder create(View rootView, ContactSelectPresenter presenter) {
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.presenter = presenter;

            viewHolder.layoutTitle = (LinearLayout)rootView.findViewById(R.id.layout_title);
            viewHolder.titleText = (TextView)rootView.findViewById(R.id.contact_list_title);
            viewHolder.layoutContact = (LinearLayout)rootView.findViewById(R.id.layout_contact);
            viewHolder.checkBox = (CheckBox) rootView.findViewById(R.id.contact_checkbox);
            viewHolder.thumbnail = (ImageView) rootView.findViewById(R.id.contact_thumb_nail);
            viewHolder.displayName = (TextView) rootView.findViewById(R.id.contact_display_name);
            viewHolder.phoneNumber = (TextView) rootView.findViewById(R.id.contact_display_phone_number);
            viewHolder.displayNameCount = (TextView) rootView.findViewById(R.id.contact_display_name_count);

            return viewHolder;
        }

        public void bind(Context context, BaseContactItem baseContactItem, boolean isSelectable, boolean isSelected) {
            // Tagging happens before the type check, but bindContact clears the tag again for
            // locked rows.
            checkBox.setTag(baseContactItem);

            // type 4: contact row, type 10: section title
            if(baseContactItem.getType() == 4) {
                layoutTitle.setVisibility(View.GONE);
                layoutContact.setVisibility(View.VISIBLE);

                bindContact(context, baseContactItem, isSelectable, isSelected);
            } else if(baseContactItem.getType() == 10) {
                layoutTitle.setVisibility(View.VISIBLE);
                layoutContact.setVisibility(View.GONE);

                bindTitle(context, (PlaceholderData) baseContactItem);
            }
        }
    }
}
