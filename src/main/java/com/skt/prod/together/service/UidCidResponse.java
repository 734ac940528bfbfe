package com.skt.prod.together.service;

import com.skt.prod.together.service.api.RequestCIDResponse;
import com.skt.trtc.TrtcLog;

class UidCidResponse extends TServiceCallback<RequestCIDResponse>
{
    final UidCidTask task;

    UidCidResponse(UidCidTask task)
    {
        this.task = task;
    }

    @Override
    public void handleError(i.b_2<RequestCIDResponse> call, int statusCode)
    {
        task.uidCallback.callback.onResult(false,null, null, statusCode);
    }

    @Override
    public void handleSuccess(i.b_2<RequestCIDResponse> call, i.l<RequestCIDResponse> response)
    {
        if (response.a().header.resultCode != 0)
        {
            task.uidCallback.callback.onResult(false,null, null, response.a().header.resultCode);
            return;
        }

        TrtcLog.debug("ProfileManager", "RequestCIDForUId CID " + response.a().body.cid);
        task.uidCallback.callback.onResult(true, response.a().body.cid, response.a().body.name, 0);
    }
}
