/*
 * Handles the server's reply to a CID lookup for the owning MdnCidTask. A failed call or a nonzero
 * header code reports false to the owner's callback. A valid CID is saved through the owner's
 * manager and reports true.
 */
package com.skt.prod.together.service;

import com.skt.trtc.TrtcLog;
import com.skt.trtc.utils.CommonUtils;

class MdnCidResponse extends TServiceCallback<com.skt.prod.together.service.api.CidResponse>
{
    final MdnCidTask task;

    MdnCidResponse(MdnCidTask task)
    {
        this.task = task;
    }

    @Override
    public void handleError(retrofit2.Call<com.skt.prod.together.service.api.CidResponse> call, int statusCode)
    {
        task.owner.callback.onResult(false);
    }

    @Override
    public void handleSuccess(retrofit2.Call<com.skt.prod.together.service.api.CidResponse> call, retrofit2.Response<com.skt.prod.together.service.api.CidResponse> response)
    {
        if (response.body().header.retCode != 0)
        {
            task.owner.callback.onResult(false);
            return;
        }

        String cid = response.body().body.cid;
        TrtcLog.debug("ProfileManager", "com.skt.prod.together.service.api.CidResponse CID " + cid);
        // A CID that fails isValidCid is not saved; assertCondition is passed false, and the task
        // asks again through checkCidFromMdn with the same callback.
        if (ProfileManager.isValidCid(cid) == false)
        {
            CommonUtils.assertCondition(false);
            task.checkCidFromMdn(task.owner.callback);
        }
        else
        {
            task.owner.manager.saveCid(cid);
            task.owner.callback.onResult(true);
        }
    }
}
