/*
 * Holds one favorite group being created or edited: it loads the group from the contact database
 * by id, lets callers add, remove and rename contacts, and saves the group on a background task.
 * mGroup is the working copy that every method shares, and changes to it or to its contact list go
 * through lock. Call loadContacts before saveGroup, because mGroupContactList, which the
 * duplicate-name check reads, is filled only there. onSaveState and onRestoreState carry the group
 * through an instance-state bundle, and after a restore the next loadContacts keeps the restored
 * data.
 */
package app.favorite;

import android.os.Bundle;

import com.skt.prod.together.activity.view.BackgroundRunTask;
import com.skt.prod.together.activity.view.BaseFragment;
import com.skt.prod.together.activity.view.FragmentCallback;
import com.skt.prod.together.contact.provider.ContactDbManager;
import com.skt.prod.together.contact.provider.SeoroContactDB;
import com.skt.prod.together.contact.provider.data.ContactEntry;
import com.skt.prod.together.contact.provider.data.FavoriteData;
import com.skt.trtc.TrtcLog;

import app.contact.sync.FavoriteGroupEditor;

import java.util.ArrayList;
import java.util.List;

public class FavoriteContactPresenter implements FragmentCallback, FavoriteGroupEditor {

    private boolean mIsLoaded = false;

    private FavoriteData mGroup;
    private BaseFragment mView;
    private GroupChangedListener mListener;
    /**
     * Validates and writes mGroup, leaving the outcome in mResult: 0 for success, 1001 for a blank
     * name, 1000 when another group already uses the name. Holding lock for the whole run stops
     * contact edits from interleaving with the rebuild of numbers.
     */
    private final Runnable mSaveTask = new Runnable() {
        @Override
        public void run() {
            synchronized (lock) {
                mResult = 0;
                // The null test comes first so trim() never sees null, and because of trim() a
                // name made only of spaces counts as empty.
                if (mGroup.name() == null || mGroup.name().trim().isEmpty()) {
                    mResult = 1001;   // empty group name
                    return;
                }

                for (FavoriteData g : mGroupContactList) {
                    // A group with the same timestamp is taken to be the one being edited, so
                    // saving again under its own name reports no clash. The comparison is exact
                    // and case-sensitive, so "Family" and "family" do not clash.
                    if (g.timestamp != mGroup.timestamp && g.name().compareTo(mGroup.name()) == 0) {
                        mResult = 1000;   // exist group name
                        return;
                    }
                }

                if (mResult == 0) {
                    // 신규생성 경우용
                    if (mGroup.timestamp == -1L) {
                        // A -1 timestamp is rewritten to 0 before the write, so
                        // insertOrUpdateFavoriteGroup receives 0 for a newly created group.
                        mGroup.timestamp = 0;
                    }
                    // Only a group with at least one contact is written; with no contacts mResult
                    // stays 0, and mReportTask still reports success.
                    if (mGroup.contacts != null && mGroup.contacts.size() > 0) {
                        // numbers is rebuilt from each contact's uniqueKey in contact order, so
                        // stale entries are dropped: contacts with keys k1 and k2 give [k1, k2]
                        // whatever numbers held before.
                        if (mGroup.numbers == null) {
                            mGroup.numbers = new ArrayList<>();
                        } else {
                            mGroup.numbers.clear();
                        }

                        for (ContactEntry contact : mGroup.contacts) {
                            mGroup.numbers.add(contact.uniqueKey);
                        }

                        SeoroContactDB.getInstance().insertOrUpdateFavoriteGroup(mGroup);
                    }
                }
            }
        }
    };
    /**
     * Set by saveGroup. mReportTask calls it without a null check, so saveGroup needs a non-null
     * listener.
     */
    private SaveListener mCallback;
    /**
     * Turns mResult into exactly one callback. The result only has meaning after mSaveTask has
     * run, since mSaveTask is what sets it.
     */
    private final Runnable mReportTask = new Runnable() {
        @Override
        public void run() {
            if (mResult == 1000) {
                mCallback.onFailure(mResult, "exist favorite group name");
            } else if (mResult == 1001) {
                mCallback.onFailure(mResult, "empty group name");
            } else {
                mCallback.onSuccess(mGroup);
            }
        }
    };

