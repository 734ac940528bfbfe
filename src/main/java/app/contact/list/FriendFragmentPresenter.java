/*
 * Builds a sectioned list of header rows and entry rows for one of five modes, filters it by the
 * search word held statically in ChosungMatch, and tracks what the user has checked. The
 * constructor registers with ContactDbManager, and with GroupSessionHandler in ADD_SUB_HOST mode,
 * then schedules a rebuild. Database changes, participant changes and setSearchText all go through
 * refreshItems, which rebuilds listItems under its lock on a background looper. notifyItemsChanged
 * then hands a copy of the list to the listeners on the main thread. Selection lives in
 * selectedContacts (checked rows) and selectedFriends (the individual entries those rows stand
 * for), and unregisterListeners detaches everything.
 */
package app.contact.list;

import android.content.Context;
import android.os.Handler;

import com.skt.prod.together.R;
import com.skt.prod.together.application.TRTCGroupApplication;
import com.skt.prod.together.contact.provider.ContactDbManager;
import com.skt.prod.together.contact.provider.data.BaseContactItem;
import com.skt.prod.together.contact.provider.data.ContactEntry;
import com.skt.prod.together.contact.provider.data.ContactGroup;
import com.skt.prod.together.contact.provider.data.FavoriteData;
import com.skt.prod.together.contact.provider.data.HistoryData;
import com.skt.prod.together.group.GroupSessionHandler;
import com.skt.prod.together.service.ZalviTiaClientManager;
import com.skt.prod.together.utils.AndroidUtils;
import com.skt.prod.together.utils.PhoneNumberHelper;
import com.skt.trtc.TrtcLog;
import com.skt.trtc.session.Participant;
import com.skt.trtc.utils.CommonUtils;
import com.skt.trtc.utils.ThreadUtils2;
import app.contact.chosung.model.ChosungMatch;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FriendFragmentPresenter {
    /**
     * FRIEND and INVITE build the friend sections, ADD_SUB_HOST lists the session participants,
     * and the two history modes list meeting history grouped by day; only INVITE and ADD_SUB_HOST
     * apply selectedIds when marking rows.
     */
    public enum Mode {
        FRIEND,
        INVITE,
        HISTORY,
        HISTORY_DELETE,
        ADD_SUB_HOST,
    }
    /**
     * onItemsChanged arrives on the main thread with a snapshot list; the two selection callbacks
     * run on whatever thread changed the selection.
     */
    interface ItemsListener {
        void onItemsChanged(ArrayList<ListItem> items);
        void onSelectionChanged();
        void onSelectionAdded();
    }
    /**
     * Unique keys of contacts chosen before this screen opened; null means no row is preselected
     * and no group member is skipped.
     */
    private List<String>   selectedIds;
    private Mode mode;
    /**
     * Rows the user checked, which may be single entries, groups, favorites or histories;
     * setChecked tests contains before adding, so a row appears at most once.
     */
    private final ArrayList<BaseContactItem> selectedContacts = new ArrayList<>();
    /**
     * Flattened individual entries behind the checked rows, kept free of duplicates by the
     * contains checks in addToSelectedFriends.
     */
    private final ArrayList<ContactEntry> selectedFriends = new ArrayList<>();
    /**
     * Rebuilt on the handler's looper and read from other threads, so every access synchronizes on
     * this list itself.
     */
    private final ArrayList<ListItem> listItems = new ArrayList<>();
    private final ArrayList<ItemsListener> listeners = new ArrayList<>();
    /**
     * Used only for its looper, which refreshItems hands to the debounced post.
     */
    private final Handler handler;

    /**
     * Listeners are registered before the first refresh, and the refresh is posted rather than run
     * inline, so the list starts empty until the posted rebuild completes.
     */
    public FriendFragmentPresenter(Mode mode) {
        TrtcLog.debug("FriendFragmentPresenter", "mode: " + mode);
        this.mode = mode;
        handler = new Handler(ThreadUtils2.getOrCreateLooper("FriendFragmentPresenter"));
        ContactDbManager.getInstance().addListener(contactListener);
        if (mode == Mode.ADD_SUB_HOST) {
            GroupSessionHandler.getInstance().addParticipantStateListener(syncListener);
        }
        refreshItems();
    }

    /**
     * Linear scan by uniqueKey; a null or empty selectedIds gives false.
     */
    private boolean isInSelectedIds(ContactEntry entry) {
        if(selectedIds != null && selectedIds.size() > 0) {
            for(String id : selectedIds) {
                if(entry.uniqueKey.equals(id)) {
                    return true;
                }
            }
        }

        return false;
    }
    private boolean isFriendOrInviteMode() {
        return mode == Mode.FRIEND || mode == Mode.INVITE;
    }
    private boolean isHistoryMode() {
        return mode == Mode.HISTORY || mode == Mode.HISTORY_DELETE;
    }
    /**
     * True when the contact is itself a checked row or a member of any checked row, so an entry
     * shared by two checked groups stays in selectedFriends until both groups are unchecked.
     */
    private boolean isContactSelected(ContactEntry contact) {
        for (BaseContactItem dbData : selectedContacts) {
            if (contact.equals(dbData)) {
                return true;
            }
            if(dbData.contacts != null && dbData.contacts.size()>0) {
                for(ContactEntry entry : dbData.contacts) {
                    if(entry.equals(contact)) {
                        return true;
                    }
                }
            }

        }
        return false;
    }

    private void notifySelectionAdded() {
        for (ItemsListener listener : listeners) {
            listener.onSelectionAdded();
        }
    }

    private void notifySelectionChanged() {
        for (ItemsListener listener : listeners) {
            listener.onSelectionChanged();
        }
    }

    /**
     * Order of sections: pinned groups (school clients only), favorites, at most three recent
     * meetings in INVITE, then corporate and friend contacts with corporate first for corporate
     * clients, and all saved contacts in FRIEND only. Each section is skipped when nothing
     * matches.
     */
    private void addFriendSections() {
        addPinnedSection();
        addFavoriteSection();
        if (mode == Mode.INVITE) {
            addRecentMeetingSection();
        }

        if (ZalviTiaClientManager.getInstance().isCorporate()) {
            addContactSection(ContactDbManager.getInstance().getSpecialContacts(), R.string.amaranth_corporate_name);
            addContactSection(ContactDbManager.getInstance().getContacts(), R.string.zalvitia_friend);
        } else {
            addContactSection(ContactDbManager.getInstance().getContacts(), R.string.zalvitia_friend);
            addContactSection(ContactDbManager.getInstance().getSpecialContacts(), R.string.amaranth_corporate_name);
        }

        if (mode == Mode.FRIEND) {
            addContactSection(ContactDbManager.getInstance().getAllContacts(), R.string.saved_contacts);
        }
    }

    private void addHistorySections() {
        addRecentMeetingSection();
    }

    /**
     * The caller has already appended the header straight to listItems, so this adds the section's
     * rows after it, with positions assigned within the section.
     */
    private void commitSection(ArrayList<ListItem> items) {
        ListItem.assignPositions(items);
        listItems.addAll(items);
    }

    /**
     * Selection and disabled flags are settled here at build time, so a change to selectedIds
     * shows only after the next rebuild.
     */
    private void addItemTo(BaseContactItem dbData, ArrayList<ListItem> items) {
        // view type 1: entry row
        ListItem item = new ListItem(1);
        item.contact = dbData;
        updateItemState(item, selectedIds);
        items.add(item);
    }

    /**
     * A single entry (type 4) is disabled when inactive, otherwise selected when its key is in
     * selectedIds. Any other row in INVITE or ADD_SUB_HOST is disabled when it has no members or
     * no active member, and selected only if every member's key is listed. For example, members A
     * and B with selectedIds [A] stay unselected, while [A, B] selects the row. Flags are only
     * ever set here, so this relies on a fresh ListItem.
     */
    void updateItemState(ListItem item, List<String> selectedIds) {
        // view type 0: header row
        if(item.viewType == 0)
            return;
        // type 4: a single contact entry
        if(item.contact.getType() == 4) {
            ContactEntry contact = (ContactEntry) item.contact;
            if(!contact.isActive()) {
                item.disabled = true;
            } else {
                if(mode == Mode.INVITE || mode == Mode.ADD_SUB_HOST) {
                    if (selectedIds != null) {
                        for (String s : selectedIds) {
                            if (contact.uniqueKey.equals(s)) {
                                item.selected = true;
                                break;
                            }
                        }
                    }
                }
            }
        } else {
            if(mode == Mode.INVITE || mode == Mode.ADD_SUB_HOST) {
                if (item.contact.contacts != null) {
                    if (item.contact.contacts.size() == 0) {
                        item.disabled = true;
                    } else {
                        if(!item.contact.hasActiveContact()) {
                            item.disabled = true;
                        } else {
                            if(selectedIds != null) {
                                item.selected = true;
                                for (ContactEntry contact : item.contact.contacts) {
                                    boolean found = false;
                                    for (String s : selectedIds) {
                                        if (contact.uniqueKey.equals(s)) {
                                            found = true;
                                            break;
                                        }
                                    }
                                    if(!found) {
                                        item.selected = false;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * A positive count is appended, so "Favorites" with 3 rows reads "Favorites (3)"; history date
     * headers pass 0 and show the bare title.
     */
    private void addHeader(String title, int subCount) {
        ListItem header = new ListItem(0);
        if(subCount > 0) {
            header.title = title + " " + "(" + subCount + ")";
        } else {
            header.title = title;
        }

        listItems.add(header);
    }

    private Context getContext() {
        return TRTCGroupApplication.getInstance2();
    }

    /**
     * For a group, members already in selectedIds are skipped, so selectedFriends gathers only new
     * picks; a single entry is added without that check.
     */
    private void addToSelectedFriends(BaseContactItem dbData) {
        if (dbData.getType() == 4) {
            ContactEntry selectedContact = (ContactEntry) dbData;
            if (!selectedFriends.contains(selectedContact)) {
                selectedFriends.add(selectedContact);
            }
        } else {
            for(ContactEntry contact : dbData.contacts) {
                if (!isInSelectedIds(contact) && !selectedFriends.contains(contact)) {
                    selectedFriends.add(contact);
                }
            }
        }
    }

    /**
     * Callers remove the row from selectedContacts first, so isContactSelected sees only the rows
     * that remain checked.
     */
    private void removeFromSelectedFriends(BaseContactItem dbData) {
        if (dbData.getType() == 4) {
            ContactEntry selectedContact = (ContactEntry) dbData;
            if (!isContactSelected(selectedContact)) {
                selectedFriends.remove(selectedContact);
            }
        } else {
            for(ContactEntry contact : dbData.contacts) {
                if (!isContactSelected(contact)) {
                    selectedFriends.remove(contact);
                }
            }
        }
    }
    /**
     * Sorts by ChosungMatch.compare on each row's owner. An IllegalArgumentException from the sort
     * is logged instead of thrown, and the section is kept in whatever order it is left.
     */
    private void sortItems(ArrayList<ListItem> listItems)
    {
        try {
            Collections.sort(listItems, new Comparator<ListItem>() {
                @Override
                public int compare(ListItem c1, ListItem c2) {
                    return ChosungMatch.compare(c1.contact.getOwner(), c2.contact.getOwner());
                }
            });
        } catch (IllegalArgumentException e) {
            TrtcLog.error("FriendFragmentPresenter", e.toString());
        }
    }

    /**
     * Only school clients get this section; matches() is called before isMatch() so each group is
     * tested against the current search word.
     */
    private void addPinnedSection() {
        if(!ZalviTiaClientManager.getInstance().isSchool())
            return;
        ArrayList<ListItem> listItems = new ArrayList<>();
        List<ChosungMatch> groups = ContactDbManager.getInstance().getGroups();
        for (ChosungMatch chosungMatch : groups) {
            ContactGroup group = (ContactGroup) chosungMatch.getItem();
            chosungMatch.matches();
            if (chosungMatch.isMatch()) {
                addItemTo(group, listItems);
            }
        }
        if (listItems.size() == 0)
            return;
        addHeader(ZalviTiaClientManager.getInstance().getGwangjuClient().getHeaderTitle(), listItems.size());
        commitSection(listItems);
    }

    /**
     * Each participant's user id is resolved to a contact and filtered like any friend row; a null
     * participant list adds nothing.
     */
    private void addParticipantSection() {
        ArrayList<ListItem> listItems = new ArrayList<>();
        List<Participant> participants = GroupSessionHandler.getInstance().getParticipants(false);

        if(participants == null)
            return;

        for (Participant p : participants) {
            ContactEntry entry = ContactDbManager.getInstance().resolveContactByUid(p.getUserId());

            addFriendItem(entry, listItems);
        }
        if (listItems.size() == 0)
            return;
        sortItems(listItems);
        addHeader(getContext().getString(R.string.participant), listItems.size());
        commitSection(listItems);
    }

    /**
     * A favorite is kept when either the chosung match or its own matchesQuery accepts the search
     * word.
     */
    private void addFavoriteSection() {
        ArrayList<ListItem> listItems = new ArrayList<>();
        List<ChosungMatch> favorites = ContactDbManager.getInstance().getFavorites();
        for (ChosungMatch chosungMatch : favorites) {
            FavoriteData favorite = (FavoriteData) chosungMatch.getItem();
            chosungMatch.matches();
            if (chosungMatch.isMatch() || favorite.matchesQuery(ChosungMatch.getSearchWord())) {
                addItemTo(favorite, listItems);
            }
        }
        if (listItems.size() == 0)
            return;
        addHeader(getContext().getString(R.string.favorite_contacts_title), listItems.size());
        commitSection(listItems);
    }

    /**
     * Used for the corporate, friend and saved-contact sections; each row goes through
     * addFriendItem's name-then-number filter.
     */
    private void addContactSection(List<ChosungMatch> chosungMatches, int titleRes) {
        ArrayList<ListItem> listItems = new ArrayList<>();
        for (ChosungMatch chosungMatch : chosungMatches) {
            ContactEntry contact = (ContactEntry) chosungMatch.getItem();
            addFriendItem(contact, listItems);
        }
        if (listItems.size() == 0)
            return;

        sortItems(listItems);

        addHeader(getContext().getString(titleRes), listItems.size());
        commitSection(listItems);
    }

    /**
     * Clears the contact's selected flag first, since the same ContactEntry objects are reused
     * across rebuilds.
     */
    private void addFriendItem(ContactEntry contact, ArrayList<ListItem> listItems) {
        contact.setSelected(false);
        ChosungMatch chosungMatch = new ChosungMatch(contact);
        chosungMatch.matches();
        boolean matchesQueryAny = chosungMatch.isMatch();
        if (matchesQueryAny) {
            addItemTo(contact, listItems);
        } else if (!contact.numbers.isEmpty()) {
            String numberNoPlus = PhoneNumberHelper.getInstance().formatNumberNoDashes(contact.numbers.get(0));
            if (numberNoPlus == null || numberNoPlus.trim().isEmpty()) {
                return;
            }

            if (numberNoPlus.contains(ChosungMatch.getSearchWord())) {
                contact.setSelected(true);
                addItemTo(contact, listItems);
            }
        }
    }

    /**
     * In FRIEND or INVITE only the first three histories are considered, since the loop breaks at
     * i = 3, and those that match get one counted header. In history modes every entry is shown,
     * with a header each time the day changes.
     */
    private void addRecentMeetingSection() {
        ArrayList<ListItem> listItems = new ArrayList<>();

        if (isFriendOrInviteMode()) {
            List<ChosungMatch> histories = ContactDbManager.getInstance().getHistories();
            for (int i = 0; i < histories.size(); i++) {
                if (i >= 3)
                    break;

                ChosungMatch chosungMatch = histories.get(i);
                HistoryData history = (HistoryData) chosungMatch.getItem();
                chosungMatch.matches();
                if (chosungMatch.isMatch() || history.matchesQuery(ChosungMatch.getSearchWord())) {
                    addItemTo(history, listItems);
                }
            }

            if (listItems.size() == 0)
                return;
            addHeader(getContext().getString(R.string.recent_meeting), listItems.size());
        } else {
            // Starts at 0, so the first history is compared against time 0 and the lastHeaderTime
            // > 0 guard keeps an empty buffer from being committed before the first header.
            long lastHeaderTime = 0;
            List<HistoryData> histories = ContactDbManager.getInstance().getHistoryList();
            for (HistoryData history : histories) {
                if (!AndroidUtils.isSameDay(lastHeaderTime, history.startTime)) {
                    if (lastHeaderTime > 0) {
                        // The previous day's rows are committed before the new date header is
                        // added, keeping every header directly above its own rows; addAll copies
                        // the references, so clearing the buffer afterwards is harmless.
                        commitSection(listItems);
                        listItems.clear();
                    }
                    String displayDate = AndroidUtils.formatDateWithDay(history.startTime) + getContext().getString(R.string.day_of_week);
                    addHeader(displayDate, 0);
                    lastHeaderTime = history.startTime;
                }
                addItemTo(history, listItems);
            }
        }

        // Commits the last day's rows in history modes, or the recent-meeting rows under their
        // header in FRIEND and INVITE.
        commitSection(listItems);
    }

    /**
     * A disconnected participant's contact is unchecked; in every case the current list is re-sent
     * so rows reflect the new participant state.
     */
    private final GroupSessionHandler.ParticipantStateListener syncListener = new GroupSessionHandler.ParticipantStateListener() {
        @Override
        public void onParticipantStateChanged(Participant participant, Participant.ParticipantState newState) {
            if (newState == Participant.ParticipantState.DISCONNECTED) {
                BaseContactItem contact = ContactDbManager.getInstance().getContact(participant.getUserId());
                setChecked(contact, false);
            }
            notifyItemsChanged();
        }
    };

    /**
     * FRIEND and INVITE rebuild on group, contact and favorite changes, history modes only on
     * history changes, and every mode on onInitialized.
     */
    private final ContactDbManager.ContactChangeListener contactListener = new ContactDbManager.ContactChangeListener() {
        @Override
        public void onGroupsChanged() {
            if (isFriendOrInviteMode()) {
                refreshItems();
            }
        }

        @Override
        public void onContactsChanged() {
            if (isFriendOrInviteMode()) {
                refreshItems();
            }
        }

        @Override
        public void onHistoryChanged() {
            if (isHistoryMode()) {
                // Selection is cleared before the rebuild because the checked histories may no
                // longer exist.
                resetSelection(false);
                refreshItems();
            }
        }

        @Override
        public void onFavoritesChanged() {
            if (isFriendOrInviteMode()) {
                refreshItems();
            }
        }

        @Override
        public void onInitialized() {
            refreshItems();
        }
    };

    private void refreshItems() {
        // Fixed debounce key with a 50 ms delay on the handler's looper; the rebuild runs there,
        // off the main thread.
        ThreadUtils2.postDebounced("FriendFragmentPresenterRefreshItems", handler.getLooper(), 50, new Runnable() {
            @Override
            public void run() {
                TrtcLog.debug("FriendFragmentPresenter", "refreshItems() this: " + this);

                // The lock covers the clear, the rebuild and the snapshot in notifyItemsChanged,
                // which relocks the same monitor reentrantly, so no reader sees a half-built list.
                synchronized (listItems) {
                    listItems.clear();
                    switch (mode) {
                        case FRIEND:
                        case INVITE:
                            addFriendSections();
                            break;
                        case ADD_SUB_HOST: {
                            addParticipantSection();
                            break;
                        }
                        case HISTORY:
                        case HISTORY_DELETE:
                            addHistorySections();
                            break;

                        default:
                            CommonUtils.assertCondition(false);
                            break;
                    }

                    notifyItemsChanged();
                }
            }
        });
    }

    /**
     * Counts entry rows (viewType 1) and compares that count with the selection size; with 5 rows
     * and 5 checked it returns true. An empty selection returns false even when the list is empty.
     */
    public boolean isAllSelected() {
        CommonUtils.assertCondition(mode == Mode.HISTORY_DELETE);
        if (selectedContacts.size() == 0)
            return false;

        int listSize = 0;
        synchronized (listItems) {
            for (ListItem listItem : listItems) {
                if (listItem.viewType == 1) {
                    listSize++;
                }
            }
        }

        return listSize == selectedContacts.size();
    }

    boolean isSelected(BaseContactItem dbData) {
        return selectedContacts.contains(dbData);
    }

    /**
     * The copy is taken under the lock so a later rebuild cannot mutate the list the main thread
     * is iterating; the ListItem objects themselves are shared.
     */
    void notifyItemsChanged() {
        final ArrayList<ListItem> items;
        synchronized (listItems) {
            items = new ArrayList<>(listItems);
        }
        ThreadUtils2.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                for (ItemsListener listener : listeners) {
                    listener.onItemsChanged(items);
                }
            }
        });
    }

    public void unregisterListeners() {
        TrtcLog.debug("FriendFragmentPresenter", "");
        listeners.clear();
        // The search word is static in ChosungMatch, so it is reset here so the next list does not
        // open already filtered.
        ChosungMatch.setSearchWord("");
        ContactDbManager.getInstance().removeListener(contactListener);
        if(mode == Mode.ADD_SUB_HOST) {
            GroupSessionHandler.getInstance().removeParticipantStateListener(syncListener);
        }
    }

    /**
     * With selectAll, every entry row in list order is checked and expanded into selectedFriends;
     * listeners hear one selection change either way.
     */
    void resetSelection(boolean selectAll) {
        ThreadUtils2.checkMainThread();

        selectedContacts.clear();
        selectedFriends.clear();
        if (selectAll) {
            synchronized (listItems) {
                for (ListItem listItem : listItems) {
                    if (listItem.viewType == 1) {
                        selectedContacts.add(listItem.contact);
                        addToSelectedFriends(listItem.contact);
                    }
                }
            }
        }

        notifySelectionChanged();
    }

    /**
     * Stored by reference and applied only by later rebuilds through updateItemState.
     */
    public void setSelectedIds(List<String> ids) {
        this.selectedIds = ids;
    }

    /**
     * Asking for the state a row already has returns early with no notification. Checking fires
     * onSelectionAdded and then onSelectionChanged, while unchecking fires only the latter.
     */
    void setChecked(BaseContactItem dbData, boolean checked) {
        ThreadUtils2.checkMainThread();
        TrtcLog.debug("FriendFragmentPresenter", "checked: " + checked + ", dbData " + dbData + ", this: " + this);
        if (checked) {
            if (selectedContacts.contains(dbData)) {
                return;
            }
            selectedContacts.add(dbData);
            addToSelectedFriends(dbData);
            notifySelectionAdded();
        } else {
            if (!selectedContacts.contains(dbData)) {
                return;
            }
            selectedContacts.remove(dbData);
            removeFromSelectedFriends(dbData);
        }

        notifySelectionChanged();
    }

    /**
     * Changes only the field: no rebuild is scheduled and listener registration stays as the
     * constructor set it.
     */
    void setMode(Mode mode) {
        this.mode = mode;
    }

    /**
     * Updates the static search word and schedules a rebuild that refilters every section.
     */
    public void setSearchText(String text) {
        ChosungMatch.setSearchWord(text);
        refreshItems();
    }

    /**
     * Works on a copy because setChecked and remove both change selectedContacts. A row equal to
     * the friend is unchecked through setChecked, which notifies, while a group containing the
     * friend is dropped from the selection entirely.
     */
    void onFriendRemoved(ContactEntry friend) {
        selectedFriends.remove(friend);
        ArrayList<BaseContactItem> listItems = new ArrayList<>(selectedContacts);
        for(BaseContactItem dbData : listItems) {
            if(dbData.equals(friend)) {
                setChecked(dbData, false);
            } else if (dbData.contacts != null && dbData.contacts.size() > 0) {
                for(ContactEntry child : dbData.contacts) {
                    if(child.equals(friend)) {
                        selectedContacts.remove(dbData);
                        removeFromSelectedFriends(dbData);
                        break;
                    }
                }
            }
        }

        notifySelectionChanged();
    }

    /**
     * Only valid in HISTORY_DELETE, where every checked row is a HistoryData, so the casts hold;
     * the selection is cleared after the delete is requested.
     */
    void deleteSelectedHistory() {
        CommonUtils.assertCondition(mode == Mode.HISTORY_DELETE);
        ArrayList<HistoryData> histories = new ArrayList<>();
        for (BaseContactItem item : selectedContacts) {
            histories.add((HistoryData) item);
        }
        ContactDbManager.getInstance().deleteHistories(histories);
        resetSelection(false);
    }

    /**
     * Listeners stay registered until unregisterListeners clears them all.
     */
    void addListener(ItemsListener listener) {
        listeners.add(listener);
        CommonUtils.checkListLeak(listeners);
    }

    public int getItemCount() {
        synchronized (listItems) {
            return listItems.size();
        }
    }

    /**
     * Returns the live list, not a copy, so changes made through it bypass the selection
     * notifications.
     */
    public ArrayList<BaseContactItem> getSelectedContacts() {
        return selectedContacts;
    }

    public ArrayList<ContactEntry> getSelectedFriends() {
        return selectedFriends;
    }
}
