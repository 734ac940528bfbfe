/*
 * Receives ContactManager's MEC id lookup for a GroupSyncCallback and passes only the user ids, in
 * list order, to that sync's list callback. A failed lookup gives false with null, a null list
 * gives true with null, and an empty list gives true with an empty list.
 */
package com.skt.prod.together.service;

import com.skt.prod.together.service.api.MecUserId;

import java.util.ArrayList;
import java.util.List;

class UserIdCallback implements ContactManager.UserIdListCallback {
    final GroupSyncCallback groupSync;

    UserIdCallback(final GroupSyncCallback groupSync) {
        this.groupSync = groupSync;
    }

    @Override
    public void onResult(boolean success, List<MecUserId> mecUserIdList) {
        if (!success) {
            groupSync.callback.onResult(false, null);
            return;
        }

        ArrayList<String> userIds = new ArrayList<>();
        if (mecUserIdList != null) {
            for (MecUserId mecUserId : mecUserIdList) {
                userIds.add(mecUserId.userId);
            }

            if (groupSync.callback != null) {
                groupSync.callback.onResult(true, userIds);
            }
        } else {
            groupSync.callback.onResult(true, null);
        }
    }
}
