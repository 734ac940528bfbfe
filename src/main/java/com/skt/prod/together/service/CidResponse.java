package com.skt.prod.together.service;

import com.skt.prod.together.service.api.RequestCIDResponse;
import com.skt.trtc.TrtcLog;
import com.skt.trtc.utils.CommonUtils;

class CidResponse extends TServiceCallback<RequestCIDResponse>
{
    final MdnCidTask task;

    CidResponse(MdnCidTask task)
    {
        this.task = task;
    }

    @Override
    public void handleError(i.b_2<RequestCIDResponse> call, int statusCode)
    {
        task.owner.callback.onResult(false);
    }

    @Override
    public void handleSuccess(i.b_2<RequestCIDResponse> call, i.l<RequestCIDResponse> response)
    {
        if (response.a().header.resultCode != 0)
        {
            task.owner.callback.onResult(false);
            return;
        }

        String cid = response.a().body.cid;
        TrtcLog.debug("ProfileManager", "RequestCIDResponse CID " + cid);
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
