/*
 * Carries the favorite-friends reply over to the database thread. The server's success flag and
 * friend list are wrapped, together with the device contacts loaded earlier, in a
 * SyncAfterAuthTask posted to the database handler.
 */
package com.skt.prod.together.contact.provider;

import com.skt.prod.together.service.ContactManager;
import com.skt.prod.together.service.api.Friend;
import com.skt.trtc.utils.ThreadUtils2;

import java.util.List;

class FriendsLoadCallback implements ContactManager.FriendListCallback {
    final ContactsChangeHandler changeHandler;
    final List contacts;

    FriendsLoadCallback(ContactsChangeHandler contactsChangeHandler, List contacts) {
        this.changeHandler = contactsChangeHandler;
        this.contacts = contacts;
    }

    @Override
    public void onResult(boolean success, List<Friend> friends) {
        ThreadUtils2.runOnHandlerThread(this.changeHandler.db.handler, new SyncAfterAuthTask(this, success, friends));
    }
}