    /**
     * The stored favorite groups, read only by the duplicate-name check in mSaveTask and filled by
     * loadContacts.
     */
    private final List<FavoriteData> mGroupContactList = new ArrayList<>();
    /**
     * Guards replacement of mGroup and changes to its contact list, which can happen from the
     * background save as well as from the caller.
     */
    private final Object lock = new Object();

    /**
     * Set by onRestoreState so that loadContacts does not overwrite the restored mGroup. No method
     * in this class sets it back to false.
     */
    private boolean mIsRestore = false;
    private int mResult = 0;

    /**
     * Replaces mGroup with the first row returned for uid. An empty result keeps the current
     * mGroup.
     */
    private void loadGroup(long uid) {
        List<FavoriteData> temp = SeoroContactDB.getInstance().getFavoriteData(uid);
        if (temp.size() > 0) {
            synchronized (lock) {
                mGroup = temp.get(0);
            }
        }
    }

    /**
     * Starts with an empty FavoriteData so that readers have an object before any load.
     */
    public FavoriteContactPresenter() {
        mGroup = new FavoriteData();
    }

    @Override
    public void onAttached() {

    }

    @Override
    public void onDetached() {

    }

    /**
     * A uid of -2 builds a fresh group with FavoriteData.create(); any other uid is loaded from
     * the database, and in both cases an earlier restore wins and nothing is reloaded. The
     * callback receives mGroup before mGroupContactList is refreshed.
     */
    @Override
    public void loadContacts(long uid, GroupLoadedCallback callback) {
        // 신규생성의 경우
        if (uid == -2) {
            if (mIsRestore) {
                TrtcLog.debug("FavoriteContactPresenterImpl", "Load mGroupContacts mIsRestore 된 데이터 사용으로 무시 한다.");
            } else {
                synchronized (lock) {
                    mGroup = FavoriteData.create();
                }
            }
        } else {
            if (mIsRestore) {
                TrtcLog.debug("FavoriteContactPresenterImpl", "Load mGroupContacts mIsRestore 된 데이터 사용으로 무시 한다.");
            } else {
                loadGroup(uid);
            }
        }


        mIsLoaded = true;
        TrtcLog.debug("FavoriteContactPresenterImpl", "Load mGroupContacts - size :" + mGroup.contacts.size());
        if (callback != null) {
            callback.onContactsLoaded(mGroup);
        }

        List<FavoriteData> favoriteDataList = ContactDbManager.getInstance().getFavoriteContacts();
        // An empty query result leaves the previous list in place instead of clearing it.
        if(favoriteDataList.size() > 0) {
            mGroupContactList.clear();
            mGroupContactList.addAll(favoriteDataList);
            TrtcLog.debug("FavoriteContactPresenterImpl", "Load mGroupContactList - size :" + mGroupContactList.size());
        }
    }

    /**
     * Expects a List<ContactEntry>; any other type throws, either at the cast or when the loop
     * reads an element. Contacts are appended as given, without checking whether they are already
     * in the group, and a null obj changes nothing.
     */
    @Override
    public void onResult(Object obj) {
        TrtcLog.debug("FavoriteContactPresenterImpl", "onSetValue obj " + obj);
        if (obj != null) {
            List<ContactEntry> list = (List<ContactEntry>) obj;

            synchronized (lock) {
                for (ContactEntry contact : list) {
                    mGroup.contacts.add(contact);
                }
            }

            mIsLoaded = true;
            TrtcLog.debug("FavoriteContactPresenterImpl", "Load mGroupContacts - size :" + mGroup.contacts.size());
            if (mListener != null) {
                mListener.onGroupChanged(mGroup);
            }
        }
    }

    @Override
    public void onParentSet(BaseFragment fragment) {
        mView = fragment;
    }

    /**
     * Returns 0 when the contacts list is null.
     */
    @Override
    public int getContactCount() {
        if (mGroup.contacts != null) {
            return mGroup.contacts.size();
        }
        return 0;
    }

    @Override
    public void onReleased() {

    }

    /**
     * The listener is called only when the contact was present, matched through equals, and it
     * runs while lock is held.
     */
    @Override
    public void removeContact(ContactEntry contact) {
        synchronized (lock) {
            if (mGroup.contacts.contains(contact)) {
                mGroup.contacts.remove(contact);
                if (mListener != null) {
                    mListener.onGroupChanged(mGroup);
                }
            }
        }
    }

