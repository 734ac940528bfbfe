/*
 * Handles the server's reply to a CID update for CidSaveCallback. An HTTP error or a non-zero
 * header retCode reports false. Only retCode 0 stores the CID and reports true.
 */
package com.skt.prod.together.service;

import com.skt.prod.together.service.api.UpdateProfileResponse;
import com.skt.trtc.TrtcLog;

class CidSaveResponse extends TServiceCallback<UpdateProfileResponse>
{
    final CidSaveCallback owner;

    CidSaveResponse(CidSaveCallback owner)
    {
        this.owner = owner;
    }

    @Override
    public void handleError(retrofit2.Call<UpdateProfileResponse> call, int statusCode)
    {
        TrtcLog.error("ProfileManager", "code: " + statusCode);
        owner.notifyResult(false);
    }

    @Override
    public void handleSuccess(retrofit2.Call<UpdateProfileResponse> call, retrofit2.Response<UpdateProfileResponse> response)
    {
        if (response.body().header.retCode != 0)
        {
            owner.notifyResult(false);
            return;
        }

        // saveCid runs before the success result is queued. It still logs and stores nothing if
        // the CID is blank, and true is reported either way.
        owner.manager.saveCid(owner.cid);
        owner.notifyResult(true);
    }
}
