/*
 * Waits for the access token request started by loadUsers; on success it looks up the stored user
 * ids through ContactManager with a UserIdCallback, and on failure it reports false and null to
 * callback.
 */
package com.skt.prod.together.service;

import java.util.List;

class GroupSyncCallback implements AccessTokenManager.TokenListener {
    final List userIds;
    final ZalviTiaClientManager.ListCallback callback;

    GroupSyncCallback(final GwangjuClientManager outer, final List userIds, final ZalviTiaClientManager.ListCallback callback) {
        this.userIds = userIds;
        this.callback = callback;
    }

    @Override
    public void onResult(boolean success, String accessToken, int code, int retCode) {
        if (success) {
            ContactManager.getInstance().getUserIdList(userIds, new UserIdCallback(this));
        } else {
            callback.onResult(false, null);
        }
    }
}