    @Override
    public void setGroupChangedListener(GroupChangedListener callback) {
        mListener = callback;
    }

    /**
     * Sets mIsRestore so the next loadContacts keeps this data instead of reloading it. The keys
     * must match those written in onSaveState: timestamp travels under the _ID key and
     * favoriteId under _PRIORITY.
     */
    @Override
    public void onRestoreState(Bundle outState) {
        // Restored contacts are appended to whatever mGroup.contacts already holds, each uniqueKey
        // being turned back into a ContactEntry by resolveContactByUid.
        if (outState != null) {
            mIsRestore = true;
            mGroup.timestamp = outState.getLong("SAVE_INSTANCE_KEY_FAVORITE_ID");
            mGroup.favoriteId = outState.getLong("SAVE_INSTANCE_KEY_FAVORITE_PRIORITY");
            mGroup.status = outState.getString("SAVE_INSTANCE_KEY_FAVORITE_STATE");
            mGroup.name = outState.getString("SAVE_INSTANCE_KEY_FAVORITE_NAME");
            TrtcLog.debug("FavoriteContactPresenterImpl", "onRestoreInstanceState 저장된 Favorite Name : " + mGroup.name);
            List<String> contactUidList = outState.getStringArrayList("SAVE_INSTANCE_KEY_FAVORITE_CONTACTS");
            if (contactUidList != null) {
                TrtcLog.debug("FavoriteContactPresenterImpl", "onRestoreInstanceState contactUidList : " + contactUidList);
                synchronized (lock) {
                    for (String uid : contactUidList) {
                        mGroup.contacts.add(ContactDbManager.getInstance().resolveContactByUid(uid));
                    }
                }
            } else {
                TrtcLog.debug("FavoriteContactPresenterImpl", "onRestoreInstanceState contactUidList가 null로 무시함 ");
            }
        }
    }

    /**
     * Reports whether a load has finished, either from loadContacts or from onResult.
     */
    @Override
    public boolean isLoaded() {
        return mIsLoaded;
    }

    @Override
    public void setGroupName(String name) {
        mGroup.setName(name);
    }

    /**
     * The listener goes into a field because mReportTask reads it from there rather than taking it
     * as an argument.
     */
    @Override
    public void saveGroup(SaveListener callback) {
        mCallback = callback;
        new BackgroundRunTask(mSaveTask, mReportTask).execute();
    }

    @Override
    public void onSaveState(Bundle inState) {
        // The scalar fields are written without taking lock; only the walk over contacts below is
        // guarded.
        inState.putLong("SAVE_INSTANCE_KEY_FAVORITE_ID", mGroup.timestamp);
        inState.putLong("SAVE_INSTANCE_KEY_FAVORITE_PRIORITY", mGroup.favoriteId);
        inState.putString("SAVE_INSTANCE_KEY_FAVORITE_STATE", mGroup.status);
        inState.putString("SAVE_INSTANCE_KEY_FAVORITE_NAME", mGroup.name);
        TrtcLog.debug("FavoriteContactPresenterImpl", "onSaveInstanceState Favorite Name를 " + mGroup.name + "로 저장함");
        // An empty group stores a null list, which onRestoreState treats as having no contacts.
        // Contacts with keys a and b are stored as [a, b] and resolved back in that order.
        if (mGroup.contacts.size() > 0) {
            ArrayList<String> contactUidList = new ArrayList<>();
            synchronized (lock) {
                for (ContactEntry contact : mGroup.contacts) {
                    contactUidList.add(contact.uniqueKey);
                }
            }
            inState.putStringArrayList("SAVE_INSTANCE_KEY_FAVORITE_CONTACTS", contactUidList);
            TrtcLog.debug("FavoriteContactPresenterImpl", "onSaveInstanceState mContacts를 " + contactUidList + " 저장함");
        } else {
            TrtcLog.debug("FavoriteContactPresenterImpl", "onSaveInstanceState mContacts Size가 0으로 null 저장함");
            inState.putStringArrayList("SAVE_INSTANCE_KEY_FAVORITE_CONTACTS", null);
        }
    }
}
