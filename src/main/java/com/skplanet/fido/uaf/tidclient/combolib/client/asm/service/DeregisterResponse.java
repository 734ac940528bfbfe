/*
 * Parses the ASM's JSON reply to a deregistration with Gson into a raw ASMResponse. There is no
 * payload, so validation does nothing and both the data and the message are null.
 */
package com.skplanet.fido.uaf.tidclient.combolib.client.asm.service;

import com.google.gson.Gson;
import com.skplanet.fido.uaf.tidclient.combolib.client.client.request.ClientRequest;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.asm.ASMResponse;

/**
 * An ASM deregister reply carries only its status.
 */
public class DeregisterResponse extends ASMReceiver {
    private ClientRequest uafProtocol;

    public DeregisterResponse(ClientRequest uafProtocol) {
        this.uafProtocol = uafProtocol;
    }

    @Override
    public ASMResponse getASMResponse() {
        // Parsed with the raw class and no TypeToken, so any responseData comes back in Gson's
        // generic map or list form.
        return new Gson().fromJson(uafProtocol.getMessage(), ASMResponse.class);
    }

    @Override
    public void isValidResponse(ASMResponse asmReponse) {
    }

    @Override
    public Object getResponseData(ASMResponse asmReponse) {
        // Null here means a deregistration reply passes no data on to the caller.
        return null;
    }

    @Override
    public String responseMessage() {
        return null;
    }
}
