/*
 * Asks one ASM for the registrations of one of its authenticators. It reuses the intent that
 * GetInfoRequest stored under the ASM index, so GetInfoRequest.getIntent must already have run for
 * that index.
 */
package com.skplanet.fido.uaf.tidclient.combolib.client.asm.service;

import android.content.Intent;

import com.skplanet.fido.uaf.tidclient.combolib.client.asm.AsmInfoManager;
import com.skplanet.fido.uaf.tidclient.combolib.client.asm.info.AsmInfo;
import com.skplanet.fido.uaf.tidclient.combolib.client.client.request.ClientRequest;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.asm.ASMRequest;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.asm.Request;
import com.skplanet.fido.uaf.tidclient.uafmessage.common.Version;

/**
 * GetRegistrations request for one authenticator of one ASM.
 */
public class GetRegistrationsRequest extends ASMRequester {
    private final int asmIndex;
    private final short authenticatorIndex;
    private final AsmInfoManager asmInfoManager;

    public GetRegistrationsRequest(ClientRequest uafProtocol, int asmIndex, short authenticatorIndex, AsmInfoManager asmInfoManager) {
        this.uafProtocol = uafProtocol;
        this.asmIndex = asmIndex;
        this.authenticatorIndex = authenticatorIndex;
        this.asmInfoManager = asmInfoManager;
    }

    public int getAsmIndex() {
        return asmIndex;
    }

    public short getAuthenticatorIndex() {
        return authenticatorIndex;
    }

    @Override
    public ASMRequest makeASMRequest(Version version) {
        ASMRequest asmRequest = new ASMRequest();
        asmRequest.setRequestType(Request.GetRegistrations);
        asmRequest.setAsmVersion(version);
        // Picks which authenticator of the ASM the registrations are read for.
        asmRequest.setAuthenticatorIndex(authenticatorIndex);
        return asmRequest;
    }

    @Override
    public Object makeInArgs() {
        // GetRegistrations takes no input arguments.
        return null;
    }

    @Override
    public Intent getIntent(String message) {
        AsmInfo asmInfo = asmInfoManager.asmInfos.get(asmIndex);
        if (asmInfo == null) {
            // If no GetInfo ran for this ASM index, the caller gets a null intent.
            return null;
        }
        // This is the stored intent itself, not a copy. The message added here stays on it until
        // the next request's putExtra replaces the same key.
        Intent intent = asmInfo.getIntent();
        intent.putExtra("message", message);
        return intent;
    }

    @Override
    public int startIntent(Intent intent) {
        return RegisterRequest.startForResult(uafProtocol, intent);
    }
}
