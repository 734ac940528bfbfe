/*
 * Reacts to a finished load of device contacts by asking the server for the favorite friends. The
 * loaded list travels inside FriendsLoadCallback, so SyncAfterAuthTask can sync it once the server
 * replies. Nothing is requested while the user is logged out.
 */
package com.skt.prod.together.contact.provider;

import com.skt.prod.together.contact.provider.data.ContactEntry;
import com.skt.prod.together.contact.provider.load.ContactHelper;
import com.skt.prod.together.service.AuthManager;
import com.skt.prod.together.service.ContactManager;
import com.skt.trtc.TrtcLog;

import java.util.List;

class ContactsChangeHandler implements ContactHelper.ContactListener {
    final SeoroContactDB db;

    ContactsChangeHandler(SeoroContactDB seoroContactDB) {
        this.db = seoroContactDB;
    }

    @Override
    public void onContactsLoaded(List<ContactEntry> loadedContacts, List<ContactEntry> deletedContacts) {
        if (!AuthManager.getInstance().isLoggedIn()) {
            TrtcLog.warning("SeoroContactDB", "Auth failed");
            return;
        }
        TrtcLog.debug("SeoroContactDB", "");
        ContactManager.getInstance().getFavoriteFriends(new FriendsLoadCallback(this, loadedContacts));
    }
}
