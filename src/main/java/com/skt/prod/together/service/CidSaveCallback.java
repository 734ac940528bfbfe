/*
 * Changes the user's CID on the server once an access token arrives. If the token was obtained, it
 * sends an UpdateProfileRequest with the user id and the new CID, and CidSaveResponse handles the
 * reply. If the token failed, it reports false. Every outcome reaches the caller through
 * notifyResult, which posts a CidResultRunnable to the main thread.
 */
package com.skt.prod.together.service;

import com.skt.prod.together.service.api.UpdateProfileRequest;
import com.skt.trtc.utils.ThreadUtils2;

// CID 변경 요청
class CidSaveCallback implements AccessTokenManager.TokenListener
{
    final ProfileManager manager;
    final String cid;
    final ProfileManager.CidValidCallback callback;

    CidSaveCallback(ProfileManager manager, String cid, ProfileManager.CidValidCallback callback)
    {
        this.manager = manager;
        this.cid = cid;
        this.callback = callback;
    }

    /**
     * CidSaveResponse also uses this method, so token failures, HTTP failures, server failures and
     * success all report on the main thread.
     */
    final void notifyResult(final boolean valid)
    {
        ThreadUtils2.runOnMainThread(new CidResultRunnable(this,valid));
    }

    @Override
    public void onResult(boolean success, String accessToken, int expiresIn, int resultCode)
    {
        if (success)
        {
            final UpdateProfileRequest request = new UpdateProfileRequest();
            AuthManager.getInstance().fillAuthInfo(request, accessToken);
            request.body.userId = AuthManager.getInstance().getUserId();
            request.body.cid = cid;
            ApiManager.getInstance().getApi().updateProfile(request).enqueue(new CidSaveResponse(this));
        }
        else
        {
            notifyResult(false);
        }
    }
}
