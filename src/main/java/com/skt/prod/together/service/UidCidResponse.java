/*
 * Reports a profile lookup by user id to the caller's CidInfoCallback. An HTTP error passes the
 * status code, and a non-zero retCode passes that code. retCode 0 passes the CID, with the
 * profile's mdn in the name position. Nothing is posted to the main thread here.
 */
package com.skt.prod.together.service;

import com.skt.trtc.TrtcLog;

class UidCidResponse extends TServiceCallback<com.skt.prod.together.service.api.CidResponse>
{
    final UidCidTask task;

    UidCidResponse(UidCidTask task)
    {
        this.task = task;
    }

    @Override
    public void handleError(retrofit2.Call<com.skt.prod.together.service.api.CidResponse> call, int statusCode)
    {
        task.uidCallback.callback.onResult(false,null, null, statusCode);
    }

    @Override
    public void handleSuccess(retrofit2.Call<com.skt.prod.together.service.api.CidResponse> call, retrofit2.Response<com.skt.prod.together.service.api.CidResponse> response)
    {
        if (response.body().header.retCode != 0)
        {
            task.uidCallback.callback.onResult(false,null, null, response.body().header.retCode);
            return;
        }

        TrtcLog.debug("ProfileManager", "RequestCIDForUId CID " + response.body().body.cid);
        task.uidCallback.callback.onResult(true, response.body().body.cid, response.body().body.mdn, 0);
    }
}
