package com.skt.prod.together.service;

import com.skt.prod.together.service.api.MecUserId;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns lookup results into user ids for the ListCallback held by the GroupSyncCallback.
 */
class UserIdCallback implements ContactManager.UserIdListCallback {
    final GroupSyncCallback outer;

    UserIdCallback(final GroupSyncCallback outer) {
        this.outer = outer;
    }

    @Override
    public void onResult(boolean success, List<MecUserId> mecUserIdList) {
        if (!success) {
            outer.callback.onResult(false, null);
            return;
        }

        ArrayList<String> userIds = new ArrayList<>();
        if (mecUserIdList != null) {
            for (MecUserId mecUserId : mecUserIdList) {
                userIds.add(mecUserId.userId);
            }

            // Ids keep lookup order. An empty lookup gives true with an empty list, while a null
            // lookup gives true with null.
            if (outer.callback != null) {
                outer.callback.onResult(true, userIds);
            }
        } else {
            outer.callback.onResult(true, null);
        }
    }
}
