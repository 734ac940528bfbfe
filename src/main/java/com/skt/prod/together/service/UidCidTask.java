/*
 * Continues a CID lookup by user id after the token step. With a token, it requests the profile
 * for that user id and hands the reply to UidCidResponse. Without one, it reports failure straight
 * to the caller with the token step's result code.
 */
package com.skt.prod.together.service;

import com.skt.prod.together.service.api.GetProfileRequest;

class UidCidTask implements Runnable
{
    final UidCidCallback uidCallback;
    final boolean success;
    final String accessToken;
    final int errorCode;

    UidCidTask(UidCidCallback uidCallback, boolean success, String accessToken, int errorCode) {
        this.uidCallback = uidCallback;
        this.success = success;
        this.accessToken = accessToken;
        this.errorCode = errorCode;
    }

    @Override
    public void run()
    {
        if (success)
        {
            final GetProfileRequest request = new GetProfileRequest();
            AuthManager.getInstance().fillAuthInfo(request, accessToken);
            request.body.userId = uidCallback.uid;
            ApiManager.getInstance().getApi().getProfile(request).enqueue(new UidCidResponse(this));
        }
        else
        {
            uidCallback.callback.onResult(false, null,null, errorCode);
        }
    }
}
