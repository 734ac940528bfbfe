/*
 * Applies the server's answer to a friend-registration request on the database handler thread. On
 * success the registered contacts are marked normal and the sync ends as ALL_DONE. On failure only
 * the sync state changes, to ADD_FRIEND_LIST_FAIL, and the contacts keep whatever state they had.
 */
package com.skt.prod.together.contact.provider;

import com.skt.trtc.TrtcLog;

class AddFriendsResultTask implements Runnable {
    final FriendsAddHandler handler;
    final boolean success;

    AddFriendsResultTask(FriendsAddHandler friendsAddHandler, boolean success) {
        this.handler = friendsAddHandler;
        this.success = success;
    }

    @Override
    public void run() {
        TrtcLog.debug("SeoroContactDB", "AddFriendsList succeed " + this.success + " " + this.handler.contacts);
        if (this.success) {
            this.handler.addFriendsTask.db.markContactsNormal(this.handler.contacts);
            this.handler.addFriendsTask.db.setSyncState(SeoroContactDB.SyncState.ALL_DONE);
            return;
        }
        TrtcLog.debug("SeoroContactDB", "AddFriendsList 친구 서버 추가에 실패 하였습니다. ");
        this.handler.addFriendsTask.db.setSyncState(SeoroContactDB.SyncState.ADD_FRIEND_LIST_FAIL);
    }
}
