/*
 * Handles an ASM's reply to a GetRegistrations request for one authenticator. getASMResponse
 * parses the JSON message held by the ClientRequest, and isValidResponse rejects a reply whose
 * data is not a GetRegistrationsOut. doHouseKeeping then files the returned app registrations
 * under the authenticator's index, in the AsmInfo of the ASM at asmIndex. responseMessage yields
 * null, so this receiver builds no UAF message of its own.
 */
package com.skplanet.fido.uaf.tidclient.combolib.client.asm.service;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.skplanet.fido.uaf.tidclient.combolib.client.asm.AsmInfoManager;
import com.skplanet.fido.uaf.tidclient.combolib.client.asm.info.AsmInfo;
import com.skplanet.fido.uaf.tidclient.combolib.client.client.request.ClientRequest;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.asm.ASMResponse;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.asm.GetRegistrationsOut;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.asm.StatusCode;
import com.skplanet.fido.uaf.tidclient.combolib.common.exception.ProtocolException;

/**
 * Stores one authenticator's app registrations in its ASM's AsmInfo.
 */
public class GetRegistrationsResponse extends ASMReceiver {
    private ClientRequest uafProtocol;
    private final int asmIndex;
    private final short authenticatorIndex;
    private final AsmInfoManager asmInfoManager;

    public GetRegistrationsResponse(ClientRequest uafProtocol, int asmIndex, short authenticatorIndex, AsmInfoManager asmInfoManager) {
        this.uafProtocol = uafProtocol;
        this.asmIndex = asmIndex;
        this.authenticatorIndex = authenticatorIndex;
        this.asmInfoManager = asmInfoManager;
    }

    @Override
    public ASMResponse getASMResponse() {
        // The anonymous TypeToken subclass keeps the generic argument, so Gson is told to build
        // the response data as a GetRegistrationsOut despite erasure.
        return new Gson().fromJson(uafProtocol.getMessage(), new TypeToken<ASMResponse<GetRegistrationsOut>>() {
        }.getType());
    }

    @Override
    public void isValidResponse(ASMResponse asmReponse) {
        // instanceof is also false for a null value, so a reply with no response data fails here
        // too.
        if (!(asmReponse.getResponseData() instanceof GetRegistrationsOut)) {
            throw new ProtocolException(StatusCode.UAF_ASM_STATUS_ERROR.shortValue(), true);
        }
    }

    @Override
    public Object getResponseData(ASMResponse asmReponse) {
        return asmReponse.getResponseData();
    }

    @Override
    public void doHouseKeeping(Object o) {
        AsmInfo asmInfo = asmInfoManager.asmInfos.get(asmIndex);
        GetRegistrationsOut out = (GetRegistrationsOut) o;
        if (asmInfo != null && out.getAppRegs() != null) {
            // The short index is widened to int before boxing, to match an Integer key. A later
            // reply for the same index replaces the earlier list. Nothing is stored when no
            // AsmInfo exists for asmIndex or when appRegs is null.
            asmInfo.getAppRegistrations().put((int) authenticatorIndex, out.getAppRegs());
        }
    }

    @Override
    public String responseMessage() {
        return null;
    }
}
