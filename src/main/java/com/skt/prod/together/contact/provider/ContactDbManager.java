/*
 * Keeps in-memory copies of the contacts, call histories, favorites and groups read from
 * SeoroContactDB, and tells registered listeners on the main thread when one of them changes.
 * Database events arrive through a SeoroContactDB listener; each one is posted to a private
 * handler thread, the matching cache is rebuilt there, and then listeners are notified. startSync
 * starts the database sync, and its onLoadComplete event loads every cache in a fixed order before
 * initialized is set. History, favorite and group rows hold member uids, which resolveMember turns
 * into ContactEntry objects, first through the contactsByUid cache and then through the database.
 * Getters hand out copies, and reset empties everything so that a later startSync loads again.
 */
package com.skt.prod.together.contact.provider;

import android.os.Handler;
import android.text.TextUtils;
import android.util.LongSparseArray;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ProcessLifecycleOwner;

import app.contact.chosung.model.ChosungMatch;
import com.skt.prod.together.contact.provider.data.BaseContactItem;
import com.skt.prod.together.contact.provider.data.ContactEntry;
import com.skt.prod.together.contact.provider.data.ContactGroup;
import com.skt.prod.together.contact.provider.data.FavoriteData;
import com.skt.prod.together.contact.provider.data.HistoryData;
import com.skt.prod.together.group.ContactNameResolver;
import com.skt.prod.together.service.AuthManager;
import com.skt.prod.together.service.ProfileManager;
import com.skt.prod.together.service.api.CidImage;
import com.skt.prod.together.service.api.Subscriber;
import com.skt.trtc.TrtcLog;
import com.skt.trtc.utils.CommonUtils;
import com.skt.trtc.utils.ThreadUtils2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class ContactDbManager implements ContactProvider {
    private static final String TAG = "SeoroContactDbManager";

    /**
     * The instance is created once, the first time getInstance() makes the JVM initialize this
     * holder class.
     */
    private static class SingletonHolder {
        private static final ContactDbManager instance = new ContactDbManager();
    }


    /**
     * Called on the handler thread after reorderFavorites has applied all its deletions and id
     * changes.
     */
    public interface ReorderCallback {
        public void onComplete();
    }


    /**
     * One ChosungMatch for each OEM contact, rebuilt by reloadAllContacts.
     */
    private List<ChosungMatch> allContacts;

    /**
     * Service contacts for the main list. reloadContacts puts kind 4 entries in specialContacts
     * instead, and skips inactive entries named UNKNOWN.
     */
    private List<ChosungMatch> contacts;

    /**
     * Each of these lists is cleared and refilled by its reload method. Getters return copies.
     */
    private List<ChosungMatch> specialContacts;
    private List<ChosungMatch> historyItems;
    private List<ChosungMatch> favoriteItems;
    private List<ChosungMatch> groupItems;

    // DB로 부터 읽은 데이터들을 바로 노출하지 않고 멤버 변수에 저장
    private final LongSparseArray<ContactEntry> contactsById;
    /**
     * Service contacts keyed by uniqueKey. They are replaced as a whole under this map's own lock,
     * and resolveMember and getContact look uids up here before asking the database.
     */
    private final HashMap<String, ContactEntry> contactsByUid;

    /**
     * These are null before the first load and after reset. Their getters treat null as empty.
     */
    private List<FavoriteData> favorites;
    private List<HistoryData> histories;

    /**
     * Changed only through addListener and removeListener, which check for the main thread.
     * Notifications also walk it in runnables posted to the main thread.
     */
    private final ArrayList<ContactChangeListener> listeners = new ArrayList<>();

    // 모든 데이터 사용 준비가 완료됨.
    private boolean initialized;
    /**
     * Result of the last loadGroups call. groupItems is derived from it.
     */
    private List<ContactGroup> groups;

    public interface ContactChangeListener {
        public void onHistoryChanged();

        public void onFavoritesChanged();

        public void onContactsChanged();

        public void onInitialized();

        public void onGroupsChanged();
    }

    /**
     * LiveData delivers favorite rows here. The work is moved to the handler thread, where members
     * are resolved and favoriteItems is rebuilt before listeners are told.
     */
    private final Observer<List<FavoriteData>> favoriteObserver = new Observer<List<FavoriteData>>() {
        @Override
        public void onChanged(final List<FavoriteData> favoriteDatas) {
            TrtcLog.debug(TAG, "mFavoriteObserver 즐겨찾기 데이터 변경이 발생 하였습니다. size " + favoriteDatas.size());
            ThreadUtils2.runOnHandlerThread(handler, new Runnable() {
                @Override
                public void run() {
                    updateFavorites(favoriteDatas);
                    notifyFavoritesChanged();
                }
            });
        }
    };
    /**
     * Every reload and database write in this class is posted to this handler, so cache rebuilds
     * run one at a time in posting order.
     */
    private final Handler handler;


    /**
     * Listeners are always called on the main thread, even though the caches are rebuilt on the
     * handler thread.
     */
    private void notifyGroupsChanged() {
        ThreadUtils2.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                for (ContactChangeListener contactChangeListener : listeners) {
                    contactChangeListener.onGroupsChanged();
                }


            }
        });
    }

    /**
     * Creates the empty caches and registers the bridge that turns SeoroContactDB events into
     * reloads.
     */
    private ContactDbManager() {
        contactsById = new LongSparseArray<>();
        allContacts = Collections.synchronizedList(new ArrayList<ChosungMatch>());

        contacts = Collections.synchronizedList(new ArrayList<ChosungMatch>());
        specialContacts = Collections.synchronizedList(new ArrayList<ChosungMatch>());

        historyItems = Collections.synchronizedList(new ArrayList<ChosungMatch>());
        favoriteItems = Collections.synchronizedList(new ArrayList<ChosungMatch>());
        groupItems = Collections.synchronizedList(new ArrayList<ChosungMatch>());
        contactsByUid = new HashMap<>();


        // Every event except onLoadComplete is posted to the handler thread, then followed by the
        // matching reload and notification. onLoadComplete runs its reloads directly.
        SeoroContactDB.ContactChangeListener contactChangeListener = new SeoroContactDB.ContactChangeListener() {

            @Override
            public void onFavoriteChanged() {
                TrtcLog.debug(TAG, "");
                ThreadUtils2.runOnHandlerThread(handler, new Runnable() {
                    @Override
                    public void run() {
                        reloadFavorites();
                        notifyFavoritesChanged();
                    }
                });
            }

            @Override
            public void onLoadComplete() {

                TrtcLog.debug(TAG, "Start");
                // The order matters. reloadAllContacts fills contactsById, which reloadContacts
                // reads to copy OEM names. reloadContacts then fills contactsByUid, which the
                // history, favorite and group loaders use to resolve member uids.
                reloadAllContacts();
                reloadContacts();
                reloadHistories();


                reloadFavorites();
                loadGroupItems();


                // Set only after every cache is loaded, so a true isInitialized() means the
                // getters return full data. startSync also reads it to skip a second sync.
                initialized = true;
                TrtcLog.debug(TAG, "End. All Initialized");

                notifyInitialized();
            }

            @Override
            public void onContactsChanged() {
                TrtcLog.debug(TAG, "");
                ThreadUtils2.runOnHandlerThread(handler, new Runnable() {
                    @Override
                    public void run() {
                        // Both lists are reloaded because service contacts take their
                        // preferredName from the OEM contacts.
                        reloadAllContacts();
                        reloadContacts();
                        notifyContactsChanged();
                    }
                });
            }

            @Override
            public void onHistoryChanged() {
                TrtcLog.debug(TAG, "");
                ThreadUtils2.runOnHandlerThread(handler, new Runnable() {
                    @Override
                    public void run() {
                        reloadHistories();
                        notifyHistoriesChanged();
                    }
                });
            }

            @Override
            public void onB2bGroupsChanged() {
                TrtcLog.debug(TAG, "");
                ThreadUtils2.runOnHandlerThread(handler, new Runnable() {
                    @Override
                    public void run() {
                        loadGroupItems();
                        notifyGroupsChanged();
                    }
                });
            }
        };

        SeoroContactDB.getInstance().setContactChangeListener(contactChangeListener);

        handler = new Handler(ThreadUtils2.getOrCreateLooper("SeoroContactDB"));
    }

    private void notifyContactsChanged() {
        ThreadUtils2.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                for (ContactChangeListener contactChangeListener : listeners) {
                    contactChangeListener.onContactsChanged();
                }
            }
        });
    }

    private void notifyFavoritesChanged() {
        ThreadUtils2.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                for (ContactChangeListener contactChangeListener : listeners) {
                    contactChangeListener.onFavoritesChanged();
                }
            }
        });
    }

    private void notifyHistoriesChanged() {
        ThreadUtils2.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                for (ContactChangeListener contactChangeListener : listeners) {
                    contactChangeListener.onHistoryChanged();
                }
            }
        });
    }

    private void notifyInitialized() {
        ThreadUtils2.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                for (ContactChangeListener contactChangeListener : listeners) {
                    contactChangeListener.onInitialized();
                }
            }
        });

    }

    private List<ContactGroup> loadGroups() {
        List<ContactGroup> data = SeoroContactDB.getInstance().getB2bGroupDao().getAll();

        // Fills each group's contacts list in place before the list is returned.
        resolveGroupMembers(data);

        return data;
    }

    private List<HistoryData> loadHistories() {
        TrtcLog.debug(TAG, "start");

        List<HistoryData> data = SeoroContactDB.getInstance().getHistoryDao().getAllHistory();

        resolveHistoryMembers(data);

        TrtcLog.debug(TAG, "end");
        return data;
    }

    public static ContactDbManager getInstance() {
        return SingletonHolder.instance;
    }


    /**
     * Rebuilds groupItems. A group whose resolved contacts list is null or empty is left out of
     * the items but stays in groups.
     */
    private void loadGroupItems() {
        groups = Collections.synchronizedList(loadGroups());
        groupItems.clear();


        for (ContactGroup contactGroup : this.groups) {
            List<ContactEntry> contacts = contactGroup.contacts;
            if (contacts != null && contacts.size() > 0) {
                groupItems.add(new ChosungMatch(contactGroup));
            }
        }
    }

    private void reloadFavorites() {
        updateFavorites(null);
    }

    /**
     * With null, favorites are fetched from the DAO and resolved. With a list, as the LiveData
     * observer passes, that list's members are resolved in place and the list becomes the cache.
     * Either way favoriteItems is rebuilt with one entry per favorite, in list order.
     */
    private void updateFavorites(List<FavoriteData> favoriteDataList) {
        if (favoriteDataList == null) {
            this.favorites = Collections.synchronizedList(fetchFavorites());
        } else {
            resolveFavoriteMembers(favoriteDataList);
            this.favorites = Collections.synchronizedList(favoriteDataList);
        }

        favoriteItems.clear();

        for (FavoriteData favoriteData : this.favorites) {
            favoriteItems.add(new ChosungMatch(favoriteData));
        }

    }

    private void reloadHistories() {
        TrtcLog.debug(TAG, "start");
        histories = Collections.synchronizedList(loadHistories());
        historyItems.clear();
        for (HistoryData history : histories) {
            historyItems.add(new ChosungMatch(history));
        }
        TrtcLog.debug(TAG, "end");
    }

    /**
     * A service contact whose contactId matches an OEM contact takes that contact's preferredName.
     * An inactive one whose preferred name is "UNKNOWN" still goes into contactsByUid, but into
     * neither list.
     */
    private void reloadContacts() {
        TrtcLog.debug(TAG, "start");

        List<ContactEntry> data = SeoroContactDB.getInstance().getServiceContacts();

        contacts.clear();
        specialContacts.clear();

        // The map is built locally and then swapped in under the lock, so a reader of
        // contactsByUid sees either the old set or the new one.
        final HashMap<String, ContactEntry> byUid = new HashMap<>();
        for (ContactEntry contact : data) {
            // Relies on reloadAllContacts having filled contactsById first.
            final ContactEntry oemContact = contactsById.get(contact.contactId);
            if (oemContact != null) {
                contact.preferredName = oemContact.preferredName;
            }
            // If two contacts share a uniqueKey, the later one in the data wins.
            byUid.put(contact.uniqueKey, contact);

            // For example, an active contact is listed, an inactive contact named "A" is listed,
            // and an inactive contact named "UNKNOWN" is skipped.
            if (contact.isActive()
                    || !contact.getPreferredName().equals("UNKNOWN")) {
                // 활성 상태가 아니면서 이름이 UNKNOWN인 연락처는 목록에서 제외
                if (contact.kind == 4) {
                    // Kind 4 contacts are kept apart and are reachable only through
                    // getSpecialContacts().
                    specialContacts.add(new ChosungMatch(contact));

                } else {
                    contacts.add(new ChosungMatch(contact));
                }
            }
        }

        synchronized (contactsByUid) {
            contactsByUid.clear();
            contactsByUid.putAll(byUid);
        }

        TrtcLog.debug(TAG, "end");
    }

    private void reloadAllContacts() {
        TrtcLog.debug(TAG, "start");
        // contactsById is a plain LongSparseArray with no lock. The shown code only touches it
        // from handler runnables and from onLoadComplete.
        ThreadUtils2.checkHandlerThread(handler);

        contactsById.clear();
        allContacts.clear();

        List<ContactEntry> data = SeoroContactDB.getInstance().getOemContacts();
        for (ContactEntry contact : data) {
            contactsById.put(contact.contactId, contact);
            allContacts.add(new ChosungMatch(contact));
        }

        TrtcLog.debug(TAG, "end");
    }


    /**
     * Empty uids are skipped with a warning. Every other uid appends one ContactEntry to the
     * group's contacts.
     */
    private void resolveGroupMembers(List<ContactGroup> contactGroupData) {

        for (ContactGroup contactGroup : contactGroupData) {
            for (String uid : contactGroup.getExtraNumbers()) {
                if (TextUtils.isEmpty(uid)) {
                    TrtcLog.warning(TAG, "B2bGroupData " + contactGroup.name + " has NULL uid");
                    continue;
                }
                resolveMember(contactGroup, uid);
            }
        }
    }

    /**
     * Appends the entry for uid to contactItem.contacts. The own user gets a fresh entry built
     * from the saved cid, with no lookup. Any other uid is looked up through getContact, which
     * tries the cache and then the database.
     */
    private void resolveMember(BaseContactItem contactItem, String uid) {


        ContactEntry serviceContact;
        if (AuthManager.isCurrentUser(uid)) {
            final String cid = ProfileManager.getInstance().getSavedCid();
            CommonUtils.assertCondition(cid != null);

            serviceContact = createServiceContact(cid);

        } else {
            serviceContact = getContact(uid);

            if (serviceContact == null) {
                // On a miss, ContactNameResolver is asked about the uid, and the lookup is
                // then tried once more.
                ContactNameResolver.getInstance().getNameByUserId(uid, null);

                serviceContact = getContact(uid);
            }
        }

        if (serviceContact == null) {
            TrtcLog.error(TAG, "serviceContact is null. uid: " + uid);
            CommonUtils.assertCondition(false);
        }


        contactItem.contacts.add(serviceContact);

    }

    /**
     * Each uid in history.numbers appends one member, in order and with repeats kept.
     */
    private void resolveHistoryMembers(List<HistoryData> list) {
        for (HistoryData history : list) {
            for (String uid : history.numbers) {
                resolveMember(history, uid);
            }
        }
    }

    /**
     * Must run on the main thread, the same thread on which notifications walk listeners. A
     * listener already present is not added again.
     */
    public void addListener(ContactChangeListener contactChangeListener) {
        ThreadUtils2.checkMainThread();

        if (!listeners.contains(contactChangeListener)) {
            listeners.add(contactChangeListener);
            CommonUtils.checkListLeak(listeners);
        }
    }

    public void sendContactRequest(final String mdn, final String uid, final String cid, final int userType) {
        // 친구추가
        ThreadUtils2.runOnHandlerThread(handler, new Runnable() {
            @Override
            public void run() {
                TrtcLog.debug(TAG, "mdn " + mdn + ", cid: " + cid + ", uid: " + uid + " userType: " + userType);
                Subscriber subscriber = new Subscriber();
                subscriber.userId = uid;
                CidImage cidImage = new CidImage();
                cidImage.cid = cid;
                subscriber.profile = cidImage;
                subscriber.mdn = mdn;
                subscriber.userType = userType;

                SeoroContactDB.getInstance().addFriend(subscriber);

            }
        });
    }


    /**
     * Entry for the own user. Its name is the given cid, its contactId is the fixed value -3, it
     * has no numbers, and its uniqueKey is the logged-in user's id.
     */
    ContactEntry createServiceContact(String cid) {
        ContactEntry contact = new ContactEntry();
        contact.preferredName = cid;
        contact.contactId = -3L;
        contact.numbers = new ArrayList<>();

        final AuthManager authManager = AuthManager.getInstance();
        contact.uniqueKey = authManager.getUserId();

        return contact;
    }

    /**
     * Does nothing unless there is a display name or a positive userType. A known uid is updated
     * in place and written back: kind changes only when userType is above 0, and name changes only
     * when displayName is non-empty. An unknown uid gets a new service contact. updateContact
     * passes -1, so from there only the name can change.
     */
    public void saveContact(String uid, String displayName, int userType) {
        TrtcLog.debug(TAG, "userId: " + uid + ", cid: " + displayName + ", memberType: " + userType);
        if (!TextUtils.isEmpty(displayName) || userType > 0) {
            ContactEntry contact = getContact(uid);
            if (contact == null) {
                SeoroContactDB.getInstance().createUnknownServiceContact(uid, displayName, userType);
            } else {
                contact.uniqueKey = uid;

                if (userType > 0) {
                    contact.kind = userType;
                }

                if (!TextUtils.isEmpty(displayName)) {
                    contact.name = displayName;
                }

                SeoroContactDB.getInstance().updateServiceContact(contact);
            }
        }
    }

    /**
     * Keeps a call member for the contacts: its profile (cid), or the name given when it has none,
     * is saved as the member's contact name, and a member not known yet gets a service contact.
     * The own user is left out.
     */
    @Override
    public void updateContact(String userId, String name, String profileInfo) {
        if (AuthManager.isCurrentUser(userId)) {
            return;
        }
        saveContact(userId, TextUtils.isEmpty(profileInfo) ? name : profileInfo, -1);
    }

    public void unobserveFavorites() {
        // LiveData observers may only be added or removed on the main thread.
        ThreadUtils2.checkMainThread();

        SeoroContactDB.getInstance().getFavoriteDao().getAllLiveData().removeObserver(favoriteObserver);
    }

    /**
     * Runs on the handler thread. Each item to delete is looked up by its timestamp and deleted.
     * Changed items then get favoriteId 0, -1, -2 and so on in list order, so items A, B, C get 0,
     * -1 and -2. An item not found is skipped but still uses up an id.
     */
    public void reorderFavorites(final List<FavoriteData> sortedListDeleteItem, final List<FavoriteData> sortedListChangeItem, final ReorderCallback callback) {
        ThreadUtils2.runOnHandlerThread(handler, new Runnable() {
            @Override
            public void run() {
                // 삭제된 아이템을 전송해서 DB삭제
                ArrayList<FavoriteData> deleteSortedlist = new ArrayList<FavoriteData>(sortedListDeleteItem);
                for (FavoriteData favoriteData : deleteSortedlist) {
                    FavoriteData deleteHistomemory = SeoroContactDB.getInstance().getFavoriteDao().findById(favoriteData.timestamp);
                    SeoroContactDB.getInstance().deleteFavoriteGroup(deleteHistomemory);
                }

                // 변경된 아이템을 전송해서 favoriteId 변경함. ( favoriteId역순으로 변경 )
                int favoriteId = 0;
                ArrayList<FavoriteData> changeSortedlist = new ArrayList<FavoriteData>(sortedListChangeItem);
                for (FavoriteData favoriteData : changeSortedlist) {
                    FavoriteData changeFavoriteMemory = SeoroContactDB.getInstance().getFavoriteDao().findById(favoriteData.timestamp);

                    if (changeFavoriteMemory != null) {
                        changeFavoriteMemory.favoriteId = favoriteId;
                        SeoroContactDB.getInstance().getFavoriteDao().update(changeFavoriteMemory);
                    }

                    favoriteId--;   // favoriteId가 - 음수로 들어가므로 역순으로 됨.
                }

                // Called on the handler thread, not the main thread.
                callback.onComplete();
            }
        });
    }

    /**
     * Only the database row is deleted here. Unlike deleteHistory, this method does no reload and
     * no notification.
     */
    public void deleteFavorite(final FavoriteData favorite) {
        ThreadUtils2.runOnHandlerThread(handler, new Runnable() {
            @Override
            public void run() {
                SeoroContactDB.getInstance().deleteFavoriteGroup(favorite);
            }
        });
    }

    /**
     * Deletes, reloads and notifies on the same thread, so listeners see a cache without the
     * removed item.
     */
    public void deleteHistory(final HistoryData history) {
        ThreadUtils2.runOnHandlerThread(handler, new Runnable() {
            @Override
            public void run() {
                TrtcLog.debug(TAG, "deleteHistory " + String.valueOf(history));
                SeoroContactDB.getInstance().getHistoryDao().deleteHistory(history);
                reloadHistories();
                notifyHistoriesChanged();
            }
        });
    }

    public void deleteHistories(final ArrayList<HistoryData> deleted) {
        // A null or empty list returns at once and posts nothing. String concatenation prints a
        // null list as "null".
        if (deleted == null || deleted.size() == 0) {
            TrtcLog.debug(TAG, "list size is 0. ignored " + deleted);
            return;
        }

        ThreadUtils2.runOnHandlerThread(handler, new Runnable() {
            @Override
            public void run() {
                TrtcLog.debug(TAG, "deleteHistory " + String.valueOf(deleted));
                SeoroContactDB.getInstance().getHistoryDao().deleteHistoryList(deleted);
                reloadHistories();
                notifyHistoriesChanged();
            }
        });
    }

    /**
     * Each getter returns a new ArrayList. Copying a synchronized list holds its lock during the
     * copy, and callers can change the copy without touching the cache.
     */
    public List<ChosungMatch> getGroups() {
        return new ArrayList<>(groupItems);
    }

    public List<ChosungMatch> getSpecialContacts() {
        return new ArrayList<>(specialContacts);
    }


    /**
     * 즐겨찾기 목록을 받는다.
     */
    public List<ChosungMatch> getFavorites() {
        return new ArrayList<>(favoriteItems);
    }

    public List<ChosungMatch> getHistories() {
        return new ArrayList<>(historyItems);
    }

    public List<ChosungMatch> getContacts() {
        return new ArrayList<>(contacts);
    }


    public List<ChosungMatch> getAllContacts() {
        return new ArrayList<>(allContacts);
    }

    /**
     * Looks in the cache first, under contactsByUid's lock, and then queries the DAO directly.
     * Returns whatever the DAO gives when the cache has no entry.
     */
    public ContactEntry getContact(String uid) {

        ContactEntry contactEntry;
        synchronized (contactsByUid) {
            contactEntry = contactsByUid.get(uid);
        }
        if (contactEntry != null)
            return contactEntry;

        return SeoroContactDB.getInstance().getServiceContactDao().getByUid(uid);
    }

    /**
     * 즐겨찾기 데이터 목록을 받는다.
     */
    public List<FavoriteData> getFavoriteContacts() {

        // favorites is null before the first load and after reset. An empty list is returned in
        // that case.
        if (favorites == null)
            return new ArrayList<>();

        return new ArrayList<>(favorites);
    }

    public int getFavoriteCount() {
        // Reading the field once into a local means a reset that nulls it between the check and
        // size() cannot cause a NullPointerException.
        List<FavoriteData> favoriteList = favorites;
        if (favoriteList == null)
            return 0;
        return favoriteList.size();
    }

    /**
     * Reads all favorite rows from the DAO and fills each one's contacts with resolved members
     * before returning them.
     */
    public List<FavoriteData> fetchFavorites() {

        List<FavoriteData> data = SeoroContactDB.getInstance().getFavoriteDao().getAllEntries();

        resolveFavoriteMembers(data);

        return data;
    }

    public List<HistoryData> getHistoryList() {
        if (histories == null)
            return new ArrayList<>();

        return new ArrayList<>(histories);
    }

    /**
     * Same as resolveContact with no cid.
     */
    public ContactEntry resolveContactByUid(String uid) {
        return resolveContact(uid, null);
    }

    /**
     * For the current user, a cached entry is used if there is one; otherwise an entry is built
     * from ProfileManager.getCid(). Any other uid always goes through ContactNameResolver
     * before the lookup.
     */
    public ContactEntry resolveContact(String uid, String cid) {
        ContactEntry item;
        if (AuthManager.isCurrentUser(uid)) {

            item = getContact(uid);
            if (item == null) {
                final String currentCid = ProfileManager.getInstance().getCid();
                item = createServiceContact(currentCid);
            }
        } else {
            ContactNameResolver.getInstance().getNameByUserId(uid, cid);
            item = getContact(uid);
        }
        CommonUtils.assertCondition(item != null);

        return item;
    }


    /**
     * Works only for a logged-in user. Favorite observation starts at once on the calling thread,
     * which observeFavorites requires to be main. The database sync is posted to the handler and
     * skipped once initialized is true, so a repeated call only registers the observer again.
     */
    public void startSync() {
        if (!AuthManager.getInstance().isLoggedIn())
            return;

        observeFavorites();

        ThreadUtils2.runOnHandlerThread(handler, new Runnable() {
            @Override
            public void run() {
                if (initialized)
                    return;

                SeoroContactDB.getInstance().startSync();
            }
        });

    }

    public void observeFavorites() {
        ThreadUtils2.checkMainThread();

        // Removing the observer before observing keeps a single registration when this runs more
        // than once.
        SeoroContactDB.getInstance().getFavoriteDao().getAllLiveData().removeObserver(favoriteObserver);
        SeoroContactDB.getInstance().getFavoriteDao().getAllLiveData().observe(ProcessLifecycleOwner.get(), favoriteObserver);


    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Fills each favorite's contacts list in place from its numbers and returns the same list
     * object.
     */
    List<FavoriteData> resolveFavoriteMembers(List<FavoriteData> data) {

        for (FavoriteData favoriteData : data) {
            for (String uid : favoriteData.numbers) {
                resolveMember(favoriteData, uid);
            }
        }


        return data;
    }


    /**
     * Returns null for an empty uid list without touching the database. Otherwise it builds the
     * row, storing da in callCount and averageRTT in sortIndex, and inserts or updates it on the
     * caller's thread.
     */
    public HistoryData makeHistoryData(String type, int da, ArrayList<String> historyUIDList, long startTime, long endTime, int state, int averageRTT, String number, String displayLabel) {

        if (historyUIDList.isEmpty()) {
            TrtcLog.error(TAG, "makeHistoryData historyUIDList size is 0");
            return null;
        }

        TrtcLog.debug(TAG, "makeHistoryData state: " + state);
        HistoryData historyData = new HistoryData();
        historyData.direction = type;
        historyData.callCount = da;
        historyData.numbers = historyUIDList;
        historyData.startTime = startTime;
        historyData.lastTime = endTime;
        historyData.mode = state;
        historyData.number = number;
        historyData.sortIndex = averageRTT;
        historyData.displayLabel = displayLabel;

        SeoroContactDB.getInstance().insertOrUpdateHistory(historyData);
        return historyData;
    }

    public void removeListener(ContactChangeListener contactChangeListener) {
        ThreadUtils2.checkMainThread();

        listeners.remove(contactChangeListener);
    }

    /**
     * Stops favorite observation at once on the main thread. Then, on the handler thread, it
     * clears every cache, nulls the backing lists and clears initialized so a later startSync
     * loads again, and finally resets SeoroContactDB. No listener is notified.
     */
    public void reset() {
        unobserveFavorites();

        ThreadUtils2.runOnHandlerThread(handler, new Runnable() {
            @Override
            public void run() {
                TrtcLog.warning(TAG, "reset");

                initialized = false;

                contactsById.clear();
                allContacts.clear();

                contacts.clear();
                specialContacts.clear();

                historyItems.clear();
                favoriteItems.clear();
                groupItems.clear();

                synchronized (contactsByUid) {
                    contactsByUid.clear();
                }

                if (histories != null) {
                    histories.clear();
                    histories = null;
                }

                if (favorites != null) {
                    favorites.clear();
                    favorites = null;
                }

                if (groups != null) {
                    groups.clear();
                    groups = null;
                }


                SeoroContactDB.getInstance().resetAll();

            }
        });

    }

    /**
     * Only posts SeoroContactDB.resumeSync() to the handler thread. Nothing is cleared in this
     * method itself.
     */
    public void clearDatabase() {
        ThreadUtils2.runOnHandlerThread(handler, new Runnable() {
            @Override
            public void run() {
                SeoroContactDB.getInstance().resumeSync();
            }
        });
    }

}
