/*
 * Turns one call-history record into a flat list of rows for a ListView. setRecord rebuilds the
 * rows on the main thread: a summary row, a title, the history row, a participant-count title,
 * then one row per contact, and notifies the list. Every position reuses one inflated layout, and
 * ViewHolder.bind shows just one of its four sections (main, title, description, contact) by the
 * row's type code and fills it. The summary and contact sections attach click handlers that open
 * dialogs to start a group session, save the participants as a favorite group, or send a friend
 * request.
 */
package app.historydetail;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.skt.prod.together.R;
import com.skt.prod.together.activity.view.AlertDialogHelper;
import com.skt.prod.together.activity.view.ContactThumbnailView;
import com.skt.prod.together.activity.view.ListDialog;
import com.skt.prod.together.contact.provider.ContactDbManager;
import com.skt.prod.together.contact.provider.SeoroContactDB;
import com.skt.prod.together.contact.provider.data.BaseContactItem;
import com.skt.prod.together.contact.provider.data.ContactEntry;
import com.skt.prod.together.contact.provider.data.FavoriteData;
import com.skt.prod.together.contact.provider.data.HistoryData;
import com.skt.prod.together.group.GroupSessionActivity;
import com.skt.prod.together.utils.AndroidUtils;
import com.skt.prod.together.utils.OnClickNoDuplicateListener;
import com.skt.trtc.session.GroupSession;
import com.skt.trtc.utils.CommonUtils;
import com.skt.trtc.utils.ThreadUtils2;
import app.contact.chosung.ui.ContactListAdapterUtils;

import java.util.ArrayList;
import java.util.List;

public class HistoryDetailAdapter extends BaseAdapter {
    /**
     * Base of the row model. Each subclass constructor sets type to a code from 1 to 4, which
     * getItemViewType and ViewHolder.bind read to choose the section to show. A plain ListRow
     * keeps 0, which bind does not handle.
     */
    static class ListRow {
        int type = 0;

        public int getType() {
            return type;
        }
    }

    /**
     * Type 1: the header with the group thumbnail and the start-meeting and favorite buttons for
     * the record.
     */
    static class SummaryRow extends ListRow {
        HistoryData record;

        SummaryRow(HistoryData record) {
            this.type = 1;
            this.record = record;
        }
    }

    /**
     * Type 2: a section heading showing only its text.
     */
    static class TitleRow extends ListRow {
        String text;

        TitleRow(String text) {
            this.type = 2;
            this.text = text;
        }
    }

    /**
     * Type 3: the date, time and duration line of the record.
     */
    static class HistoryRow extends ListRow {
        HistoryData record;

        HistoryRow(HistoryData record) {
            this.type = 3;
            this.record = record;
        }
    }

    /**
     * Type 4: one participant of the record.
     */
    static class ContactRow extends ListRow {
        ContactEntry contact;

        ContactRow(ContactEntry contact) {
            this.type = 4;
            this.contact = contact;
        }
    }

    /**
     * Rows in display order. In this code only setRecord's runnable changes them, clearing and
     * refilling them before notifyDataSetChanged.
     */
    private final List<ListRow> rows = new ArrayList<>();
    private final Context context;
    private final LayoutInflater inflater;

    HistoryDetailAdapter(Context context, LayoutInflater inflater) {
        this.context = context;
        this.inflater = inflater;
    }

