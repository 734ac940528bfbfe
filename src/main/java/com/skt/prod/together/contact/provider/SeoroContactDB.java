/*
 * Keeps a Room database of service contacts, favorite groups, history records and b2b groups in
 * step with the phone's contact provider and the server. ContactHelper loads come back through
 * listeners and are reposted onto one handler thread. There, provider contacts are written as
 * service-contact rows and sent as subscriber queries, and the answers return through addFriends.
 * Server calls that did not succeed are sent again by the reSync methods during a restart load.
 * The singleton must come from getInstance, which sets the context and preferences the sync
 * methods read. A single ContactChangeListener and a list of SyncStateListeners hear about each
 * change.
 */
package com.skt.prod.together.contact.provider;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.sqlite.SQLiteConstraintException;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.Editable;
import android.util.Log;
import android.widget.EditText;

import androidx.core.content.ContextCompat;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import com.skt.prod.together.R;
import com.skt.prod.together.application.EncryptedPreferenceManager;
import com.skt.prod.together.application.TRTCGroupApplication;
import com.skt.prod.together.contact.provider.dao.B2bGroupDao;
import com.skt.prod.together.contact.provider.dao.FavoriteDao;
import com.skt.prod.together.contact.provider.dao.ServiceContactDao;
import com.skt.prod.together.contact.provider.dao.HistoryDao;
import com.skt.prod.together.contact.provider.data.ContactEntry;
import com.skt.prod.together.contact.provider.data.ContactGroup;
import com.skt.prod.together.contact.provider.data.FavoriteData;
import com.skt.prod.together.contact.provider.data.HistoryData;
import com.skt.prod.together.contact.provider.load.ContactHelper;
import com.skt.prod.together.service.AuthManager;
import com.skt.prod.together.service.ContactManager;
import com.skt.prod.together.service.ZalviTiaClientManager;
import com.skt.prod.together.service.api.Friend;
import com.skt.prod.together.service.api.Subscriber;
import com.skt.prod.together.utils.AndroidUtils;
import com.skt.prod.together.utils.PhoneNumberHelper;
import com.skt.trtc.EngineFactory;
import com.skt.trtc.TrtcLog;
import com.skt.trtc.utils.CommonUtils;
import com.skt.trtc.utils.ThreadUtils2;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Room implements the abstract DAO getters. Sync steps are serialized on handler, while the cache
 * map and the pending-add list carry their own locks because other threads read or fill them.
 */
public abstract class SeoroContactDB extends RoomDatabase {

    private static final String TAG = "SeoroContactDB";

    /**
     * Double-checked locking in getInstance relies on this being volatile, so another thread never
     * sees a half-built instance; it holds the application context, not an Activity.
     */
    @SuppressLint("StaticFieldLeak")
    private static volatile SeoroContactDB instance = null;

    /**
     * Set by getInstance right after the database is built, never by the constructor; observers
     * and loaders read it, so an instance made any other way has it null.
     */
    Context context;

    /**
     * Changed only by setSyncState on the handler thread; it stays NONE until the first sync
     * starts.
     */
    private SyncState syncState = SyncState.NONE;

    /**
     * Holds the two sync timestamps under SYNCTIMEFORFULL and SYNCTIME, where -1 stands for never.
     */
    private EncryptedPreferenceManager prefs;

    /**
     * Non-null only while the two observers are registered; registerContactsObservers checks it
     * for null before registering, and unregisterContactsObservers resets it.
     */
    private ContentResolver contentResolver = null;

    private ContactsObserver contactsObserver;
    private DeletedContactsObserver deletedContactsObserver;
    private final List<SyncStateListener> syncStateListeners = new ArrayList<>();
    ContactChangeListener contactChangeListener;

    /**
     * Keyed by number and guarded by its own monitor, because getOemContacts copies it on the
     * caller's thread while the handler thread clears and refills it.
     */
    private final Map<String, ContactEntry> cacheContactMap = new HashMap<>();
    /**
     * Set to the service table's row count on a preload and to -1 on a normal cache load.
     */
    private int oemContactCount;
    /**
     * Contacts waiting for the next batched subscriber query; guarded by its own monitor because
     * onContactAdded and the flush runnable both touch it.
     */
    private final List<ContactEntry> addFriendsList = new ArrayList<>();
    /**
     * Time of the last immediate flush; it starts at 0, so the first added contact is flushed at
     * once.
     */
    private long lastFlushTime;

    private final ContactHelper.ContactListener fullLoadListener = new ContactsChangeHandler(this);

    /**
     * Runs after a restart load of provider changes: it preloads the cache, pulls favorite friends
     * from the server, and then, on handler, merges server data, resends pending work and starts a
     * diff load and a delete load.
     */
    private final ContactHelper.ContactListener restartLoadListener = new ContactHelper.ContactListener() {
        @Override
        public void onContactsLoaded(
                List<ContactEntry> loadedContacts, List<ContactEntry> deletedContacts) {
            // Login is checked here and again inside the server callback, because the server call
            // can finish after a logout.
            if (!AuthManager.getInstance().isLoggedIn()) {
                TrtcLog.warning(TAG, "mOnRestartLoadListener auth failed");
                return;
            }

            TrtcLog.debug(TAG, "");
            // A preload caches the getFavorites rows and records the row count before the server
            // answer arrives.
            loadContactCache(true);
            ContactManager.getInstance().getFavoriteFriends(new ContactManager.FriendListCallback() {
                @Override
                public void onResult(boolean success, List<Friend> friendsList) {
                    ThreadUtils2.runOnHandlerThread(handler, new Runnable() {
                        @Override
                        public void run() {
                            if (!AuthManager.getInstance().isLoggedIn()) {
                                TrtcLog.warning(TAG, "Auth failed");
                                return;
                            }

                            // A failed friend fetch only skips the merge; the group sync,
                            // subscriber query and retries below still run.
                            if (success) {
                                syncFriendsFromServer(friendsList);
                            }

                            if (ZalviTiaClientManager.getInstance().isNotZalviTiaUser()) {
                                syncFavoriteGroups();
                            }

                            // Rows from getPending and the provider contacts this load found go
                            // out together in one subscriber query.
                            List<ContactEntry> contactList = getServiceContactDao().getPending();

                            // add oem contacts directly
                            if (loadedContacts != null) {
                                contactList.addAll(loadedContacts);
                            }

                            fetchSubscribers(contactList);

                            // A diff load and a delete load pick up provider changes that the
                            // observers did not report; their listeners repost the results to
                            // handler.
                            ContactHelper.createHelper(context, diffLoadListener, ContactHelper.LoadType.DIFFLOAD).load();
                            ContactHelper.createHelper(context, deleteLoadListener, ContactHelper.LoadType.DELETELOAD).load();

                            reSyncFavoriteGroupsByFailed();
                            reSyncFailedContacts();
                            // loadContactCache asserts that the device is a phone, so other
                            // devices get onLoadComplete directly instead of a cache reload.
                            if (AndroidUtils.isPhone()) {
                                loadContactCache(false);
                            } else {
                                if (contactChangeListener != null) {
                                    contactChangeListener.onLoadComplete();
                                }
                            }
                        }
                    });
                }
            });
        }
    };

    /**
     * Sends one subscriber query for every contact queued by onContactAdded since the previous
     * flush.
     */
    private final Runnable flushAddContactRunnable =
            new Runnable() {
                @Override
                public void run() {
                    TrtcLog.debug(TAG, "mFlushAddContactRunnale mAddFriendsList " + addFriendsList.size());
                    List<ContactEntry> uploadList;

                    // The queue is copied and cleared under the lock, so contacts added while the
                    // server call runs go into the next batch, not this one.
                    synchronized (addFriendsList) {
                        uploadList = new ArrayList<>(addFriendsList);
                        addFriendsList.clear();
                    }

                    fetchSubscribers(uploadList);
                }
            };

    /**
     * Receives diff loads; updated contacts are applied before deleted ones, and both run on
     * handler because the sync methods check they are on it.
     */
    final ContactHelper.ContactListener diffLoadListener = new ContactHelper.ContactListener() {
        @Override
        public void onContactsLoaded(
                List<ContactEntry> updateChangeList,
                List<ContactEntry> deleteContactList) {
            ThreadUtils2.runOnHandlerThread(handler, new Runnable() {
                @Override
                public void run() {
                    syncUpdatedOemContacts(updateChangeList);
                    deleteOemContacts(deleteContactList);
                }
            });
        }
    };

    /**
     * Receives delete loads; only the deleted list is used, the loaded list is ignored.
     */
    final ContactHelper.ContactListener deleteLoadListener = new ContactHelper.ContactListener() {
        @Override
        public void onContactsLoaded(List<ContactEntry> loadedContactList, List<ContactEntry> deleteContactList) {
            ThreadUtils2.runOnHandlerThread(handler, new Runnable() {
                @Override
                public void run() {
                    deleteOemContacts(deleteContactList);
                }
            });
        }
    };

    /**
     * Single looper thread named after TAG; sync steps and server callbacks are reposted here, so
     * database writes from them run one after another.
     */
    final Handler handler = new Handler(ThreadUtils2.getOrCreateLooper(TAG));

    SeoroContactDB() {}

    /**
     * Built with a null Handler, so onChange runs on a binder thread; startDiffLoad starts the
     * load there and diffLoadListener moves the results onto handler.
     */
    private class ContactsObserver extends ContentObserver {
        ContactsObserver() {
            super(null);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            TrtcLog.info(TAG, "onChange ContactsContract.Contacts : " + selfChange);

            startDiffLoad(context);
        }
    }

    /**
     * Same threading as ContactsObserver: the delete load starts on the binder thread and
     * deleteLoadListener reposts its results to handler.
     */
    private class DeletedContactsObserver extends ContentObserver {
        DeletedContactsObserver() {
            super(null);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            TrtcLog.info(TAG, "onChange ContactsContract.DeletedContacts : " + selfChange);

            startDeleteLoad(context);
        }
    }

    /**
     * In this class STARTED is set when a full or restart sync begins, ALL_DONE on tablets once
     * favorite group names arrive, and GET_SUBSCRIBER_FAIL or GET_FAVORITE_FAIL when those server
     * calls fail.
     */
    public enum SyncState {
        NONE,
        STARTED,
        ALL_DONE,
        GET_SUBSCRIBER_FAIL,
        ADD_FRIEND_LIST_FAIL,
        GET_FAVORITE_FAIL,
    }

    public interface SyncStateListener {
        void onSyncStateChanged(SyncState syncState);
    }

    /**
     * Only one listener is held and setContactChangeListener replaces it; callbacks come from the
     * handler thread and also straight from some server callbacks.
     */
    public interface ContactChangeListener {
        void onContactsChanged();

        void onFavoriteChanged();

        void onHistoryChanged();

        void onLoadComplete();

        void onB2bGroupsChanged();
    }

    /**
     * Builds the database once under the class lock and fills context and prefs before publishing
     * it, so no caller gets an instance without them.
     */
    public static SeoroContactDB getInstance() {
        if (instance == null) {
            synchronized (SeoroContactDB.class) {
                if (instance == null) {
                    TRTCGroupApplication application = TRTCGroupApplication.getInstance2();
                    SeoroContactDB database = createDatabase(application);
                    database.context = application;
                    // The preference store is named after TAG, so both sync stamps live in one
                    // encrypted store.
                    database.prefs = new EncryptedPreferenceManager(TAG);
                    instance = database;
                }
            }
        }

        return instance;
    }

