/*
 * Turns a subscriber list into contact rows and, for non-ZalviTia users, registers those contacts
 * as friends on the server through FriendsAddHandler. AddFriendsResultTask later applies the
 * server's reply on the database thread. Every path that does not hand off to the server ends the
 * sync as ALL_DONE at once.
 */
package com.skt.prod.together.contact.provider;

import com.skt.prod.together.service.ContactManager;
import com.skt.prod.together.service.ZalviTiaClientManager;
import com.skt.trtc.TrtcLog;

import java.util.List;

class AddFriendsTask implements Runnable {
    final SeoroContactDB db;
    final List subsList;

    AddFriendsTask(SeoroContactDB seoroContactDB, List subsList) {
        this.db = seoroContactDB;
        this.subsList = subsList;
    }

    @Override
    public void run() {
        // A null list ends the sync without touching the database. An empty but non-null list
        // still goes through createContactsFromSubscribers and stops at the size check below.
        if (this.subsList == null) {
            TrtcLog.debug("SeoroContactDB", "subsList is empty");
            this.db.setSyncState(SeoroContactDB.SyncState.ALL_DONE);
            return;
        }
        TrtcLog.debug("SeoroContactDB", "subsList " + this.subsList.size());
        List contacts = this.db.createContactsFromSubscribers(this.subsList);
        if (contacts.size() <= 0) {
            TrtcLog.error("SeoroContactDB", "addFriendsList not exist Friends for Add");
            this.db.setSyncState(SeoroContactDB.SyncState.ALL_DONE);
            return;
        }
        // The listener is optional, so a null listener just skips the notice.
        if (this.db.contactChangeListener != null) {
            this.db.contactChangeListener.onContactsChanged();
        }
        // Only non-ZalviTia users register on the server. Others finish at once, after the
        // add-started notice has already been sent.
        if (ZalviTiaClientManager.getInstance().isNotZalviTiaUser()) {
            ContactManager.getInstance().registerContacts(contacts, new FriendsAddHandler(this, contacts));
        } else {
            this.db.setSyncState(SeoroContactDB.SyncState.ALL_DONE);
        }
    }
}
