/*
 * Turns an ASM's GetInfo reply into stored authenticators. getASMResponse parses the message as
 * ASMResponse<GetInfoOut>. isValidResponse rejects the reply unless its data holds an
 * authenticator list. doHouseKeeping writes that list into the AsmInfo for this ASM index, where
 * AsmInfoManager's query methods read it.
 */
package com.skplanet.fido.uaf.tidclient.combolib.client.asm.service;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.skplanet.fido.uaf.tidclient.combolib.client.asm.AsmInfoManager;
import com.skplanet.fido.uaf.tidclient.combolib.client.asm.info.AsmInfo;
import com.skplanet.fido.uaf.tidclient.combolib.client.client.request.ClientRequest;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.asm.ASMResponse;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.asm.GetInfoOut;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.asm.StatusCode;
import com.skplanet.fido.uaf.tidclient.combolib.common.exception.ProtocolException;

/**
 * Stores the authenticators an ASM reported in its AsmInfo.
 */
public class GetInfoResponse extends ASMReceiver {
    private ClientRequest uafProtocol;
    private final int asmIndex;
    private final AsmInfoManager asmInfoManager;

    public GetInfoResponse(ClientRequest uafProtocol, int asmIndex, AsmInfoManager asmInfoManager) {
        this.uafProtocol = uafProtocol;
        this.asmIndex = asmIndex;
        this.asmInfoManager = asmInfoManager;
    }

    @Override
    public ASMResponse getASMResponse() {
        // The TypeToken keeps the generic type, so Gson builds a GetInfoOut instead of a generic
        // map.
        return new Gson().fromJson(uafProtocol.getMessage(), new TypeToken<ASMResponse<GetInfoOut>>() {
        }.getType());
    }

    @Override
    public void isValidResponse(ASMResponse asmReponse) {
        // instanceof is false for null, so a reply with no data is rejected here as well.
        if (!(asmReponse.getResponseData() instanceof GetInfoOut)
                || ((GetInfoOut) asmReponse.getResponseData()).getAuthenticators() == null) {
            throw new ProtocolException(StatusCode.UAF_ASM_STATUS_ERROR.shortValue(), true);
        }
    }

    @Override
    public Object getResponseData(ASMResponse asmReponse) {
        // doHouseKeeping casts its argument to GetInfoOut, so it expects the value returned here.
        return asmReponse.getResponseData();
    }

    @Override
    public void doHouseKeeping(Object o) {
        AsmInfo asmInfo = asmInfoManager.asmInfos.get(asmIndex);
        // An AsmInfo created here has no intent, because only GetInfoRequest stores one.
        if (asmInfo == null) {
            asmInfo = new AsmInfo();
            asmInfoManager.asmInfos.put(asmIndex, asmInfo);
        }
        // Replaces any earlier list for this ASM rather than merging with it.
        asmInfo.setAuthenticatorInfos(((GetInfoOut) o).getAuthenticators());
    }

    @Override
    public String responseMessage() {
        return null;
    }
}