    public abstract ServiceContactDao getServiceContactDao();

    abstract FavoriteDao getFavoriteDao();

    abstract HistoryDao getHistoryDao();

    abstract B2bGroupDao getB2bGroupDao();

    /**
     * A first run, a due full sync or a tablet reloads every provider contact; otherwise only
     * changes since the last run are loaded. getLastSyncTime is called here just for its log line
     * and its result is dropped.
     */
    void startSync() {
        TRTCGroupApplication application = TRTCGroupApplication.getInstance2();

        // Tablets always take the full path, and syncFullContacts clears their tables before
        // loading.
        if (!ContactHelper.hasSyncedBefore() || isFullSyncNeeded() || AndroidUtils.isTablet()) {
            syncFullContacts(application);
        } else {
            startRestartLoad(application);
        }

        getLastSyncTime();
    }

    /**
     * Unlike startSync, nothing is loaded when a full sync is not due, so a resume between full
     * syncs only logs the stamps.
     */
    void resumeSync() {
        TRTCGroupApplication application = TRTCGroupApplication.getInstance2();

        if (isFullSyncNeeded()) {
            TrtcLog.debug(TAG, "Resmue시 24시간 지났다면 OEM 컨텍 전체 로딩 시작");
            syncFullContacts(application);
        }

        getLastSyncTime();
    }

    // A full sync is needed when none was done yet or the last one is about a day old.
    private boolean isFullSyncNeeded() {
        // A value of -1 always leads to a full sync. Example: a full sync at 10:00 gives a cutoff
        // of 09:59 the next day; a check before the cutoff returns false, one at or after it
        // returns true.
        long lastFullSyncTime = prefs.getLong("SYNCTIMEFORFULL", -1L);
        TrtcLog.debug(TAG, "isNeedFullSync lastFullSyncTime " + lastFullSyncTime);

        if (lastFullSyncTime != -1L) {
            Date lastFullSyncDate = new Date(lastFullSyncTime);
            TrtcLog.debug(TAG, "isNeedFullSync lastFullSyncDate " + lastFullSyncDate.toString());

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(lastFullSyncDate);
            calendar.add(Calendar.DATE, 1);
            calendar.add(Calendar.MINUTE, -1);

            if (new Date().before(calendar.getTime())) {
                TrtcLog.debug(TAG, "isNeedFullSync 전체 동기화 필요 없음. ");
                return false;
            }
        }

        TrtcLog.debug(TAG, "isNeedFullSync 전체 동기화 필요함. ");
        return true;
    }

    /**
     * resetAll calls this so the next startSync or resumeSync does a full sync.
     */
    private void resetFullSyncTime() {
        prefs.putLong("SYNCTIMEFORFULL", -1L);
    }

    /**
     * SYNCTIMEFORFULL is stamped before the load starts, so the daily check counts this sync even
     * when the load itself fails.
     */
    public void syncFullContacts(Context context) {
        ThreadUtils2.runOnHandlerThread(
                handler,
                new Runnable() {
                    @Override
                    public void run() {
                        // On tablets the service, favorite and b2b tables are wiped so the full
                        // load rebuilds them from scratch.
                        if (AndroidUtils.isTablet()) {
                            clearTables();
                        }
                        setSyncState(SyncState.STARTED);

                        prefs.putLong("SYNCTIMEFORFULL", System.currentTimeMillis());
                        // School users also get their group list refreshed on each full sync.
                        if (ZalviTiaClientManager.getInstance().isSchool()) {
                            ZalviTiaClientManager.getInstance().getGwangjuClient().updateGroupList();
                        }
                        TrtcLog.debug(TAG, "syncServiceContactsForFull start");
                        ContactHelper.createHelper(context, fullLoadListener, ContactHelper.LoadType.FULLLOAD)
                                .load();
                        TrtcLog.debug(TAG, "syncServiceContactsForFull end");
                    }
                });
    }

    /**
     * Stamps only SYNCTIME; the full-sync stamp is left alone, so the daily full sync still comes
     * due on time.
     */
    private void startRestartLoad(Context context) {
        ThreadUtils2.runOnHandlerThread(
                handler,
                new Runnable() {
                    @Override
                    public void run() {
                        setSyncState(SyncState.STARTED);
                        prefs.putLong("SYNCTIME", System.currentTimeMillis());
                        TrtcLog.debug(TAG, "OEM 변경사항 로딩 시작");
                        ContactHelper.createHelper(context, restartLoadListener, ContactHelper.LoadType.RESTARTDOAD)
                                .load();
                        TrtcLog.debug(TAG, "OEM 변경사항 로딩 끝");
                    }
                });
    }

    /**
     * Runs on the caller's thread, which for the observers is a binder thread; diffLoadListener
     * reposts the results to handler.
     */
    private void startDiffLoad(Context context) {
        ContactHelper.createHelper(context, diffLoadListener, ContactHelper.LoadType.DIFFLOAD).load();
    }

    /**
     * Same as startDiffLoad but for deleted contacts, delivered through deleteLoadListener.
     */
    private void startDeleteLoad(Context context) {
        ContactHelper.createHelper(context, deleteLoadListener, ContactHelper.LoadType.DELETELOAD).load();
    }

    /**
     * preLoading true caches the getFavorites rows and records the row count; false caches the
     * getPending rows. The map is cleared first, and onLoadComplete fires only after the lock is
     * released.
     */
    final void loadContactCache(boolean preLoading) {
        CommonUtils.assertCondition(AndroidUtils.isPhone());
        TrtcLog.debug(TAG, "preLoading: " + preLoading);
        ThreadUtils2.runOnHandlerThread(handler, new Runnable() {
            @Override
            public void run() {
                synchronized (cacheContactMap) {
                    cacheContactMap.clear();
                    TrtcLog.debug(TAG, "LoadOemContactTask 실행");
                    List<ContactEntry> oemContacts;
                    if (!preLoading) {
                        oemContacts = getServiceContactDao().getPending();
                        oemContactCount = -1;
                    } else {
                        oemContacts = getServiceContactDao().getFavorites();
                        oemContactCount = getServiceContactDao().getCount();
                    }
                    TrtcLog.debug(TAG, "LoadOemContactTask 에서 캐쉬한 oemContacts " + oemContacts.size());
                    // Rows sharing a number overwrite each other, so the last one read stays in
                    // the cache.
                    for (ContactEntry oemContact : oemContacts) {
                        cacheContactMap.put(oemContact.number, oemContact);
                    }
                }
                if (contactChangeListener != null) {
                    contactChangeListener.onLoadComplete();
                }
                TrtcLog.debug(TAG, "LoadOemContactTask 캐쉬 완료 및 onLoadContact 호출 ");
            }
        });
    }

    void setContactChangeListener(ContactChangeListener listener) {
        TrtcLog.debug(TAG, "");
        // 이때 기존에 설정되어 있던 contactChangeListener가 있을 수도 있으므로 체크하지 않고 무조건 덮어 씌운다.
        contactChangeListener = listener;
    }

    /**
     * Must be called on the main thread, where setSyncState also dispatches; a listener already in
     * the list is not added a second time.
     */
    public void addSyncStateListener(SyncStateListener listener) {
        ThreadUtils2.checkMainThread();

        if (!syncStateListeners.contains(listener)) {
            TrtcLog.debug(TAG, "listener: " + listener);
            syncStateListeners.add(listener);
            CommonUtils.checkListLeak(syncStateListeners);
        }
    }

    public void removeSyncStateListener(SyncStateListener listener) {
        TrtcLog.debug(TAG, "listener: " + listener);
        ThreadUtils2.checkMainThread();

        syncStateListeners.remove(listener);
    }

    /**
     * Observers are removed first so no provider change starts a load while the data is wiped.
     * Then the sync-state listeners, all tables and history, and the full-sync stamp are reset, so
     * the next sync is a full one.
     */
    public void resetAll() {
        TrtcLog.info(TAG, "");
        unregisterContactsObservers();
        clearListeners();
        checkDatabase();
        resetFullSyncTime();
    }

    /**
     * The work runs as AddFriendsTask on handler, after whatever is already queued there.
     */
    public void addFriends(List<Subscriber> subscriberList) {
        ThreadUtils2.runOnHandlerThread(handler, new AddFriendsTask(this, subscriberList));
    }

    void addFriend(Subscriber subscriber) {
        TrtcLog.debug(TAG, "addFriend serviceContact " + subscriber.profile.cid);
        List<Subscriber> list = new ArrayList<>();
        list.add(subscriber);
        addFriends(list);
    }

    /**
     * Handles a subscriber whose uid already has a joined row. When a different row holds the
     * subscriber's MDN the two rows are reconciled; otherwise the uid row takes the subscriber's
     * profile and MDN.
     */
    private void syncContactByUid(
            Subscriber subscriber, ContactEntry serviceContact, List<ContactEntry> addedContactList) {
        TrtcLog.debug(TAG, "serviceContactByUid: " + serviceContact);

        ContactEntry serviceContactByMdn = null;

        // A blank MDN skips the lookup, so the uid row takes the subscriber data with that blank
        // MDN.
        if (subscriber.mdn != null && !subscriber.mdn.trim().isEmpty()) {
            serviceContactByMdn = getServiceContactDao().findByName(subscriber.mdn);
        } else {
            TrtcLog.debug(TAG, "subs.MDN 이 없습니다.");
        }

        // 수신된 MDN이 다른 연락처와 일치하는 경우
        if (serviceContactByMdn != null && serviceContact.sourceIndex != serviceContactByMdn.sourceIndex) {
            if (serviceContactByMdn.kind != 4 && subscriber.getUserType() != 4) {
                // Kind 1 MDN row: a broken copy of it is saved, it takes over the uid and the old
                // uid row is deleted. Any other kind: its fields move into the uid row and it is
                // blanked to UNKNOWN.
                if (serviceContactByMdn.kind == 1) {
                    markContactBroken(serviceContactByMdn);

                    // 같은 MDN을 가지고 있는 Service Contact 의 UID를 변경한다.
                    serviceContactByMdn.uniqueKey = subscriber.userId;
                    applyMemberInfo(subscriber, serviceContactByMdn);
                    addedContactList.add(serviceContactByMdn);

                    removeFromCache(serviceContactByMdn);

                    // 수신된 uid에 해당하는 service contact를 삭제한다.
                    deleteServiceContactLocal(serviceContact);
                } else {
                    // copyTo runs before the reset, so the uid row keeps the MDN row's data and
                    // the MDN row loses it.
                    serviceContactByMdn.copyTo(serviceContact);

                    // 같은 MDN을 가지고 있는 service contact 를 UNKNOWN 상태로 초기화한다.
                    resetToUnknownContact(serviceContactByMdn);
                    addedContactList.add(serviceContactByMdn);

                    applyMemberInfo(subscriber, serviceContact);
                    updateServiceContact(serviceContact);
                    addedContactList.add(serviceContact);
                }

                // Written after either branch, so the MDN row's new uid or its blanked fields
                // reach the database.
                updateServiceContact(serviceContactByMdn);
            } else {
                applyMemberInfo(subscriber, serviceContact);
                serviceContact.setSingleNumber(subscriber.mdn);
                serviceContact.number = subscriber.mdn;
                updateServiceContact(serviceContact);

                addedContactList.add(serviceContact);
            }
        } else {
            applyMemberInfo(subscriber, serviceContact);
            serviceContact.setSingleNumber(subscriber.mdn);
            serviceContact.number = subscriber.mdn;
            updateServiceContact(serviceContact);

            addedContactList.add(serviceContact);
        }
    }

