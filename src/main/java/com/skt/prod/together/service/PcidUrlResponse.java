package com.skt.prod.together.service;

import com.skt.prod.together.service.api.pcid.GetRoomInfoByPcidResponse;
import com.skt.prod.together.service.api.pcid.PcidInfo;

class PcidUrlResponse extends TServiceCallback<GetRoomInfoByPcidResponse>
{
    final PcidUrlCallback owner;
    final int errorCode;

    PcidUrlResponse(PcidUrlCallback owner, int errorCode)
    {
        this.owner = owner;
        this.errorCode = errorCode;
    }

    @Override
    public void handleError(i.b_2<GetRoomInfoByPcidResponse> call, int statusCode)
    {
        owner.manager.postCallback(owner.callback, false, errorCode);
    }

    @Override
    public void handleSuccess(i.b_2<GetRoomInfoByPcidResponse> call, i.l<GetRoomInfoByPcidResponse> response)
    {
        final int resultCode = response.a().header.resultCode;
        if (resultCode != 0)
        {
            owner.manager.postCallback(owner.callback, false, resultCode);
            return;
        }

        final PcidInfo pcidInfo = response.a().body.pcidInfo;
        owner.manager.savePcid(pcidInfo);
        owner.manager.postCallback(owner.callback, true, resultCode);
    }
}
