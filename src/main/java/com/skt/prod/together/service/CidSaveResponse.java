package com.skt.prod.together.service;

import com.skt.prod.together.service.api.BlankResponseM;
import com.skt.trtc.TrtcLog;

class CidSaveResponse extends TServiceCallback<BlankResponseM>
{
    final CidSaveCallback owner;

    CidSaveResponse(CidSaveCallback owner)
    {
        this.owner = owner;
    }

    @Override
    public void handleError(i.b_2<BlankResponseM> call, int statusCode)
    {
        TrtcLog.error("ProfileManager", "code: " + statusCode);
        owner.notifyResult(false);
    }

    @Override
    public void handleSuccess(i.b_2<BlankResponseM> call, i.l<BlankResponseM> response)
    {
        if (response.a().header.resultCode != 0)
        {
            owner.notifyResult(false);
            return;
        }

        owner.manager.saveCid(owner.cid);
        owner.notifyResult(true);
    }
}