    /**
     * Sets name, visibility 1, kind and joinStatus JOIN_IN; number and uniqueKey are left to the
     * callers.
     */
    private void applyMemberInfo(Subscriber subscriber, ContactEntry serviceContact) {
        TrtcLog.debug(TAG, "cid: " + subscriber.profile.cid + ", memberType: " + subscriber.getUserType());
        serviceContact.name = subscriber.profile.cid;
        serviceContact.visibility = 1;
        serviceContact.kind = subscriber.getUserType();
        serviceContact.joinStatus = "JOIN_IN";
    }

    /**
     * Used when no joined row holds the subscriber's uid. A kind 1 row with the same MDN is taken
     * over when the subscriber is not type 4; otherwise a new row is inserted with the
     * subscriber's uid and MDN.
     */
    private void syncContactByMdn(
            Subscriber subscriber, List<ContactEntry> addedContactList) {
        ContactEntry serviceContactByMdn = null;

        if (subscriber.mdn != null && !subscriber.mdn.trim().isEmpty()) {
            serviceContactByMdn = getServiceContactDao().findByName(subscriber.mdn);
        } else {
            TrtcLog.debug(TAG, "subs.MDN 이 없습니다.");
        }

        TrtcLog.debug(TAG, "serviceContactByMdn " + serviceContactByMdn);

        if (serviceContactByMdn != null
                && serviceContactByMdn.kind == 1
                && subscriber.getUserType() != 4) {
            TrtcLog.debug(TAG, "serviceContactByMdn " + serviceContactByMdn.getNumber());

            // A broken copy is saved only when the row held another uid, so the same subscriber
            // arriving twice adds no extra copies.
            if (!serviceContactByMdn.uniqueKey.equals(subscriber.userId)) {
                markContactBroken(serviceContactByMdn);
            }

            serviceContactByMdn.uniqueKey = subscriber.userId;
            applyMemberInfo(subscriber, serviceContactByMdn);
            updateServiceContact(serviceContactByMdn);
            addedContactList.add(serviceContactByMdn);

            // Once the row carries a uid it is removed from the cache.
            removeFromCache(serviceContactByMdn);
        } else {
            // 새로운 서비스 연락처를 생성한다.
            ContactEntry serviceContact = new ContactEntry();
            serviceContact.uniqueKey = subscriber.userId;
            serviceContact.number = subscriber.mdn;

            applyMemberInfo(subscriber, serviceContact);

            if (serviceContactByMdn == null
                    || serviceContactByMdn.kind != 1
                    || subscriber.getUserType() == 4) {
                // The new row's number list holds just the subscriber's MDN.
                serviceContact.numbers = new ArrayList<>();
                serviceContact.numbers.add(serviceContact.number);
            } else {
                serviceContactByMdn.copyTo(serviceContact);

                resetToUnknownContact(serviceContactByMdn);
                updateServiceContact(serviceContactByMdn);
                addedContactList.add(serviceContactByMdn);

                TrtcLog.debug(TAG, "전화번호를 가진 연락처가 있어 연락처의 전화번호를 제거한다. " + serviceContactByMdn.name());
            }

            // Service Contact Insert
            TrtcLog.debug(TAG, "저장된 연락처가 없어서 Service 연락처로 저장합니다. " + serviceContact.name());
            saveServiceContact(serviceContact);
            // the inserted contact is read back from the database
            ContactEntry newServiceContact = getServiceContactDao().getByUid(serviceContact.uniqueKey);
            // The row read back from the database is added instead of the object that was built,
            // so callers get what Room stored.
            addedContactList.add(newServiceContact);
        }
    }

    /**
     * Returns every row touched for the given subscribers, including both rows of a reconciled
     * pair. The signed-in user's own uid is skipped.
     */
    final List<ContactEntry> createContactsFromSubscribers(List<Subscriber> subsList) {
        List<ContactEntry> addedContactList = new ArrayList<>();

        for (Subscriber subs : subsList) {
            // 수신된 친구 정보가 내 정보인 경우
            if (AuthManager.isCurrentUser(subs.userId)) {
                TrtcLog.debug(TAG, "UserID is MINE. " + subs.userId);
                continue;
            }

            ContactEntry serviceContactByUid = getServiceContactDao().getByUid(subs.userId);
            TrtcLog.debug(TAG, "serviceContactByUid " + serviceContactByUid);

            // A uid row with an unknown join status is deleted and rebuilt through the MDN path
            // instead of being updated in place.
            if (serviceContactByUid == null || serviceContactByUid.hasUnknownJoinStatus()) {
                if (serviceContactByUid != null) {
                    // 같은 Uid의 "Service Contact"가 있는 경우 삭제한다.
                    deleteServiceContactLocal(serviceContactByUid);
                }

                syncContactByMdn(subs, addedContactList);
            } else {
                // 수신된 Uid로 "Service Contact"가 존재하는 경우
                syncContactByUid(subs, serviceContactByUid, addedContactList);
            }
        }

        return addedContactList;
    }

    /**
     * Two stages: the group names come first, then one server call per name. Each answer is
     * upserted with insertOrUpdateFavoriteGroup directly inside its callback, not on handler.
     */
    final void syncFavoriteGroups() {
        // 서버로 부터 favoriteGroup을 조회한다.
        ContactManager.getInstance()
                .getFavoriteGroupNames(
                        new ContactManager.GroupNameListCallback() {
                            @Override
                            public void onResult(boolean success, List<String> favoriteGroupList) {
                                ThreadUtils2.runOnHandlerThread(handler, new Runnable() {
                                    @Override
                                    public void run() {
                                        if (success) {
                                            // On tablets, local groups missing from the server's
                                            // name list are deleted before the per-group fetch,
                                            // and the sync is reported done as soon as the names
                                            // arrive.
                                            if (AndroidUtils.isTablet()) {
                                                setSyncState(SyncState.ALL_DONE);
                                                removeStaleFavoriteGroups(favoriteGroupList);
                                            }

                                            for (String groupName : favoriteGroupList) {
                                                TrtcLog.debug(TAG,
                                                        "GetFavoriteGroupList에서 즐겨찾기 " + groupName + "의 정보를 얻어 옵니다.");
                                                ContactManager.getInstance()
                                                        .getFavoriteGroupInfo(
                                                                groupName,
                                                                new ContactManager.ContactCallback() {
                                                                    @Override
                                                                    public void onResult(
                                                                            boolean success, FavoriteData favoriteData) {
                                                                        if (success) {
                                                                            insertOrUpdateFavoriteGroup(favoriteData);
                                                                        } else {
                                                                            TrtcLog.debug(TAG,
                                                                                    "GetFavoriteGroup " + groupName
                                                                                            + "를 얻어오는 것을 실패 하였습니다. ");
                                                                        }
                                                                    }
                                                                });
                                            }
                                        } else {
                                            TrtcLog.debug(TAG, "GetFavoriteGroupList 얻어오는 것을 실패 하였습니다. ");
                                            setSyncState(SyncState.GET_FAVORITE_FAIL);
                                        }
                                    }
                                });
                            }
                        });
    }

    /**
     * The local row is deleted only after the server confirms; on failure it stays unchanged in
     * the table.
     */
    private void deleteFavoriteGroupOnServer(FavoriteData favoriteData) {
        // Delete FavoriteData Server
        ContactManager.getInstance()
                .deleteFavoriteGroup(
                        favoriteData,
                        new ContactManager.ResultCallback() {
                            @Override
                            public void onResult(boolean success) {
                                if (success) {
                                    TrtcLog.debug(TAG, "deleteFavoriteData 서버에서 삭제 되어 로컬 DB에서 삭제 합니다.");
                                    getFavoriteDao().delete(favoriteData);

                                    if (contactChangeListener != null) {
                                        contactChangeListener.onFavoriteChanged();
                                    }
                                } else {
                                    TrtcLog.debug(
                                            TAG, "deleteFavoriteData 서버에서 삭제 실패하여 로컬 DB에 현상태 유지 합니다. " + favoriteData.status);
                                }
                            }
                        });
    }

    /**
     * Must run on handler. Provider contacts with a name and a usable first number are upserted by
     * that number. Then one subscriber query covers them plus other stored rows whose first number
     * is valid and not already in the batch.
     */
    final void syncAddedOemContacts(List<ContactEntry> oemContactsToAdd) {
        ThreadUtils2.checkHandlerThread(handler);
        TrtcLog.debug(TAG, "추가된 OEM 연락처 Size : " + oemContactsToAdd.size());

        List<ContactEntry> contactListWithSubsUid = new ArrayList<>();
        // An empty input skips the upsert and the listener call, but the getDuplicates rows are
        // still sent.
        if (oemContactsToAdd.size() > 0) {
            for (ContactEntry oemContact : oemContactsToAdd) {
                if (oemContact.preferredName == null
                        || oemContact.preferredName.trim().isEmpty()
                        || oemContact.numbers == null
                        || oemContact.numbers.isEmpty()) {
                    continue;
                }

                /*
                 * 새로 추가된 OEM 연락처를 SubscribersList에 추가한다.
                 */
                oemContact.number =
                        PhoneNumberHelper.getInstance().normalizeNumber(oemContact.numbers.get(0));
                if (AndroidUtils.isBlank(oemContact.number)) {
                    continue;
                }
                contactListWithSubsUid.add(oemContact);
            }

            for (ContactEntry oemContact : contactListWithSubsUid) {
                List<ContactEntry> serviceContacts = getServiceContactDao().search(oemContact.number);

                if (serviceContacts == null || serviceContacts.size() == 0) {
                    addOemContact(oemContact);
                    continue;
                }

                // contact가 존재하는 경우 업데이트 한다.
                for (ContactEntry serviceContact : serviceContacts) {
                    oemContact.copyTo(serviceContact);
                    updateOemContact(serviceContact);
                }
            }
            if (contactChangeListener != null) {
                contactChangeListener.onContactsChanged();
            }
        }

        // The extra rows come from getServiceContacts when something was added and from
        // getDuplicates otherwise.
        List<ContactEntry> contactListForFetchList =
                contactListWithSubsUid.size() > 0
                        ? getServiceContacts()
                        : getServiceContactDao().getDuplicates();

        for (ContactEntry contact : contactListForFetchList) {
            if (contact.numbers == null || contact.numbers.isEmpty()) {
                continue;
            }

            if (!PhoneNumberHelper.getInstance().isValidNumber(contact.numbers.get(0))) {
                continue; // 허용된 번호가 아니면 무시
            } else if (!containsMdn(contactListWithSubsUid, contact.numbers.get(0))) {
                // containsMdn compares without dashes, so one number written in two formats is
                // queried once.
                contactListWithSubsUid.add(contact);
            }
        }

        // Called even when the list is empty.
        fetchSubscribers(contactListWithSubsUid);
    }

