/*
 * Builds an ASM Deregister request for one key of one authenticator. makeASMRequest sets the type,
 * version and authenticator index. makeInArgs carries the app ID from the deregistration header
 * together with the key ID. Building and launching the intent is left to RegisterRequest's static
 * helpers.
 */
package com.skplanet.fido.uaf.tidclient.combolib.client.asm.service;

import android.content.Intent;

import com.skplanet.fido.uaf.tidclient.combolib.client.asm.AsmInfoManager;
import com.skplanet.fido.uaf.tidclient.combolib.client.client.request.ClientRequest;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.DeregistrationRequest;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.asm.ASMRequest;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.asm.AuthenticatorInfo;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.asm.DeregisterIn;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.asm.Request;
import com.skplanet.fido.uaf.tidclient.uafmessage.common.Version;

/**
 * Deregister request for one key of one authenticator.
 */
public class DeregisterRequest extends ASMRequester {
    private final AuthenticatorInfo authenticatorInfo;
    private final DeregistrationRequest deregistrationRequest;
    private final String keyID;
    private final AsmInfoManager asmInfoManager;

    public DeregisterRequest(ClientRequest uafProtocol, AuthenticatorInfo authenticatorInfo, DeregistrationRequest deregistrationRequest,
            String keyID, AsmInfoManager asmInfoManager) {
        // uafProtocol is inherited from ASMRequester and must be set here so that startIntent can
        // launch through it.
        this.uafProtocol = uafProtocol;
        this.authenticatorInfo = authenticatorInfo;
        this.deregistrationRequest = deregistrationRequest;
        this.keyID = keyID;
        this.asmInfoManager = asmInfoManager;
    }

    @Override
    public ASMRequest makeASMRequest(Version version) {
        ASMRequest asmRequest = new ASMRequest();
        asmRequest.setRequestType(Request.Deregister);
        asmRequest.setAsmVersion(version);
        // The index selects the authenticator inside the ASM that owns the key.
        asmRequest.setAuthenticatorIndex(authenticatorInfo.getAuthenticatorIndex());
        return asmRequest;
    }

    @Override
    public Object makeInArgs() {
        DeregisterIn in = new DeregisterIn();
        // If the deregistration request has no header, this call throws NullPointerException.
        in.setAppID(deregistrationRequest.getHeader().getAppID());
        // Only one key per request, so deregistering several keys takes one instance for each key.
        in.setKeyID(keyID);
        return in;
    }

    @Override
    public Intent getIntent(String message) {
        // The intent is looked up through the shared manager by the authenticator's AAID.
        return RegisterRequest.asmIntent(asmInfoManager, authenticatorInfo.getAaid(), message);
    }

    @Override
    public int startIntent(Intent intent) {
        return RegisterRequest.startForResult(uafProtocol, intent);
    }
}
