/*
 * Runs on the database handler once the favorite-friends reply arrives, and brings local data in
 * line with it. Login is checked again because the reply arrives later than the first check.
 * Server friends are merged only when the request succeeded, and favorite groups are synced only
 * for non-ZalviTia users. On a phone the task then syncs the device contacts that were loaded and
 * starts a diff load and a delete load.
 */
package com.skt.prod.together.contact.provider;

import com.skt.prod.together.contact.provider.load.ContactHelper;
import com.skt.prod.together.service.AuthManager;
import com.skt.prod.together.service.ZalviTiaClientManager;
import com.skt.prod.together.utils.AndroidUtils;
import com.skt.trtc.TrtcLog;

import java.util.List;

class SyncAfterAuthTask implements Runnable {
    final FriendsLoadCallback callback;
    final boolean success;
    final List friends;

    SyncAfterAuthTask(FriendsLoadCallback friendsLoadCallback, boolean success, List friends) {
        this.callback = friendsLoadCallback;
        this.success = success;
        this.friends = friends;
    }

    @Override
    public void run() {
        if (!AuthManager.getInstance().isLoggedIn()) {
            TrtcLog.warning("SeoroContactDB", "Auth failed");
            return;
        }
        // A failed request skips only the friend merge; the steps after it still run.
        if (this.success) {
            this.callback.changeHandler.db.syncFriendsFromServer(this.friends);
        }
        if (ZalviTiaClientManager.getInstance().isNotZalviTiaUser()) {
            this.callback.changeHandler.db.syncFavoriteGroups();
        }
        // On a phone the task returns after reloading the cache, so the change listener below is
        // notified only on other devices.
        if (AndroidUtils.isPhone()) {
            this.callback.changeHandler.db.syncAddedOemContacts(this.callback.contacts);
            ContactHelper.createHelper(this.callback.changeHandler.db.context, this.callback.changeHandler.db.diffLoadListener, ContactHelper.LoadType.DIFFLOAD).load();
            ContactHelper.createHelper(this.callback.changeHandler.db.context, this.callback.changeHandler.db.deleteLoadListener, ContactHelper.LoadType.DELETELOAD).load();
            this.callback.changeHandler.db.loadContactCache(false);
            return;
        }
        if (this.callback.changeHandler.db.contactChangeListener != null) {
            this.callback.changeHandler.db.contactChangeListener.onContactsChanged();
        }
    }
}
