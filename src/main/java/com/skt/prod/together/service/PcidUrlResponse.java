/*
 * Handles the reply to a PCID update. An HTTP error reports false with the status code, and a
 * non-zero header retCode reports false with that code. retCode 0 stores the returned pcidInfo
 * through savePcid, replacing all four saved values, and then reports success via postCallback.
 */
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
    public void handleError(retrofit2.Call<GetRoomInfoByPcidResponse> call, int statusCode)
    {
        owner.manager.postCallback(owner.callback, false, statusCode);
    }

    @Override
    public void handleSuccess(retrofit2.Call<GetRoomInfoByPcidResponse> call, retrofit2.Response<GetRoomInfoByPcidResponse> response)
    {
        final int resultCode = response.body().header.retCode;
        if (resultCode != 0)
        {
            owner.manager.postCallback(owner.callback, false, resultCode);
            return;
        }

        final PcidInfo pcidInfo = response.body().body.pcidInfo;
        owner.manager.savePcid(pcidInfo);
        owner.manager.postCallback(owner.callback, true, resultCode);
    }
}
