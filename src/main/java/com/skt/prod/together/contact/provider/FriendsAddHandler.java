/*
 * Receives the server result of a contact registration and reposts it to the database's handler
 * thread as an AddFriendsResultTask. The contact list is kept so those contacts can be marked once
 * the request succeeds.
 */
package com.skt.prod.together.contact.provider;

import com.skt.prod.together.service.ContactManager;
import com.skt.trtc.utils.ThreadUtils2;

import java.util.List;

class FriendsAddHandler implements ContactManager.ResultCallback {
    final AddFriendsTask addFriendsTask;
    final List contacts;

    FriendsAddHandler(AddFriendsTask addFriendsTask, List contacts) {
        this.addFriendsTask = addFriendsTask;
        this.contacts = contacts;
    }

    @Override
    public void onResult(boolean success) {
        ThreadUtils2.runOnHandlerThread(this.addFriendsTask.db.handler, new AddFriendsResultTask(this, success));
    }
}