    /**
     * The rebuild runs inside ThreadUtils2.runOnMainThread, so the clear, the refill and the
     * notification happen together in one runnable. A record with three contacts gives 7 rows:
     * summary, title, history, count title, then three contact rows. record.contacts must be
     * non-null, because both the count title and the loop read it.
     */
    public void setRecord(HistoryData record) {
        ThreadUtils2.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Clearing first makes a repeated call replace the previous record's rows instead
                // of appending to them.
                rows.clear();

                rows.add(new SummaryRow(record));
                rows.add(new TitleRow(context.getString(R.string.history_detail_title_record)));
                rows.add(new HistoryRow(record));
                // The count formatted into this title equals the number of contact rows added just
                // below.
                rows.add(new TitleRow(context.getString(R.string.participant_with_count, record.contacts.size())));
                for (ContactEntry contactEntry : record.contacts) {
                    rows.add(new ContactRow(contactEntry));
                }

                notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public Object getItem(int i) {
        // Positions past the end return null; getView then skips binding and returns the view as
        // it is.
        if (getCount()-1 >= i) {
            return rows.get(i);
        }
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Returns the row's type code from 1 to 4, or -1 for a position past the end.
        if (position < rows.size()) {
            return rows.get(position).getType();
        }
        return -1;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        // Every row inflates the same layout, so a recycled view fits any row type. The holder is
        // created once per inflated view and kept in its tag.
        if (view == null) {
            view = inflater.inflate(R.layout.history_detail_list_item, null);
            holder = ViewHolder.fromView(view);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        ListRow row = (ListRow) getItem(position);
        if (row != null) {
            holder.bind(context, row);
        }

        return view;
    }

    /**
     * Caches the child views of one inflated row and binds rows into them. It also holds the click
     * actions (favorite, meeting, contact menu), which use the context passed to bind.
     */
    static class ViewHolder {
        private LinearLayout mainLayout;
        private ContactThumbnailView groupContactView;
        private LinearLayout startConferenceLayout;
        private ImageView startMeetingButton;
        private LinearLayout makeFavoriteLayout;
        private ImageView makeFavoriteButton;

        private LinearLayout titleLayout;
        private TextView titleText;

        private LinearLayout descriptLayout;
        private ImageView callStateIcon;
        private TextView historyDate;
        private TextView historyTime;
        private TextView historyDuration;

        private LinearLayout contactLayout;
        private ContactThumbnailView contactView;
        private TextView contactName;

        private ViewHolder() {
        }

        /**
         * Active contacts get full opacity and a click that resets the entry and opens the contact
         * menu. Inactive ones are dimmed to 0.3 and their click only calls reset. Both branches
         * set a listener, so a recycled view never keeps the handler of a contact bound earlier.
         */
        private void bindContactRow(Context context, ContactRow row) {
            contactView.setContactData(row.contact);
            contactName.setText(row.contact.name());

            if (row.contact.isActive()) {
                contactLayout.setOnClickListener(new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        row.contact.reset();
                        showContactMenu(context, row.contact);
                    }
                });
                contactLayout.setAlpha(1.f);
            } else {
                contactLayout.setOnClickListener(new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        row.contact.reset();
                    }
                });
                contactLayout.setAlpha(0.3f);
            }
        }

        /**
         * The duration is lastTime minus startTime, except when sortIndex holds the end-reason
         * code for another device or for alternative service, where fixed text replaces it. For
         * example, startTime 1000 and lastTime 61000 pass 60000 to formatDuration.
         */
        private void bindHistoryRow(Context context, HistoryRow row) {
            HistoryData record = row.record;
            AndroidUtils.setCallHistoryIcon(record.callCount, callStateIcon);
            // The day-of-week suffix string from resources is appended after the formatted date.
            historyDate.setText(AndroidUtils.formatDateWithDay(record.startTime) + historyDate.getContext().getString(R.string.day_of_week));
            historyTime.setText(AndroidUtils.formatTime(record.startTime));
            if (record.sortIndex == GroupSession.CallEndReason.DISCONNECTED_BY_ANOTHER_DEVICE.getCode()
                    || record.sortIndex == GroupSession.CallEndReason.ALTERNATIVE_SERVICE.getCode()) {
                historyDuration.setText(context.getString(R.string.call_from_another_device));
            } else {
                long durationTime = record.lastTime - record.startTime;
                historyDuration.setText(AndroidUtils.formatDuration(durationTime));
            }
        }

        /**
         * Both buttons require the record to have a joined contact, and the favorite button also
         * requires AndroidUtils.isPhone(). A disabled button is dimmed to 0.6 and its listener
         * cleared, so a recycled view cannot run an earlier record's action.
         */
        private void bindSummaryRow(Context context, SummaryRow row) {
            groupContactView.setContactData(row.record);

            boolean meetingEnabled = row.record.hasJoinedContact();
            boolean favoriteVisible = (row.record.hasJoinedContact() && AndroidUtils.isPhone());

            if (meetingEnabled) {
                startConferenceLayout.setAlpha(1.f);
                startMeetingButton.setEnabled(true);
                startMeetingButton.setOnClickListener(new OnClickNoDuplicateListener() {
                    @Override
                    public void onSingleClick(View view) {
                        confirmStartMeeting(context, row.record);
                    }
                });
            } else {
                startConferenceLayout.setAlpha(0.6f);
                startMeetingButton.setEnabled(false);
                startMeetingButton.setOnClickListener(null);
            }

            if (favoriteVisible) {
                makeFavoriteLayout.setAlpha(1.f);
                makeFavoriteButton.setEnabled(true);
                makeFavoriteButton.setOnClickListener(new OnClickNoDuplicateListener() {
                    @Override
                    public void onSingleClick(View view) {
                        addToFavorite(context, row.record);
                    }
                });
            } else {
                makeFavoriteLayout.setAlpha(0.6f);
                makeFavoriteButton.setEnabled(false);
                makeFavoriteButton.setOnClickListener(null);
            }
        }

        private void bindTitleRow(TitleRow row) {
            titleText.setText(row.text);
        }

        /**
         * Looks up the views of all four sections once. The layout must contain every section,
         * since bind toggles each of them.
         */
        public static ViewHolder fromView(View rootView) {
            ViewHolder holder = new ViewHolder();
            holder.mainLayout = rootView.findViewById(R.id.group_contact_main_layout);
            holder.groupContactView = rootView.findViewById(R.id.group_contact_view);
            holder.startConferenceLayout = rootView.findViewById(R.id.group_contact_start_conference);
            holder.startMeetingButton = rootView.findViewById(R.id.imageViewStartMeeting);
            holder.makeFavoriteLayout = rootView.findViewById(R.id.group_contact_make_favorite);
            holder.makeFavoriteButton = rootView.findViewById(R.id.imageViewMakeFavorite);

            holder.titleLayout = rootView.findViewById(R.id.layout_title);
            holder.titleText = rootView.findViewById(R.id.contact_list_title);

            holder.descriptLayout = rootView.findViewById(R.id.group_contact_descript_layout);
            holder.callStateIcon = rootView.findViewById(R.id.call_state);
            holder.historyDate = rootView.findViewById(R.id.history_date);
            holder.historyTime = rootView.findViewById(R.id.history_time);
            holder.historyDuration = rootView.findViewById(R.id.history_duration);

            holder.contactLayout = rootView.findViewById(R.id.group_contact_layout);
            holder.contactView = rootView.findViewById(R.id.contact_view);
            holder.contactName = rootView.findViewById(R.id.contact_name);
            return holder;
        }

        /**
         * Collects each participant's uniqueKey and passes the list to GroupSessionActivity. The
         * context must be an Activity, or the cast throws ClassCastException.
         */
        private void startGroupSession(Context context, List<ContactEntry> contacts) {
            final ArrayList<String> targets = new ArrayList<>();
            for (final ContactEntry contact : contacts) {
                targets.add(contact.uniqueKey);
            }
            GroupSessionActivity.startWithUsers((Activity) context, targets);
        }


        /**
         * Builds a favorite group from the record's valid numbers, and stops with a toast when
         * there are none. The new id is the current favorite count. The name is the joined
         * participant names cut to 40 characters, so a 55-character name keeps its first 40.
         */
        private void addToFavorite(Context context, HistoryData record) {
            final FavoriteData favoriteData = new FavoriteData();
            favoriteData.numbers = record.getValidNumbers();
            if (favoriteData.numbers.size() == 0) {
                AndroidUtils.showShortToastRes(context, R.string.guest_user_can_not_add_favorite);
                return;
            }

            favoriteData.favoriteId = ContactDbManager.getInstance().getFavoriteCount();
            String displayName = record.getJoinedNames();
            if (displayName.length() <= 40) {
                favoriteData.name = displayName;
            } else {
                favoriteData.name = displayName.substring(0, 40);
            }

            // same name favorite is not allowed.
            FavoriteData oldFavorite = SeoroContactDB.getInstance().getFavoriteGroupByName(favoriteData.name);
            // A match on the possibly shortened name also blocks the insert, so two records whose
            // names share their first 40 characters cannot both be saved.
            if (oldFavorite != null) {
                AndroidUtils.showShortToastRes(context, R.string.same_favorite_name_warning);
                return;
            }

            // The entry is marked NEW before insertOrUpdateFavoriteGroup stores it. The final
            // toast has a different text when some participants are invalid and were left out.
            favoriteData.status = "NEW";
            SeoroContactDB.getInstance().insertOrUpdateFavoriteGroup(favoriteData);
            AndroidUtils.showShortToastRes(context,
                    record.hasInvalidContact() ? R.string.added_favorite_toast_except_guest
                            : R.string.added_favorite_toast);
        }

        /**
         * Asks for confirmation before starting a session with the visible contacts. With none
         * visible it shows a toast and opens no dialog. When the record has invalid contacts, a
         * blank line and a note that guests are excluded are appended to the message. Cancel has
         * no listener.
         */
        private void confirmStartMeeting(Context context, HistoryData record) {
            // The list is taken once here, so confirming starts the session with the contacts as
            // they were when the dialog opened.
            final List<ContactEntry> votingParticipants = record.getVisibleContacts();
            if (votingParticipants.size() == 0) {
                AndroidUtils.showShortToastRes(context, R.string.cannot_invite_guest_user);
                return;
            }

            String message = context.getString(R.string.start_meeting_all_participants);
            if (record.hasInvalidContact()) {
                message = message + "\n" + "\n" + context.getString(R.string.guest_users_excluded);
            }

            AlertDialogHelper dialog = new AlertDialogHelper(context);
            dialog.setMessageText(message);
            dialog.addButtonWithText(context.getString(R.string.cancel), null);
            dialog.addButtonWithText(context.getString(R.string.start_meeting), new OnClickNoDuplicateListener() {
                @Override
                public void onSingleClick(View view) {
                    startGroupSession(context, votingParticipants);
                }
            });
            dialog.show();
        }

        /**
         * Opens a list dialog for one participant: a contact view as header, a start-meeting item
         * for that contact alone, and an add-friend item shown only on phones when the join status
         * is unknown. It returns without a dialog when CommonUtils.throttle(500L) returns true or
         * when the contact resolves to a blank id.
         */
        private void showContactMenu(final Context context, BaseContactItem baseContactItem) {
            if (CommonUtils.throttle(500L)) {
                return;
            }

            // The contact is resolved again by uniqueKey, so the menu acts on the stored entry
            // rather than the row's copy. The cast requires a ContactEntry.
            ContactEntry contact = ContactDbManager.getInstance().resolveContactByUid(((ContactEntry) baseContactItem).uniqueKey);
            if (contact.isBlankId()) {
                return;
            }

            ContactListAdapterUtils utils = null;
            View itemView = utils.createContactView(context, baseContactItem);

            ListDialog dialog = new ListDialog(context);
            dialog.addViewItem(itemView, false, null);

            dialog.addTextItem(R.string.start_meeting, new OnClickNoDuplicateListener() {
                @Override
                public void onSingleClick(View view) {
                    List<ContactEntry> contacts = new ArrayList<>();
                    contacts.add(contact);
                    startGroupSession(context, contacts);
                }
            });

            if (contact.hasUnknownJoinStatus()) {
                if (AndroidUtils.isPhone()) {
                    dialog.addTextItem(R.string.add_friend, new OnClickNoDuplicateListener() {
                        @Override
                        public void onSingleClick(View view) {
                            AlertDialogHelper dialog = new AlertDialogHelper(context);

                            String message = context.getString(R.string.alert_dlg_msg_add_friend, contact.displayName());
                            dialog.setMessageText(message);

                            dialog.addButtonWithText(context.getString(R.string.common_dialog_cancel), null);
                            dialog.addButtonWithText(context.getString(R.string.add_friend), new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // On confirm, the local entry is marked JOIN_IN before
                                    // sendContactRequest runs with the contact's key, display name
                                    // and kind. A toast follows.
                                    contact.joinStatus = "JOIN_IN";
                                    ContactDbManager dbManager = ContactDbManager.getInstance();
                                    dbManager.sendContactRequest("", contact.uniqueKey, contact.displayName(), contact.kind);

                                    AndroidUtils.showShortToastRes(context, R.string.add_friend_new_service_number);
                                }
                            });
                            dialog.show();
                        }
                    });
                }
            }

            // Adds the cancel action with no listener, then shows the dialog with all items added
            // above.
            dialog.setMessageAction(R.string.contact_type_cancel, null);
            dialog.show();
        }

        /**
         * Shows one of the four sections for type codes 1 to 4 and hides the other three, because
         * a recycled view may carry any section. Any other code leaves the view unchanged.
         */
        public void bind(Context context, ListRow row) {
            if (row.getType() == 1) {
                mainLayout.setVisibility(View.VISIBLE);
                titleLayout.setVisibility(View.GONE);
                descriptLayout.setVisibility(View.GONE);
                contactLayout.setVisibility(View.GONE);
                bindSummaryRow(context, (SummaryRow) row);
            } else if (row.getType() == 2) {
                mainLayout.setVisibility(View.GONE);
                titleLayout.setVisibility(View.VISIBLE);
                descriptLayout.setVisibility(View.GONE);
                contactLayout.setVisibility(View.GONE);
                bindTitleRow((TitleRow) row);
            } else if (row.getType() == 3) {
                mainLayout.setVisibility(View.GONE);
                titleLayout.setVisibility(View.GONE);
                descriptLayout.setVisibility(View.VISIBLE);
                contactLayout.setVisibility(View.GONE);
                bindHistoryRow(context, (HistoryRow) row);
            } else if (row.getType() == 4) {
                mainLayout.setVisibility(View.GONE);
                titleLayout.setVisibility(View.GONE);
                descriptLayout.setVisibility(View.GONE);
                contactLayout.setVisibility(View.VISIBLE);
                bindContactRow(context, (ContactRow) row);
            }
        }
    }
}
