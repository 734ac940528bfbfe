/*
 * Fetches this user's PCID once an access token is available. A token failure is reported through
 * postCallback with the token step's result code. A token success sends a GetPcidRequest for the
 * current user id and leaves the reply to PcidFetchResponse.
 */
package com.skt.prod.together.service;

import com.skt.prod.together.service.api.pcid.GetPcidRequest;

class PcidFetchCallback implements AccessTokenManager.TokenListener
{
    final PcidManager manager;
    final PcidManager.ResultCallback callback;

    PcidFetchCallback(PcidManager manager, PcidManager.ResultCallback callback)
    {
        this.manager = manager;
        this.callback = callback;
    }

    @Override
    public void onResult(boolean success, String accessToken, int expiresIn, int resultCode)
    {
        if (success == false)
        {
            manager.postCallback(callback, false, resultCode);
            return;
        }

        final GetPcidRequest request = new GetPcidRequest();
        AuthManager.getInstance().fillAuthInfo(request, accessToken);
        request.body.userId = AuthManager.getInstance().getUserId();
        ApiManager.getInstance().getApi().getPcid(request).enqueue(new PcidFetchResponse(this, resultCode));
    }
}
