/*
 * Holds the selection state for a service-contact picker and builds the list the picker shows.
 * attachAndLoad reads service contacts from SeoroContactDB and flags each one as preselected or
 * excluded, rebuilds the contactId cache and the ChosungMatch view items, then notifyLoaded hands
 * resultList to the load callback. filterContacts sets the search word that ChosungMatch keeps
 * statically and rebuilds the list. select and deselect keep contactChecked, groupChecked and
 * selectedContacts in step and report the count. setSelectedNumbers and setCountListener must be
 * called before attachAndLoad, and onParentSet before onSelectionDone, because those paths use
 * them without null checks.
 */
package app.contactselect;

import android.util.LongSparseArray;

import app.contact.chosung.model.ChosungMatch;
import app.contact.chosung.ui.ContactListAdapterUtils;
import app.contact.sync.ContactSelectPresenter;
import com.skt.prod.together.activity.view.BaseFragment;
import com.skt.prod.together.contact.provider.SeoroContactDB;
import com.skt.prod.together.contact.provider.data.BaseContactItem;
import com.skt.prod.together.contact.provider.data.ContactEntry;
import com.skt.prod.together.contact.provider.data.HistoryData;
import com.skt.prod.together.contact.provider.data.PlaceholderData;
import com.skt.trtc.TrtcLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ContactSelectPresenterImpl implements ContactSelectPresenter {

    private ListChangedCallback selectionListener;
    private SelectionCountCallback countListener;

    private BaseFragment view;

    private ArrayList<String> selectedNumbers;
    private String[] excludedNumbers;

    private boolean pending = false;
    private boolean loaded = false;
    private boolean ready = false;

    /**
     * Keys are cast to HistoryData wherever they are read, so only HistoryData entries may be
     * stored here.
     */
    private final Map<BaseContactItem, Boolean> groupChecked = new HashMap<>();
    /**
     * Keyed by the loaded ContactEntry objects; the value is the checkbox state the adapter reads
     * through isSelectable.
     */
    private final Map<BaseContactItem, Boolean> contactChecked = new HashMap<>();

    private final List<ChosungMatch> viewItems = new ArrayList<>();
    /**
     * Maps contactId to the instance that is a key in contactChecked, so group members can be
     * swapped for those same objects.
     */
    LongSparseArray<ContactEntry> serviceContactCache = new LongSparseArray<>();
    List<ContactEntry> selectedContacts = new ArrayList<>();

    /**
     * Filled in place and never reassigned, so callbacks holding this list see later refreshes.
     */
    private final List<BaseContactItem> resultList = new ArrayList<>();

    private void refreshResultList() {
        // An empty search word is passed to buildResultList as showAll = true.
        boolean search = ChosungMatch.isSearchWordEmpty();
        // Before the first load the previous contents are left as they are.
        if (this.loaded) {
            List<BaseContactItem> orig = this.buildResultList(search);
            this.resultList.clear();
            this.resultList.addAll(orig);
        }
    }

    private void notifyLoaded() {
        if (!this.loaded) {
            return;
        }

        // Set once a load has finished and never reset by later attachAndLoad calls.
        this.ready = true;
        // Group members are swapped first so the rebuilt list and later selections use the cached
        // instances.
        this.syncGroupMembers();
        this.refreshResultList();

        if (this.loadListener != null) {
            this.loadListener.onResult(this.resultList);
        }
    }

    /**
     * Marks false any group with a member whose uniqueKey equals the contact's, since the group is
     * no longer fully selected.
     */
    private void uncheckGroupsContaining(ContactEntry contact) {
        for (BaseContactItem entry : this.groupChecked.keySet()) {
            HistoryData group = (HistoryData) entry;
            if (this.containsNumber(contact, group.contacts)) {
                this.groupChecked.put(group, false);
            }
        }
    }

    /**
     * Returns whatever count addSortedContacts reports after appending the view items to list;
     * buildResultList uses it as the header value.
     */
    private int countSelected(List<BaseContactItem> list, boolean search) {
        return ContactListAdapterUtils.addSortedContacts(list, this.viewItems, search);
    }

    // Replaces group members with the cached service contacts where available
    private void syncGroupMembers() {
        if (this.groupChecked.size() > 0) {
            for (BaseContactItem entry : this.groupChecked.keySet()) {
                HistoryData group = (HistoryData) entry;
                List<ContactEntry> members = new ArrayList<>();
                for (ContactEntry member : group.contacts) {
                    // Members with no cached entry stay as they are and are logged.
                    ContactEntry cached = this.serviceContactCache.get(member.contactId);
                    if (cached != null) {
                        members.add(cached);
                        continue;
                    }
                    members.add(member);
                    TrtcLog.debug("ContactSelectPresenterImpl", "ServiceContact of Group is not ServiceContact cache !!");
                }
                group.contacts = members;
            }
        }
    }

    /**
     * Makes one ChosungMatch per loaded contact, in HashMap iteration order, which is not defined.
     */
    private void rebuildViewItems() {
        this.viewItems.clear();
        Set<BaseContactItem> all = this.contactChecked.keySet();
        Iterator iterator = all.iterator();

        while(iterator.hasNext()) {
            BaseContactItem entry = (BaseContactItem)iterator.next();
            ContactEntry contact = (ContactEntry)entry;
            this.viewItems.add(new ChosungMatch(contact));
        }

    }

    /**
     * If two contacts share a contactId, the one iterated last wins.
     */
    private void rebuildServiceCache() {
        this.serviceContactCache.clear();
        Set<BaseContactItem> all = this.contactChecked.keySet();
        Iterator iterator = all.iterator();

        while(iterator.hasNext()) {
            BaseContactItem entry = (BaseContactItem)iterator.next();
            ContactEntry contact = (ContactEntry)entry;
            this.serviceContactCache.put(contact.contactId, contact);
        }

    }

    /**
     * Rebuilds all selection state from list: blank-id entries are skipped, excluded numbers start
     * checked, and preselected numbers are checked and added to selectedContacts.
     */
    private void loadContacts(List<ContactEntry> list) {
        this.contactChecked.clear();
        this.selectedContacts.clear();
        Iterator iterator = list.iterator();

        while(iterator.hasNext()) {
            ContactEntry contact = (ContactEntry)iterator.next();
            if (!contact.isBlankId()) {
                Boolean selected = false;
                if (this.excludedNumbers != null) {
                    String[] numbers = this.excludedNumbers;
                    int length = numbers.length;

                    for(int index = 0; index < length; ++index) {
                        String number = numbers[index];
                        if (contact.uniqueKey.equals(number)) {
                            // Excluded contacts show as checked but are not added to
                            // selectedContacts, so they are not counted.
                            selected = true;
                            break;
                        }
                    }
                }

                this.contactChecked.put(contact, selected);
                // Each matching entry adds the contact again; selectedNumbers ["a","a"] puts that
                // contact in selectedContacts twice and reports a count of 2.
                Iterator<String> selectNumber = this.selectedNumbers.iterator();

                while(selectNumber.hasNext()) {
                    String selectedNumber = selectNumber.next();
                    if (contact.uniqueKey.equals(selectedNumber)) {
                        this.contactChecked.put(contact, true);
                        this.selectedContacts.add(contact);
                    }
                }
            }
        }

        // loaded must be true before notifyLoaded, which otherwise returns at once.
        this.loaded = true;
        this.rebuildServiceCache();
        // Emptying the view items makes ensureViewItems rebuild them from the new contacts instead
        // of reusing stale ones.
        this.viewItems.clear();
        this.ensureViewItems();
        this.notifyLoaded();
        // countListener is called without a null check, so setCountListener must come first.
        this.countListener.onCountChanged(this.selectedContacts.size(), this.selectedContacts);
        TrtcLog.debug("ContactSelectPresenterImpl", "Load mContacts - size :" + this.contactChecked.size());
    }

    /**
     * Matches by uniqueKey, not identity: returns true on the first member whose compareTo gives
     * 0, and false for an empty list.
     */
    private boolean containsNumber(ContactEntry thisContact, List<ContactEntry> list) {
        Iterator iterator = list.iterator();

        ContactEntry contact;
        do {
            if (!iterator.hasNext()) {
                return false;
            }

            contact = (ContactEntry)iterator.next();
        } while(contact.uniqueKey.compareTo(thisContact.uniqueKey) != 0);

        return true;
    }

    /**
     * When the list is empty it is rebuilt. Otherwise each contact is pointed back at its
     * ChosungMatch and matches() is called, with the result unused here.
     */
    private void ensureViewItems() {
        if (this.viewItems.isEmpty()) {
            this.rebuildViewItems();
        } else {
            Iterator iterator = this.viewItems.iterator();

            while(iterator.hasNext()) {
                ChosungMatch entry = (ChosungMatch)iterator.next();
                ((ContactEntry)entry.getItem()).setOwner(entry);
                entry.matches();
            }
        }

    }

    /**
     * Puts a PlaceholderData header first and appends the sorted items after it. Example: a count
     * of 3 gives [header(3), items...]; a count of 0 removes the header.
     */
    private List<BaseContactItem> buildResultList(boolean showAll) {
        List<BaseContactItem> list = new ArrayList();
        PlaceholderData selectedTopBar = new PlaceholderData(10);
        list.add(selectedTopBar);
        ensureViewItems();
        int size = this.countSelected(list, showAll);
        if (size != 0) {
            selectedTopBar.setValue(size);
        } else {
            list.remove(selectedTopBar);
        }

        return list;
    }

    private ContactsResultCallback loadListener;
    public void attachAndLoad(ContactsResultCallback listener) {
        this.loadListener = listener;
        // Clears loaded so the list is not rebuilt from half-loaded state; loadContacts sets it
        // again when done.
        loaded = false;
        loadContacts(SeoroContactDB.getInstance().getServiceContacts());
    }

    /**
     * The argument is ignored. The activity receives the selectedContacts list itself.
     */
    public void onSelectionDone(String s) {
        this.view.notifyActivityWith(this.selectedContacts);
    }

    public void filterContacts(String s) {
        // The search word is stored statically on ChosungMatch, so it is shared by every instance.
        ChosungMatch.setSearchWord(s);
        refreshResultList();
        if (this.selectionListener != null) {
            this.selectionListener.onListChanged(this.resultList);
        }
    }

    public void setSelectionListener(ListChangedCallback listener) {
        this.selectionListener = listener;
    }

    public void setCountListener(SelectionCountCallback listener) {
        this.countListener = listener;
    }

    /**
     * Stored by reference and read by loadContacts, which iterates it without a null check.
     */
    public void setSelectedNumbers(ArrayList<String> numbers) {
        this.selectedNumbers = numbers;
    }

    /**
     * Also drives isSelected; null means no contact is excluded.
     */
    public void setExcludedNumbers(String[] numbers) {
        this.excludedNumbers = numbers;
    }

    // Item type 1 is a group, type 4 a single contact
    @Override
    public boolean isSelectable(BaseContactItem item) {
        // Returns the stored checked flag; items of any other type are never selectable.
        if (item.getType() == 1) {
            return groupChecked.get(item);
        } else if (item.getType() == 4) {
            return contactChecked.get(item);
        }

        return false;
    }

    @Override
    public void deselect(BaseContactItem contactItem) {
        // Deselecting a group clears only its own flag; members stay selected and no count is
        // reported.
        if (contactItem.getType() == 1) {
            if (this.groupChecked.containsKey(contactItem)) {
                this.groupChecked.put(contactItem, false);
            }
        } else if (contactItem.getType() == 4) {
            ContactEntry entry = ((ContactEntry)contactItem);
            // Contacts with contactId -1 are unchecked even when they are not keys yet, which adds
            // them to contactChecked.
            if (entry.contactId != -1L) {
                if (this.contactChecked.containsKey(contactItem)) {
                    this.contactChecked.put(contactItem, false);
                    this.selectedContacts.remove(entry);
                }
            } else {
                this.selectedContacts.remove(entry);
                this.contactChecked.put(contactItem, false);
            }

            // Any group containing this contact is unchecked, and the listener is passed null
            // rather than a list.
            this.uncheckGroupsContaining(entry);
            if (this.selectionListener != null) {
                this.selectionListener.onListChanged(null);
            }

            this.countListener.onCountChanged(this.selectedContacts.size(), this.selectedContacts);
        }

    }

    @Override
    public void onParentSet(BaseFragment fragment) {
        this.view = fragment;
        // Resets the shared search word so a new picker starts unfiltered.
        ChosungMatch.setSearchWord("");
    }

    @Override
    public void select(BaseContactItem contactItem) {
        // Selecting a group checks its flag and each member with a real contactId, and adds every
        // member not already in selectedContacts, including those with id -1.
        if (contactItem.getType() == 1) {
            if (this.groupChecked.containsKey(contactItem)) {
                this.groupChecked.put(contactItem, true);
                List<ContactEntry> contacts = ((HistoryData)contactItem).contacts;
                Iterator iterator = contacts.iterator();

                while(iterator.hasNext()) {
                    ContactEntry contact = (ContactEntry)iterator.next();
                    if (contact.contactId != -1L && !this.contactChecked.get(contact)) {
                        this.contactChecked.put(contact, true);
                    }

                    if (!this.selectedContacts.contains(contact)) {
                        this.selectedContacts.add(contact);
                    }
                }

                if (this.selectionListener != null) {
                    this.selectionListener.onListChanged(null);
                }
            }
        } else if (contactItem.getType() == 4 && this.contactChecked.containsKey(contactItem)) {
            // Only known contacts can be checked, and they are added without a duplicate check.
            this.contactChecked.put(contactItem, true);
            this.selectedContacts.add(((ContactEntry)contactItem));
        }

        // Reported after every call, even when nothing changed.
        this.countListener.onCountChanged(this.selectedContacts.size(), this.selectedContacts);
    }

    @Override
    public boolean isSelected(BaseContactItem contactItem) {
        if (contactItem.getType() == 4) {
            ContactEntry entry = (ContactEntry)contactItem;
            // Answers from excludedNumbers alone, not from contactChecked: true only for a contact
            // whose uniqueKey is excluded.
            if (this.excludedNumbers == null) {
                return false;
            }

            String[] numbers = this.excludedNumbers;
            int length = numbers.length;

            for(int index = 0; index < length; ++index) {
                String number = numbers[index];
                if (number.equals(entry.uniqueKey)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Becomes true after the first completed load.
     */
    public boolean isReady() {
        return this.ready;
    }
}
