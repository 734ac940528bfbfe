/*
 * Handles the reply to a PCID fetch. An HTTP error reports false with the status code, and a
 * non-zero header retCode reports false with that code. Only retCode 0 stores the PCID details
 * through savePcid, then reports success with code 0 on the main thread via postCallback.
 */
package com.skt.prod.together.service;

import com.skt.prod.together.service.api.pcid.GetPcidResponse;
import com.skt.prod.together.service.api.pcid.PcidInfo;

class PcidFetchResponse extends TServiceCallback<GetPcidResponse>
{
    final PcidFetchCallback owner;
    final int errorCode;

    PcidFetchResponse(PcidFetchCallback owner, int errorCode)
    {
        this.owner = owner;
        this.errorCode = errorCode;
    }

    @Override
    public void handleError(retrofit2.Call<GetPcidResponse> call, int statusCode)
    {
        owner.manager.postCallback(owner.callback, false, statusCode);
    }

    @Override
    public void handleSuccess(retrofit2.Call<GetPcidResponse> call, retrofit2.Response<GetPcidResponse> response)
    {
        final int resultCode = response.body().header.retCode;
        if (resultCode != 0)
        {
            owner.manager.postCallback(owner.callback, false, resultCode);
            return;
        }

        // Assumes the server returns at least one entry; only the first one is saved.
        final PcidInfo pcidInfo = response.body().body.pcidInfoList.get(0);
        owner.manager.savePcid(pcidInfo);
        owner.manager.postCallback(owner.callback, true, resultCode);
    }
}