    /**
     * Returns false for an empty list; entries without numbers are skipped.
     */
    public Boolean containsMdn(List<ContactEntry> contactList, String number) {
        if (contactList.size() != 0) {
            for (ContactEntry obj : contactList) {
                if (obj.numbers == null || obj.numbers.isEmpty()) {
                    continue;
                }

                String mdn = PhoneNumberHelper.getInstance().formatNumberNoDashes(obj.numbers.get(0));
                // The first number and the given number are compared without dashes. Example: a
                // stored "5551234" matches "555-1234" but not "1234".
                if (mdn != null && !mdn.trim().isEmpty()
                        && mdn.equals(PhoneNumberHelper.getInstance().formatNumberNoDashes(number))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Must run on handler. Matched rows are overwritten and sent to the server one by one;
     * unmatched named contacts are inserted and queued for the batched subscriber query. Null or
     * empty input returns without notifying the listener.
     */
    private void syncUpdatedOemContacts(List<ContactEntry> oemContactsToChange) {
        ThreadUtils2.checkHandlerThread(handler);

        if (oemContactsToChange == null) {
            TrtcLog.debug(
                    TAG, "syncUpdateOemContact newContactList 가 null 이어서 수행하지 않습니다. " + oemContactsToChange);
            return;
        } else if (oemContactsToChange.size() == 0) {
            TrtcLog.debug(
                    TAG,
                    "syncUpdateOemContact newContactList size가 0 이라 수행 하지 않습니다." + oemContactsToChange.size());
            return;
        }

        TrtcLog.debug(TAG, "OEM 변경 추가 Size : " + oemContactsToChange.size());
        for (ContactEntry oemContact : oemContactsToChange) {
            if (oemContact == null || oemContact.numbers == null || oemContact.numbers.size() == 0) {
                TrtcLog.warning(TAG, "contact mdn list is empty contact: " + oemContact);
                continue;
            }
            oemContact.number =
                    PhoneNumberHelper.getInstance().normalizeNumber(oemContact.numbers.get(0));
            if (AndroidUtils.isBlank(oemContact.number)) {
                continue;
            }
            List<ContactEntry> serviceContacts = getServiceContactDao().search(oemContact.number);

            if (serviceContacts != null && serviceContacts.size() != 0) {
                for (ContactEntry serviceContact : serviceContacts) {
                    // 변경된 OEM 연락처를 Service에 업데이트 한다.
                    TrtcLog.debug(
                            TAG, "update service contact from: " + serviceContact + ", to: " + oemContact);
                    TrtcLog.debug(
                            TAG,
                            "변경 연락처 업데이트 : " + oemContact.preferredName + " " + oemContact.number);
                    oemContact.copyTo(serviceContact);
                    updateOemContact(serviceContact);

                    // Each matched row gets its own server update call.
                    onContactChanged(serviceContact);
                }
            } else {
                if (oemContact.preferredName == null || oemContact.preferredName.trim().isEmpty()) {
                    TrtcLog.debug(TAG, "syncUpdateOemContact 이름이 null이거나 없는경우 추가 하지 않습니다.");
                    continue;
                }

                if (oemContact.numbers == null || oemContact.numbers.isEmpty()) {
                    TrtcLog.debug(
                            TAG,
                            "syncUpdateOemContact "
                                    + oemContact.preferredName
                                    + " 연락처가 null이거나 비어있을 경우 추가 하지 않습니다.");
                    continue;
                }
                // OEM 연락처를 Service에 추가한다.
                TrtcLog.debug(
                        TAG, "신규 연락처 추가 : " + oemContact.preferredName + " " + oemContact.number);
                // A duplicate insert is swallowed inside addOemContact, but the contact is still
                // queued for the subscriber query.
                addOemContact(oemContact);
                onContactAdded(oemContact);
            }
        }
        // Notified once after the whole list, also when every entry was skipped.
        if (contactChangeListener != null) {
            contactChangeListener.onContactsChanged();
        }
    }

    /**
     * Must run on handler. A row whose joinStatus is NONE goes to deleteOemContact; a joined row
     * is kept, refreshed from the provider or blanked to UNKNOWN, written, and sent to the server.
     */
    private void deleteOemContacts(List<ContactEntry> oemContactsToDelete) {
        ThreadUtils2.checkHandlerThread(handler);

        if (oemContactsToDelete == null || oemContactsToDelete.size() == 0) {
            TrtcLog.debug(TAG, "syncDeleteOemContact willDeleteContactList is empty");
            return;
        }

        TrtcLog.debug(TAG, "OEM 제거 연락처 제거 Size : " + oemContactsToDelete.size());
        for (ContactEntry removedOemContact : oemContactsToDelete) {
            if (removedOemContact == null
                    || removedOemContact.numbers == null
                    || removedOemContact.numbers.size() == 0
                    || removedOemContact.numbers.get(0) == null
                    || removedOemContact.numbers.get(0).trim().isEmpty()) {
                TrtcLog.warning(TAG, "oemContact mdn list is empty oemContact: " + removedOemContact);
                continue;
            }
            String normalizedMdn =
                    PhoneNumberHelper.getInstance().normalizeNumber(removedOemContact.numbers.get(0));
            TrtcLog.debug(
                    TAG,
                    "제거될 연락처 : " + removedOemContact.preferredName + " " + normalizedMdn);
            if (AndroidUtils.isBlank(normalizedMdn)) {
                continue;
            }

            // Rows are found by the normalized first number; a provider contact with no matching
            // row is ignored.
            ContactEntry contact = getServiceContactDao().findByName(normalizedMdn);

            if (contact == null) {
                TrtcLog.debug(TAG, "제거 무시 :: OEM ServiceContact 존재 하지 않음. ");
                continue;
            }

            // deleteOemContact removes the row only when its uniqueKey is UNKNOWN; otherwise the
            // row stays in the table.
            if (contact.joinStatus.equals("NONE")) {
                TrtcLog.debug(TAG, "제거될 연락처 : " + contact.preferredName + " " + contact.number);
                deleteOemContact(contact);
                onContactDeleted(contact);
            } else {
                contact.state = "UPDATE";
                // The provider is queried again by the row's stored first number, so when another
                // provider contact still has that number the row is refreshed from it instead of
                // being blanked.
                ContactEntry oemContact = ContactHelper.findOemContact(context, contact.numbers.get(0));
                if (oemContact == null) {
                    resetToUnknownContact(contact);
                } else {
                    // 변경된 OEM 연락처를 Service에 업데이트 한다.
                    oemContact.copyTo(contact);
                }

                updateServiceContact(contact);

                onContactChanged(contact);
            }
        }

        if (contactChangeListener != null) {
            contactChangeListener.onContactsChanged();
        }

        TrtcLog.debug(TAG, "OEM 제거 연락처 제거 완료 ");
    }

    /**
     * Each row is written and the listener is notified once per row.
     */
    final void markContactsNormal(List<ContactEntry> contactList) {
        for (ContactEntry contact : contactList) {
            markContactNormal(contact);
        }
    }

    private void markContactNormal(ContactEntry contact) {
        contact.state = "NORMAL";
        updateServiceContact(contact);

        if (contactChangeListener != null) {
            contactChangeListener.onContactsChanged();
        }
    }

    /**
     * The group's numbers are read as uids; each uid with a service row is appended to the group's
     * contacts, the rest are logged and skipped. The returned list holds just that one group.
     */
    public List<FavoriteData> getFavoriteData(long favoriteId) {
        List<FavoriteData> favoriteDataList = new ArrayList<>();
        FavoriteData favoriteData = getFavoriteDao().findById(favoriteId);

        // FavoriteData에 있는 UID가 존재하지 않은 경우 무시함.
        for (String uid : favoriteData.numbers) {
            ContactEntry serviceContact = findServiceContactByUid(uid);

            if (serviceContact != null) {
                favoriteData.contacts.add(serviceContact);
            } else {
                TrtcLog.debug(TAG, "getFavoriteData 찾지 못한 UID는 추가 하지 않습니다. " + uid);
            }
        }

        favoriteDataList.add(favoriteData);
        return favoriteDataList;
    }

    private ContactEntry findServiceContactByUid(String uid) {
        ContactEntry serviceContact = getServiceContactDao().getByUid(uid);

        if (serviceContact != null) {
            TrtcLog.debug(TAG,
                    "findServiceContactForFavoriteByUId UID로 서비스 연락처에서 찾았습니다." + serviceContact.name());
            return serviceContact;
        }

        TrtcLog.debug(TAG,
                "findServiceContactForFavoriteByUId 서비스 연락처에서 " + uid
                        + "를 연락처를 찾지 못했습니다. null 반환 합니다.");
        return null;
    }

    void deleteFavoriteGroup(FavoriteData favoriteData) {
        // The DELETE status is set before either branch, so the row kept for the server call
        // carries it.
        favoriteData.status = "DELETE";

        // For users who are not ZalviTia users the row is kept with status DELETE until the server
        // confirms the delete. ZalviTia users delete locally at once.
        if (ZalviTiaClientManager.getInstance().isNotZalviTiaUser()) {
            getFavoriteDao().update(favoriteData);
            deleteFavoriteGroupOnServer(favoriteData);
        } else {
            getFavoriteDao().delete(favoriteData);

            if (contactChangeListener != null) {
                contactChangeListener.onFavoriteChanged();
            }
        }
    }

    /**
     * Merges the server's friend list into service rows by uid. Active friends without a profile
     * or cid are skipped, the uid is the current user id when the server gives one and userId
     * otherwise, and the signed-in user is skipped.
     */
    final void syncFriendsFromServer(List<Friend> addFriendsList) {
        if (addFriendsList == null) {
            return;
        }

        for (Friend friend : addFriendsList) {
            if (friend == null) {
                TrtcLog.error(TAG, "GetAllFriendsList friend null");
                continue;
            } else if (friend.status == 1
                    && (friend.profile == null || friend.profile.cid.trim().isEmpty())) {
                TrtcLog.warning(TAG, "GetAllFriendsList Ignore this case because not exist PROFILE or CID in Active User");
                continue;
            }

            String subscribeUid = friend.userId;

            if (friend.getCurrentUserId() != null) {
                subscribeUid = friend.getCurrentUserId();
            }

            if (AuthManager.isCurrentUser(subscribeUid)) {
                continue;
            }

            ContactEntry serviceContact = getServiceContactDao().getByUid(subscribeUid);

            if (serviceContact != null) {
                // Server에서 가져온 정보를 연락처에 업데이트 한다.
                if (friend.contact != null
                        && friend.contact.mdn != null
                        && !friend.contact.mdn.isEmpty()) {
                    ContactEntry serviceContactForUpdate =
                            getServiceContactDao().findByName(friend.contact.mdn);

                    if (serviceContactForUpdate != null
                            && (serviceContactForUpdate.sourceIndex != serviceContact.sourceIndex)
                            && (serviceContact.kind != 4 && serviceContactForUpdate.kind != 4)) {
                        serviceContactForUpdate.copyTo(serviceContact);

                        // A kind 1 source row is saved as a broken copy and deleted; any other
                        // kind is hidden with visibility 0, blanked to UNKNOWN and written.
                        if (serviceContactForUpdate.kind == 1) {
                            markContactBroken(serviceContactForUpdate);
                            deleteServiceContactLocal(serviceContactForUpdate);
                        } else {
                            serviceContactForUpdate.visibility = 0;
                            resetToUnknownContact(serviceContactForUpdate);
                            updateServiceContact(serviceContactForUpdate);
                        }
                    }
                }

                // applyServerContact runs after the merge, so server values land on top of the
                // copied fields where it allows.
                applyServerContact(serviceContact, friend);
                updateServiceContact(serviceContact);
            } else {
                ContactEntry uidMatchServiceContact = null;

                if (friend.contact != null && friend.contact.mdn != null && !friend.contact.mdn.isEmpty()) {
                    uidMatchServiceContact = getServiceContactDao().findByName(friend.contact.mdn);
                }

                // With no uid row, a kind 1 row holding the friend's MDN is taken over; otherwise,
                // or when the friend's userType is 4, a new row is inserted.
                if (uidMatchServiceContact == null
                        || uidMatchServiceContact.kind != 1
                        || friend.userType == 4) {
                    // 서비스 연락처를 신규 추가한다.
                    ContactEntry newServiceContact = new ContactEntry();
                    applyServerContact(newServiceContact, friend);
                    saveServiceContact(newServiceContact);
                } else {
                    applyServerContact(uidMatchServiceContact, friend);
                    updateServiceContact(uidMatchServiceContact);
                }
            }
        }
    }

    private void deleteServiceContactLocal(ContactEntry serviceContact) {
        TrtcLog.debug(TAG, "serviceContact: " + serviceContact);
        getServiceContactDao().delete(serviceContact);
    }

    /**
     * The DELETE state reaches the database only through the delete call; on the other branch the
     * stored row is left as it was.
     */
    private void deleteOemContact(ContactEntry oemContact) {
        oemContact.state = "DELETE";

        if ("UNKNOWN".equals(oemContact.uniqueKey)) {
            TrtcLog.debug(TAG, "OemContact 제거 : " + oemContact.preferredName + " " + oemContact.numbers.get(0));
            deleteServiceContactLocal(oemContact);
            removeFromCache(oemContact);
        } else {
            TrtcLog.debug(
                    TAG, "ServiceContact는 제거하지 않음 : " + oemContact.preferredName + " " + oemContact.numbers.get(0));
        }
    }

    /**
     * Passes a null MDN, so the nickname is left unchanged.
     */
    public ContactEntry createUnknownServiceContact(String uid, String cid, int memberType) {
        return createUnknownServiceContactWithMdn(uid, cid, null, memberType);
    }

    /**
     * Upserts by uid. A blank cid asserts and returns null. A new row starts with joinStatus and
     * preferredName UNKNOWN and state SYNC; an existing row keeps its stored values for those. A
     * non-blank mdn goes into nickname.
     */
    public ContactEntry createUnknownServiceContactWithMdn(
            String uid, String cid, String mdn, int memberType) {
        boolean insertMode = false;

        if (cid == null || cid.trim().isEmpty()) {
            TrtcLog.error(TAG, "createUnknownServiceContact error. uid : " + uid + ", cid: " + cid);
            CommonUtils.assertCondition(false);
            return null;
        }
        Log.d(
                TAG,
                "uid: "
                        + uid
                        + ", cid: "
                        + cid
                        + ", mdn: "
                        + mdn
                        + ", memberType: "
                        + memberType);
        ContactEntry contact = getServiceContactDao().getByUid(uid);

        if (contact == null) {
            contact = new ContactEntry();
            insertMode = true;
        }

        contact.name = cid;
        contact.uniqueKey = uid;
        contact.kind = memberType;
        if (mdn != null && !mdn.trim().isEmpty()) {
            contact.nickname = mdn;
        }

        if (insertMode) {
            contact.joinStatus = "UNKNOWN";
            contact.preferredName = "UNKNOWN";
            contact.state = "SYNC";
            saveServiceContact(contact);
            TrtcLog.debug(TAG, "createUnknownServiceContact cid: " + contact.name);
        } else {
            updateServiceContact(contact);
            TrtcLog.debug(
                    TAG, "createUnknownServiceContact updated cid: " + contact.name + ", uid: " + contact.uniqueKey);
        }

        return contact;
    }

    public FavoriteData getFavoriteGroupByName(String name) {
        return getFavoriteDao().findByName(name);
    }

    /**
     * Both copies are filled with members before the call. On success the object handed to the
     * callback is set to NORMAL and written; on failure the stored status stays as it was.
     */
    private void updateFavoriteGroupOnServer(
            FavoriteData oldFavoriteData, FavoriteData newFavoriteData) {
        fillFavoriteGroupMembers(oldFavoriteData);
        fillFavoriteGroupMembers(newFavoriteData);

        ContactManager.getInstance()
                .updateFavoriteGroup(
                        oldFavoriteData,
                        newFavoriteData,
                        new ContactManager.ContactResultCallback() {
                            @Override
                            public void onResult(boolean success, FavoriteData favoriteData) {
                                if (success) {
                                    TrtcLog.debug(TAG, "UpdateFavoriteGroup 즐겨찾기 그룹을 서버 변경에 성공 하였습니다.");
                                    TrtcLog.debug(TAG, "UpdateFavoriteGroup 즐겨찾기 그룹 상태를 NORMAL로 변경합니다.");
                                    favoriteData.status = "NORMAL";
                                    getFavoriteDao().update(favoriteData);
                                } else {
                                    TrtcLog.error(TAG, "UpdateFavoriteGroup 즐겨찾기 그룹을 서버 변경에 실패 하였습니다.");
                                    TrtcLog.error(
                                            TAG, "UpdateFavoriteGroup 즐겨찾기 그룹 상태를 " + favoriteData.status + "로 유지합니다.");
                                }
                            }
                        });
    }

    private FavoriteData fillFavoriteGroupMembers(FavoriteData favoriteData) {
        // Members are filled only when the list is null or empty. An existing list is sent as it
        // is. Uids without a service contact are sent as contacts without an MDN.
        if (favoriteData.contacts == null || favoriteData.contacts.size() == 0) {
            if (favoriteData.contacts == null) {
                favoriteData.contacts = new ArrayList<>();
            }

            for (String uid : favoriteData.numbers) {
                ContactEntry serviceContact = getServiceContactDao().getByUid(uid);

                if (serviceContact == null) {
                    TrtcLog.debug(
                            TAG,
                            "createFavoriteGroup 즐겨찾기 저장하려는 uid를 찾을 수 없습니다. MDN이 없는 임의의 Contact를 생성합니다.");
                    ContactEntry contact = new ContactEntry();
                    contact.uniqueKey = uid;
                    contact.number = null; // 아무 MDN을 가지지 않는 contact를 생성함.
                    favoriteData.contacts.add(contact);
                } else {
                    favoriteData.contacts.add(serviceContact);
                }
            }
        }

        return favoriteData;
    }

    /**
     * On success the callback's object is stored as NORMAL; on failure the status set by the
     * caller stays.
     */
    private void createFavoriteGroupOnServer(FavoriteData newFavoriteData) {
        fillFavoriteGroupMembers(newFavoriteData);

        ContactManager.getInstance()
                .createFavoriteGroup(
                        newFavoriteData,
                        new ContactManager.ContactResultCallback() {
                            @Override
                            public void onResult(boolean success, FavoriteData favoriteData) {
                                if (success) {
                                    TrtcLog.debug(TAG, "CreateFavoriteGroup 즐겨찾기 그룹을 서버 저장에 성공 하였습니다.");
                                    TrtcLog.debug(TAG, "CreateFavoriteGroup 즐겨찾기 그룹 상태를 NORMAL로 변경합니다.");
                                    favoriteData.status = "NORMAL";
                                    getFavoriteDao().update(favoriteData);
                                } else {
                                    TrtcLog.debug(
                                            TAG, "CreateFavoriteGroup 즐겨찾기 데이터를 서버 저장을 실패 하였습니다.");
                                }
                            }
                        });
    }

    /**
     * Looks the group up first by timestamp, then by name. Groups that did not come from the
     * server are sent to it for non-ZalviTia users and stored as NEW or UPDATE; everything else is
     * stored as NORMAL. The favorite listener fires at the end.
     */
    public void insertOrUpdateFavoriteGroup(FavoriteData favoriteData) {
        // name() is written back into the field so both lookups and the stored row use the same
        // value.
        favoriteData.name = favoriteData.name();

        FavoriteData exist = getFavoriteDao().findById(favoriteData.timestamp);
        TrtcLog.debug(TAG, "favoriteData: " + favoriteData + ", existFavoriteData: " + exist);
        if (exist == null) {
            exist = getFavoriteDao().findByName(favoriteData.name);
        }

        if (exist == null) {
            // A new group gets the current time as timestamp and the current row count as
            // favoriteId; for example, with three groups stored it gets favoriteId 3.
            favoriteData.timestamp = System.currentTimeMillis();
            favoriteData.favoriteId = getFavoriteDao().getCount();

            TrtcLog.debug(
                    TAG,
                    "insertOrUpdateFavoriteData add data. "
                            + favoriteData.timestamp
                            + ", DisplayName: "
                            + favoriteData.name()
                            + ", UIDList: "
                            + favoriteData.numbers);

            // 서버에서 받은 데이터(SYNC)가 아닌 경우만 서버에 저장한다.
            if (!"SYNC".equals(favoriteData.status) && ZalviTiaClientManager.getInstance().isNotZalviTiaUser()) {
                favoriteData.status = "NEW";
                createFavoriteGroupOnServer(favoriteData);
            } else {
                favoriteData.status = "NORMAL";
            }

            getFavoriteDao().insert(favoriteData);
        } else {
            TrtcLog.debug(
                    TAG,
                    "insertOrUpdateFavoriteData 즐겨찾기 데이터를 변경합니다. "
                            + favoriteData.timestamp
                            + " "
                            + favoriteData.numbers);

            // copy all data to exist.
            exist.copyFrom(favoriteData);

            if (!"SYNC".equals(favoriteData.status) && ZalviTiaClientManager.getInstance().isNotZalviTiaUser()) {
                exist.status = "UPDATE";

                // exist is written only at the end, so the database still holds the old group and
                // this lookup returns the pre-change values for the server's update call.
                FavoriteData oldFavoriteData = getFavoriteDao().findById(favoriteData.timestamp);

                if (oldFavoriteData == null) {
                    oldFavoriteData = getFavoriteDao().findByName(favoriteData.name);
                }
                updateFavoriteGroupOnServer(oldFavoriteData, exist);
            } else {
                exist.status = "NORMAL";
            }
            getFavoriteDao().update(exist);
        }

        if (contactChangeListener != null) {
            contactChangeListener.onFavoriteChanged();
        }
    }

    /**
     * Returns the getBlocked rows; syncAddedOemContacts uses them as the extra rows to query.
     */
    public List<ContactEntry> getServiceContacts() {
        List<ContactEntry> serviceContacts = getServiceContactDao().getBlocked();
        TrtcLog.debug(TAG, "서비스 연락처 Size : " + serviceContacts.size());
        return serviceContacts;
    }

    /**
     * The new cid is written and both the contacts and the history listener are told.
     */
    public void changeContactCid(ContactEntry contact, String cid) {
        TrtcLog.debug(TAG, "from: " + contact.name + ", to: " + cid);
        contact.name = cid;
        updateServiceContact(contact);
        notifyContactsChanged();
    }

    private void notifyContactsChanged() {
        // The field is read once so the null check and the first call see the same listener.
        ContactChangeListener listener = contactChangeListener;
        if (listener != null) {
            listener.onContactsChanged();
            contactChangeListener.onHistoryChanged();
        }
    }

    /**
     * Looks the row up by uid, so callers may pass a copy, and a missing row shows a generic error
     * toast. The row is marked DELETE and written first. Joined rows of non-ZalviTia users are
     * then removed on the server, which deletes them locally on success; all others are deleted at
     * once.
     */
    public void deleteServiceContactByUser(ContactEntry contact) {
        ContactEntry serviceContact = getServiceContactDao().getByUid(contact.uniqueKey);

        if (serviceContact == null) {
            TrtcLog.debug(
                    TAG, "deleteServiceContact " + contact.name() + " not exist ServiceContact. uid : " + contact.uniqueKey);
            AndroidUtils.showShortToastRes(context, R.string.common_error);
            return;
        }

        serviceContact.state = "DELETE";
        updateServiceContact(serviceContact);

        if (ZalviTiaClientManager.getInstance().isNotZalviTiaUser() && !"NONE".equals(serviceContact.joinStatus)) {
            onContactDeleted(serviceContact);
        } else {
            deleteServiceContactLocal(serviceContact);
            if (contactChangeListener != null) {
                contactChangeListener.onContactsChanged();
            }
        }
    }

    /**
     * The contact is queued under the lock and one flush is scheduled for the whole batch.
     */
    private void onContactAdded(ContactEntry contact) {
        TrtcLog.debug(TAG, "onAddContact " + contact.preferredName);
        synchronized (addFriendsList) {
            addFriendsList.add(contact);
        }

        scheduleFlushAddContacts();
    }

    // Batches added contacts: flushes at once if the last flush is older than 3 seconds, otherwise after a delay.
    private void scheduleFlushAddContacts() {
        // Any pending flush is cancelled first, so quick successive adds collapse into one run.
        // Example: a flush at 10000 ms and an add at 11000 ms gives 11000 > 13000 false, so the
        // flush runs at 15000; each further add before then moves it 4000 ms later.
        handler.removeCallbacks(flushAddContactRunnable);

        if (System.currentTimeMillis() > lastFlushTime + 3000) {
            // lastFlushTime changes only on this immediate path, so an add more than 3000 ms after
            // the last immediate flush goes out at once.
            lastFlushTime = System.currentTimeMillis();
            handler.post(flushAddContactRunnable);
        } else {
            handler.postDelayed(flushAddContactRunnable, 4000);
        }
    }

    private void onContactChanged(final ContactEntry contact) {
        TrtcLog.debug(TAG, "cid: " + contact.name);
        // Only users who are not ZalviTia users, and only contacts that joined, are updated on the
        // server. A failed update stays for reSyncFailedContacts.
        if (ZalviTiaClientManager.getInstance().isNotZalviTiaUser() && !"NONE".equals(contact.joinStatus)) {
            ContactManager.getInstance()
                    .addFavoriteFriend(
                            contact,
                            new ContactManager.ResultCallback() {
                                @Override
                                public void onResult(boolean success) {
                                    TrtcLog.debug(TAG, "onChangeContact succeed " + success + " " + contact.name);
                                    if (success) {
                                        markContactNormal(contact);
                                    } else {
                                        TrtcLog.debug(
                                                TAG,
                                                "processOnChangeContact 친구 정보 업데이트에 실패 했습니다. 추후 재 시도 합니다.  "
                                                        + success
                                                        + " "
                                                        + contact.name);
                                    }
                                }
                            });
        }
    }

    /**
     * Only joined contacts of non-ZalviTia users go to the server; removeFriendsFromServer deletes
     * the local row once the server confirms.
     */
    private void onContactDeleted(final ContactEntry contact) {
        TrtcLog.debug(TAG, "onDeleteContact " + contact.name);
        if (ZalviTiaClientManager.getInstance().isNotZalviTiaUser() && !"NONE".equals(contact.joinStatus)) {
            List<ContactEntry> needServerDeleteEntryList = new ArrayList<>();

            needServerDeleteEntryList.add(contact);

            removeFriendsFromServer(needServerDeleteEntryList);
        }
    }

    /**
     * Three passes: getStarred rows are removed on the server, getAll rows are resent one at a
     * time, and getRecent rows are registered in one batch. A row is marked NORMAL only after its
     * call succeeds, so a failure leaves it for the next run.
     */
    private void reSyncFailedContacts() {
        // Retries apply only to users who are not ZalviTia users.
        if (!ZalviTiaClientManager.getInstance().isNotZalviTiaUser()) {
            return;
        }

        // 삭제될 서비스 친구 정보 삭제 요청.
        TrtcLog.debug(TAG, "");
        List<ContactEntry> removedList = getServiceContactDao().getStarred();
        TrtcLog.debug(TAG, "size to remove: " + removedList.size());

        if (removedList.size() > 0) {
            removeFriendsFromServer(removedList);
        }

        // 서버 저장 실패로 연락처 변경 리스트를 재시도한다.
        List<ContactEntry> updateList = getServiceContactDao().getAll();

        TrtcLog.debug(TAG, "reSyncSerivceContactByFailed 변경할 size " + updateList.size());

        if (updateList.size() > 0) {
            // In debug mode reset() is called on each row before it is sent.
            if (EngineFactory.debugMode) {
                for (ContactEntry contact : updateList) {
                    contact.reset();
                }
            }

            for (final ContactEntry contact : updateList) {
                ContactManager.getInstance()
                        .addFavoriteFriend(
                                contact,
                                new ContactManager.ResultCallback() {
                                    @Override
                                    public void onResult(boolean success) {
                                        if (success) {
                                            TrtcLog.debug(TAG, " 서버 친구 정보 변경을 성공하였습니다." + contact.name());
                                            markContactNormal(contact);
                                        } else {
                                            TrtcLog.debug(TAG, " 서버 친구 변경을 실패 했습니다. 현상태 유지 합니다.");
                                        }
                                    }
                                });
            }
        }

        // 서버 저장 실패로 연락처를 추가한다.
        List<ContactEntry> addList = getServiceContactDao().getRecent();

        TrtcLog.debug(TAG, "reSyncSerivceContactByFailed 추가할 size " + addList.size());

        if (addList.size() > 0) {
            if (EngineFactory.debugMode) {
                for (ContactEntry contact : addList) {
                    contact.reset();
                }
            }

            // Batch call: success marks every row NORMAL, failure marks none.
            ContactManager.getInstance()
                    .registerContacts(
                            addList,
                            new ContactManager.ResultCallback() {
                                @Override
                                public void onResult(boolean success) {
                                    if (success) {
                                        for (ContactEntry contact : addList) {
                                            TrtcLog.debug(TAG, " 서버 친구 추가를 성공하였습니다." + contact.name());
                                            markContactNormal(contact);
                                        }
                                    } else {
                                        TrtcLog.debug(
                                                TAG, " 서버 친구 추가를 실패 했습니다. 현상태 유지 합니다.");
                                    }
                                }
                            });
        }
    }

    /**
     * Three passes for non-ZalviTia users: getAll groups are deleted on the server and then
     * locally, getAllItems groups are deleted on the server and created again, and getAllList
     * groups are created. A successful create stores the group as NORMAL.
     */
    public void reSyncFavoriteGroupsByFailed() {
        if (!ZalviTiaClientManager.getInstance().isNotZalviTiaUser()) {
            return;
        }

        // Delete FavoriteData
        List<FavoriteData> deleteFavoriteDataList = getFavoriteDao().getAll();

        if (deleteFavoriteDataList != null && deleteFavoriteDataList.size() >= 1) {
            for (FavoriteData oldFavoriteData : deleteFavoriteDataList) {
                TrtcLog.debug(TAG, "reSyncFavoriteDataByFailed " + oldFavoriteData.name + "를 서버 삭제 요청 합니다. ");
                deleteFavoriteGroupOnServer(oldFavoriteData);
            }
        } else {
            TrtcLog.debug(TAG, "reSyncFavoriteDataByFailed 삭제할 데이터가 없어 무시 합니다. ");
        }

        // Update FavoriteData
        List<FavoriteData> updateFavoriteDataList = getFavoriteDao().getAllItems();

        if (updateFavoriteDataList != null && updateFavoriteDataList.size() >= 1) {
            for (FavoriteData oldFavoriteData : updateFavoriteDataList) {
                TrtcLog.debug(TAG, "reSyncFavoriteDataByFailed " + oldFavoriteData.name + "를 서버 삭제 요청 합니다. ");
                // Only the server copy is removed here; the local row stays for the create below.
                ContactManager.getInstance()
                        .deleteFavoriteGroup(
                                oldFavoriteData,
                                new ContactManager.ResultCallback() {
                                    @Override
                                    public void onResult(boolean success) {
                                        TrtcLog.debug(TAG, "reSyncFavoriteDataByFailed 서버 삭제 결과 " + success);
                                    }
                                });
            }

            // The create calls start right after the delete calls, without waiting for their
            // results.
            for (FavoriteData newFavoriteData : updateFavoriteDataList) {
                TrtcLog.debug(TAG, "reSyncFavoriteDataByFailed " + newFavoriteData.name + "를 서버 추가 요청 합니다. ");
                createFavoriteGroupOnServer(newFavoriteData);
            }
        } else {
            TrtcLog.debug(TAG, "reSyncFavoriteDataByFailed 변경할 데이터가 없어 무시 합니다. ");
        }

        // Create FavoriteData
        List<FavoriteData> createFavoriteDataList = getFavoriteDao().getAllList();

        if (createFavoriteDataList != null && createFavoriteDataList.size() >= 1) {
            for (FavoriteData newFavoriteData : createFavoriteDataList) {
                TrtcLog.debug(TAG, "reSyncFavoriteDataByFailed " + newFavoriteData.name + "를 서버 추가 요청 합니다. ");
                createFavoriteGroupOnServer(newFavoriteData);
            }
        } else {
            TrtcLog.debug(TAG, "reSyncFavoriteDataByFailed 추가할 데이터가 없어 무시 합니다. ");
        }
    }

    /**
     * Sends every getHidden row in one subscriber query; a null or empty list sends nothing.
     */
    public void makeFriendByAllContactAfterTidLogon() {
        List<ContactEntry> contacts = getServiceContactDao().getHidden();

        if (contacts != null && contacts.size() != 0) {
            TrtcLog.debug(TAG,
                    "makeFriendByAllContactAfterTidLogon TID 연동후 전체 연락처를 서버에 화원 확인 및 친구 추가 "
                            + contacts.size());
            fetchSubscribers(contacts);
        } else {
            TrtcLog.debug(TAG, "makeFriendByAllContactAfterTidLogon TID 연동후 연락처가 없어 무시함. ");
        }
    }

    /**
     * Local rows are deleted only after the server confirms, and only on handler; the listener is
     * notified once per row.
     */
    private void removeFriendsFromServer(List<ContactEntry> contacts) {
        if (EngineFactory.debugMode) {
            for (ContactEntry contact : contacts) {
                TrtcLog.debug(TAG, "" + contact);
            }
        }

        ContactManager.getInstance()
                .removeContacts(
                        contacts,
                        new ContactManager.ResultCallback() {
                            @Override
                            public void onResult(boolean success) {
                                ThreadUtils2.runOnHandlerThread(handler, new Runnable() {
                                    @Override
                                    public void run() {
                                        // 친구 삭제 처리
                                        if (success) {
                                            for (ContactEntry contact : contacts) {
                                                TrtcLog.debug(TAG, "RemoveFriendsList contact removed: " + contact);
                                                deleteServiceContactLocal(contact);
                                                if (SeoroContactDB.this.contactChangeListener != null) {
                                                    SeoroContactDB.this.contactChangeListener.onContactsChanged();
                                                }
                                            }
                                        } else {
                                            TrtcLog.error(TAG, "RemoveFriendsList FAILED");
                                        }
                                    }
                                });
                            }
                        });
    }

    /**
     * Does nothing on tablets, when observers are already registered, or without READ_CONTACTS.
     * Both observers watch their URIs with descendants, so a change anywhere below them starts a
     * load.
     */
    public void registerContactsObservers() {
        if (AndroidUtils.isTablet()) {
            TrtcLog.debug(TAG, "테블릿은 registerContactsContractObserver 수행 하지 않습니다.");
            return;
        }

        // The null check stops a second call from registering a second pair of observers.
        if (contentResolver == null) {
            if (ContextCompat.checkSelfPermission(
                    TRTCGroupApplication.getInstance2(), Manifest.permission.READ_CONTACTS)
                    == PackageManager.PERMISSION_GRANTED) {
                TrtcLog.debug(TAG, "ZalviTia DB OEM Diff/Delete 옵저버 등록");
                contentResolver = context.getContentResolver();

                contactsObserver = new ContactsObserver();
                contentResolver.unregisterContentObserver(contactsObserver);
                contentResolver.registerContentObserver(
                        ContactsContract.Contacts.CONTENT_URI, true, contactsObserver);

                deletedContactsObserver = new DeletedContactsObserver();
                contentResolver.unregisterContentObserver(deletedContactsObserver);
                contentResolver.registerContentObserver(
                        ContactsContract.DeletedContacts.CONTENT_URI, true, deletedContactsObserver);
            } else {
                TrtcLog.debug(TAG, "Manifest.permission.READ_CONTACTS 권한이 없어 옵저버 등록하지 않음.");
            }
        }
    }

    /**
     * Clearing contentResolver lets a later registerContactsObservers register again.
     */
    private void unregisterContactsObservers() {
        if (AndroidUtils.isTablet()) {
            TrtcLog.debug(TAG, "테블릿은 unregisterContactsContractObserver 수행 하지 않습니다.");
            return;
        }

        // unregister observers
        if (contentResolver != null) {
            TrtcLog.debug(TAG, "ZalviTia DB OEM Diff/Delete 옵저버 제거");
            contentResolver.unregisterContentObserver(contactsObserver);
            contentResolver.unregisterContentObserver(deletedContactsObserver);

            contentResolver = null;
        }
    }

    /**
     * Only the sync-state listeners are dropped; the ContactChangeListener stays set.
     */
    private void clearListeners() {
        TrtcLog.debug(TAG, "");
        syncStateListeners.clear();
    }

    /**
     * Wipes the three tables and all history; in debug mode the remaining row counts are logged.
     */
    public void checkDatabase() {
        TrtcLog.info(TAG, "");
        clearTables();
        getHistoryDao().deleteAllHistory();
        if (EngineFactory.debugMode) {
            TrtcLog.debug(
                    TAG,
                    "ServiceContactDAO: "
                            + getServiceContactDao().getCount()
                            + ", FavoriteDataDAO: "
                            + getFavoriteDao().count()
                            + ", HistoryDataDAO: "
                            + getHistoryDao().countHistory()
                            + ", B2bGroupDataDAO count "
                            + getB2bGroupDao().count());
        }
    }

    /**
     * History is not touched here; checkDatabase removes it separately.
     */
    public void clearTables() {
        TrtcLog.info(TAG, "");
        getServiceContactDao().deleteAll();
        getFavoriteDao().deleteAll();
        getB2bGroupDao().deleteAll();
    }

    public SyncState getSyncState() {
        return syncState;
    }

    /**
     * Returns the later of the two stamps, or -1 when neither was set. Example: full -1 and
     * restart 5000 gives 5000.
     */
    public long getLastSyncTime() {
        long fullSyncTime = prefs.getLong("SYNCTIMEFORFULL", -1);
        long oemSyncTime = prefs.getLong("SYNCTIME", -1);

        Date fullSyncDate = new Date(fullSyncTime);
        Date oemSyncDate = new Date(oemSyncTime);

        TrtcLog.info(
                TAG,
                "SYNC_TIME_FOR_FULL "
                        + fullSyncDate.toString()
                        + "/ SYNC_TIME "
                        + oemSyncDate.toString());

        return Math.max(fullSyncTime, oemSyncTime);
    }

    /**
     * Must run on handler. Repeating the current state does nothing. Listeners run on the main
     * thread over a copy of the list, so a listener can add or remove listeners while being
     * called.
     */
    final void setSyncState(SyncState aContact) {
        ThreadUtils2.checkHandlerThread(handler);

        if (syncState == aContact) {
            return;
        }

        TrtcLog.debug(TAG, "syncState: " + aContact);
        syncState = aContact;

        ThreadUtils2.runOnMainThread(
                new Runnable() {
                    @Override
                    public void run() {
                        List<SyncStateListener> listeners = new ArrayList<>(syncStateListeners);
                        TrtcLog.debug(
                                TAG,
                                "fire syncStateListeners: "
                                        + listeners
                                        + ", mSyncStateListeners: "
                                        + syncStateListeners);
                        for (SyncStateListener listener : listeners) {
                            TrtcLog.debug(TAG, "fire syncState: " + listener);
                            listener.onSyncStateChanged(aContact);
                        }
                    }
                });
    }

    /**
     * Returns a snapshot of the cached values; the order follows HashMap iteration and is not
     * stable.
     */
    List<ContactEntry> getOemContacts() {
        List<ContactEntry> oemContacts = new ArrayList<>();
        Map<String, ContactEntry> newMap;
        synchronized (cacheContactMap) {
            newMap = new HashMap<>(cacheContactMap);
        }

        Set<String> keysetComplete = newMap.keySet();
        for (String key : keysetComplete) {
            oemContacts.add(newMap.get(key));
        }

        TrtcLog.debug(TAG, "OEM 연락처 Size : " + oemContacts.size());
        return oemContacts;
    }

    /**
     * Groups are matched by display name: unknown names are inserted, known ones take the new
     * fields. One notification follows the whole list.
     */
    public void updateB2bGroups(ArrayList<ContactGroup> contactGroups) {
        for (ContactGroup contactGroup : contactGroups) {
            ContactGroup b2bGroup = getB2bGroupDao().findByDisplayName(contactGroup.name());
            if (b2bGroup == null) {
                getB2bGroupDao().insert(contactGroup);
            } else {
                b2bGroup.copyFrom(contactGroup);
                getB2bGroupDao().update(b2bGroup);
            }
        }

        if (contactChangeListener != null) {
            contactChangeListener.onB2bGroupsChanged();
        }
    }

    /**
     * A recordId found in the table updates that row; otherwise the record gets the current time
     * as its id and must carry at least one number.
     */
    void insertOrUpdateHistory(HistoryData historyData) {
        HistoryData exist = getHistoryDao().findHistoryById(historyData.recordId);

        if (exist == null) {
            TrtcLog.debug(TAG, "insertOrUpdateHistoryData 통화기록 데이터를 추가합니다. " + historyData.lastTime);
            historyData.recordId = System.currentTimeMillis();

            CommonUtils.assertCondition(historyData.numbers != null && historyData.numbers.size() > 0);

            getHistoryDao().insertHistory(historyData);
        } else {
            TrtcLog.debug(TAG, "insertOrUpdateHistoryData 통화기록 데이터를 변경합니다. " + historyData.lastTime);

            exist.copyFrom(historyData);
            getHistoryDao().updateHistory(exist);
        }

        if (contactChangeListener != null) {
            contactChangeListener.onHistoryChanged();
        }
    }

    public HistoryData getHistoryData(long recordId) {
        return getHistoryDao().findHistoryById(recordId);
    }

    /** 서버에 Subscribers 조회를 요청 한다. */
    private void fetchSubscribers(List<ContactEntry> contacts) {
        // On success the answer goes to addFriends, which queues AddFriendsTask on handler; on
        // failure the sync state becomes GET_SUBSCRIBER_FAIL.
        TrtcLog.debug(TAG, "list size: " + contacts.size());

        ContactManager.getInstance()
                .getSubscriberList(
                        contacts,
                        new ContactManager.SubscriberListCallback() {
                            @Override
                            public void onResult(boolean success, final List<Subscriber> subscribers) {
                                ThreadUtils2.runOnHandlerThread(handler, new Runnable() {
                                    @Override
                                    public void run() {
                                        if (success) {
                                            addFriends(subscribers);
                                        } else {
                                            TrtcLog.error(TAG, "GetSubscriberList failed");
                                            setSyncState(SyncState.GET_SUBSCRIBER_FAIL);
                                        }
                                    }
                                });
                            }
                        });
    }

    /**
     * The cache is keyed by number, so the entry's number must still be the one it was cached
     * under.
     */
    private void removeFromCache(ContactEntry serviceContact) {
        synchronized (cacheContactMap) {
            cacheContactMap.remove(serviceContact.number);
        }
    }

    // Saves a copy of the contact under a broken number, then restores the original fields.
    private void markContactBroken(ContactEntry serviceContact) {
        String backupNumber = serviceContact.number;
        String backupState = serviceContact.joinStatus;
        String backupMarker = serviceContact.state;
        int backupSource = serviceContact.sourceIndex;

        serviceContact.sourceIndex = 0;
        // Example: number 5551234 at millis 123 is saved as 5551234_B_123, together with
        // sourceIndex 0, joinStatus BROKEN and state NORMAL.
        serviceContact.number = serviceContact.number + "_B_" + System.currentTimeMillis();
        serviceContact.joinStatus = "BROKEN";
        serviceContact.state = "NORMAL";
        saveServiceContact(serviceContact);

        // The original fields are put back only in memory; the caller decides what to write for
        // the original row.
        serviceContact.sourceIndex = backupSource;
        serviceContact.joinStatus = backupState;
        serviceContact.number = backupNumber;
        serviceContact.state = backupMarker;
        TrtcLog.debug(TAG, "uid: " + serviceContact.uniqueKey + ", mdn: " + serviceContact.number);
    }

    /**
     * Inserts with state NEW. A SQLiteConstraintException leaves the cache unchanged; any other
     * exception is printed and the contact is still cached.
     */
    private void addOemContact(ContactEntry oemContact) {
        boolean addResult = true;

        // Add OEM Contact in ZalviTia DB
        oemContact.state = "NEW";
        TrtcLog.debug(
                TAG, "ZalviTia OEM DB에 연락처 추가 : " + oemContact.preferredName + " " + oemContact.number);

        try {
            saveServiceContact(oemContact);
        } catch (SQLiteConstraintException e) {
            TrtcLog.debug(
                    TAG,
                    "ZalviTia OEM DB 중복으로 추가 무시: " + oemContact.preferredName + " " + oemContact.number);
            addResult = false;
        } catch (Exception er) {
            er.printStackTrace();
        }

        TrtcLog.debug(
                TAG, "serivceState : " + oemContact.joinStatus + " oemContact.contactId " + oemContact.contactId);

        if (addResult) {
            synchronized (cacheContactMap) {
                cacheContactMap.put(oemContact.number, oemContact);
            }
        }

        TrtcLog.debug(TAG, "End ");
    }

    /**
     * NORMAL rows become UPDATE, while other states stay, so a NEW row stays NEW. Rows whose
     * joinStatus is NONE are put in the cache under their number.
     */
    private void updateOemContact(ContactEntry oemContact) {
        if ("NORMAL".equals(oemContact.state)) {
            oemContact.state = "UPDATE";
        }

        TrtcLog.debug(
                TAG,
                "ZalviTia OEM DB에 연락처 변경 : "
                        + oemContact.preferredName
                        + " "
                        + oemContact.numbers.get(0));
        updateServiceContact(oemContact);

        if ("NONE".equals(oemContact.joinStatus)) {
            synchronized (cacheContactMap) {
                TrtcLog.debug(
                        TAG,
                        "updateOemContact mCacheContactMap 에 추가 : "
                                + oemContact.preferredName
                                + " "
                                + oemContact.numbers.get(0));
                cacheContactMap.put(oemContact.number, oemContact);
            }
        } else {
            TrtcLog.debug(TAG, "Service ServiceContact 변경 " + oemContact.preferredName);
        }
    }

    /**
     * Changes only the object; callers write it afterwards.
     */
    private void resetToUnknownContact(ContactEntry contact) {
        TrtcLog.info(TAG, "contact: " + contact);
        contact.contactId = -1;
        contact.number = "";
        contact.setSingleNumber("");
        contact.preferredName = "UNKNOWN";
    }

    /**
     * Opens the Room database named after TAG and registers migrations from version 4 up to 10.
     * Main-thread queries are allowed, so DAO calls from the main thread do not throw.
     */
    private static SeoroContactDB createDatabase(Context context) {
        EditText editText = new EditText(context);
        editText.setText(TAG);
        Editable editable = editText.getText();
        // SQLCipher's factory is not served here; Room's plain factory opens the same database.

        RoomDatabase.Builder<SeoroContactDB> builder = Room.databaseBuilder(context, SeoroContactDB.class, TAG);
        builder.addCallback(
                new RoomDatabase.Callback() {
                    @Override
                    public void onCreate(SupportSQLiteDatabase db) {
                        super.onCreate(db);
                    }

                    @Override
                    public void onOpen(SupportSQLiteDatabase db) {
                        super.onOpen(db);
                    }
                });
        // 4 to 5 adds state, reason and callTicket to HistoryData with defaults, so existing rows
        // keep valid values.
        builder.addMigrations(
                new Migration(4, 5) {
                    @Override
                    public void migrate(SupportSQLiteDatabase database) {
                        TrtcLog.debug(TAG, "migrate Start");
                        TrtcLog.debug(TAG, "DB Version " + database.getVersion() + "to 5");

                        String sqlTypeForState =
                                "ALTER TABLE HistoryData ADD column 'state' INTEGER NOT NULL DEFAULT 0";
                        TrtcLog.debug(TAG, "execSQL " + sqlTypeForState);
                        database.execSQL(sqlTypeForState);

                        String sqlTypeForReason =
                                "alter table HistoryData add column 'reason' INTEGER NOT NULL DEFAULT -1";
                        TrtcLog.debug(TAG, "execSQL " + sqlTypeForReason);
                        database.execSQL(sqlTypeForReason);

                        String sqlTypeForCallTicket =
                                "alter table HistoryData add column 'callTicket' TEXT DEFAULT NULL";
                        TrtcLog.debug(TAG, "execSQL " + sqlTypeForCallTicket);
                        database.execSQL(sqlTypeForCallTicket);

                        TrtcLog.debug(TAG, "migrate Finish");
                    }
                });

        builder.addMigrations(
                new Migration(5, 6) {
                    @Override
                    public void migrate(SupportSQLiteDatabase database) {
                        TrtcLog.debug(TAG, "migrate Start");
                        TrtcLog.debug(TAG, "DB Version " + database.getVersion() + "to 6");

                        // 5 to 6 adds memberType with default 1, then sets it to 2 on every row
                        // whose subsId is set and not empty.
                        String sqlTypeForMemberType =
                                "ALTER TABLE ServiceContact ADD column 'memberType' INTEGER NOT NULL DEFAULT 1";
                        TrtcLog.debug(TAG, "execSQL " + sqlTypeForMemberType);
                        database.execSQL(sqlTypeForMemberType);

                        String sqlTypeForVirtual =
                                "UPDATE ServiceContact SET memberType=2 WHERE subsId NOT NULL AND subsId != ''";
                        TrtcLog.debug(TAG, "execSQL " + sqlTypeForVirtual);
                        database.execSQL(sqlTypeForVirtual);

                        TrtcLog.debug(TAG, "migrate Finish");
                    }
                });

        builder.addMigrations(
                new Migration(6, 7) {
                    @Override
                    public void migrate(SupportSQLiteDatabase database) {
                        TrtcLog.debug(TAG, "migrate Start");
                        TrtcLog.debug(TAG, "DB Version " + database.getVersion() + "to 7");

                        // 6 to 7 adds a nullable hiddenMdn column; the next two steps each add one
                        // nullable text column to HistoryData.
                        String sqlTypeForState =
                                "ALTER TABLE ServiceContact ADD column 'hiddenMdn' TEXT DEFAULT NULL";
                        TrtcLog.debug(TAG, "execSQL " + sqlTypeForState);
                        database.execSQL(sqlTypeForState);

                        TrtcLog.debug(TAG, "migrate Finish");
                    }
                });

        builder.addMigrations(
                new Migration(7, 8) {
                    @Override
                    public void migrate(SupportSQLiteDatabase database) {
                        TrtcLog.debug(TAG, "migrate Start");
                        TrtcLog.debug(TAG, "DB Version " + database.getVersion() + "to 8");

                        String sqlTypeForState =
                                "ALTER TABLE HistoryData ADD column 'masterUserId' TEXT DEFAULT NULL";
                        TrtcLog.debug(TAG, "execSQL " + sqlTypeForState);
                        database.execSQL(sqlTypeForState);

                        TrtcLog.debug(TAG, "migrate Finish");
                    }
                });

        builder.addMigrations(
                new Migration(8, 9) {
                    @Override
                    public void migrate(SupportSQLiteDatabase database) {
                        TrtcLog.debug(TAG, "migrate Start");
                        TrtcLog.debug(TAG, "DB Version " + database.getVersion() + "to 9");

                        String sqlTypeForState =
                                "ALTER TABLE HistoryData ADD column 'serverUrl' TEXT DEFAULT NULL";
                        TrtcLog.debug(TAG, "execSQL " + sqlTypeForState);
                        database.execSQL(sqlTypeForState);

                        TrtcLog.debug(TAG, "migrate Finish");
                    }
                });

        builder.addMigrations(
                new Migration(9, 10) {
                    @Override
                    public void migrate(SupportSQLiteDatabase database) {
                        TrtcLog.debug(TAG, "migrate Start");
                        TrtcLog.debug(TAG, "DB Version " + database.getVersion() + "to 10");

                        // 9 to 10 creates the b2b group table and, for school users, asks the
                        // client to refresh the group list.
                        String sqlTypeForState =
                                "CREATE TABLE IF NOT EXISTS `B2bGroupData` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `mB2bGroupID` TEXT, `mDisplayName` TEXT, `mB2bIDList` TEXT, `mB2bNameList` TEXT, `mUserIdList` TEXT)";
                        TrtcLog.debug(TAG, "execSQL " + sqlTypeForState);
                        database.execSQL(sqlTypeForState);

                        if (ZalviTiaClientManager.getInstance().isSchool()) {
                            ZalviTiaClientManager.getInstance().getGwangjuClient().updateGroupList();
                        }

                        TrtcLog.debug(TAG, "migrate Finish");
                    }
                });

        builder.allowMainThreadQueries();
        SeoroContactDB database = builder.build();

        editable.clear();
        return database;
    }

    /**
     * Deletes each local favorite group whose name is missing from the server's list; an empty
     * list deletes them all.
     */
    private void removeStaleFavoriteGroups(List<String> newNameList) {
        List<FavoriteData> dataList = getFavoriteDao().getAllEntries();

        for (FavoriteData favoriteData : dataList) {
            if (!newNameList.contains(favoriteData.name)) {
                getFavoriteDao().delete(favoriteData);
            }
        }
    }

    /**
     * Writes the whole entry through the DAO's update.
     */
    void updateServiceContact(ContactEntry number) {
        TrtcLog.debug(TAG, "serviceContact: " + number);
        getServiceContactDao().update(number);
    }

    /**
     * Inserts through the DAO; callers that expect duplicates catch SQLiteConstraintException
     * themselves.
     */
    private void saveServiceContact(ContactEntry number) {
        TrtcLog.debug(TAG, "serviceContact: " + number);
        getServiceContactDao().insert(number);
    }

    /**
     * Copies a server friend into an entry without writing it; callers save or update. On phones a
     * preferredName is kept unless it is empty or UNKNOWN, while tablets always take the server's
     * name.
     */
    private void applyServerContact(ContactEntry entry, Friend friend) {
        if (friend.contact != null) {
            if (friend.contact.name != null && friend.contact.name.trim().length() > 0) {
                if (!AndroidUtils.isTablet()) {
                    if (entry.preferredName == null
                            || entry.preferredName.trim().isEmpty()
                            || "UNKNOWN".equals(entry.preferredName)) {
                        entry.preferredName = friend.contact.name;
                    } else {
                        TrtcLog.debug(TAG, "서버의 친구 이름이 변경되어도 업데이트 하지는 않는다. (내 연락처의 이름으로 보여준다)");
                    }
                } else {
                    entry.preferredName = friend.contact.name;
                }
            }

            if (friend.contact.mdn != null && friend.contact.mdn.trim().length() > 0) {
                TrtcLog.debug(TAG, "서버의 연락처를 저장한다." + friend.contact.mdn);

                entry.number = friend.contact.mdn;
                // Example: a phone row with numbers [5551234] keeps its list when the server
                // reports 5559999, while its number field becomes 5559999.
                if (AndroidUtils.isTablet() || entry.numbers.size() == 0) {
                    entry.setSingleNumber(friend.contact.mdn);
                } else {
                    TrtcLog.debug(
                            TAG,
                            "contact의 전화번호가 이미 있으면 업데이트 하지 않는다."
                                    + friend.contact.mdn
                                    + ", contact: "
                                    + entry);
                }
            }

            // A current uid replaces an UNKNOWN key directly, and a different real key is first
            // saved as a broken copy. Without a current uid, or without contact data, userId is
            // used.
            String uid = friend.getCurrentUserId();
            if (uid != null) {
                // 기존 UID와 다른 UID가 수신되면 기존 연락처를 broken 상태로 저장한다.
                if ("UNKNOWN".equals(entry.uniqueKey)) {
                    entry.uniqueKey = uid;
                } else if (!uid.equals(entry.uniqueKey)) {
                    markContactBroken(entry);
                    entry.uniqueKey = uid;
                }
            } else {
                entry.uniqueKey = friend.userId;
            }
        } else {
            entry.uniqueKey = friend.userId;
        }

        entry.setJoinStatusFromCode(friend.status);

        if (friend.profile != null && friend.profile.cid != null && friend.profile.cid.trim().length() > 0) {
            entry.name = friend.profile.cid;
        }

        // With tid data, kind and visibility come from the server; without it, both default to 1.
        if (friend.tid != null) {
            entry.kind = friend.userType;
            entry.visibility = friend.tid.status;
        } else {
            entry.kind = 1;
            entry.visibility = 1;
        }
    }
}
