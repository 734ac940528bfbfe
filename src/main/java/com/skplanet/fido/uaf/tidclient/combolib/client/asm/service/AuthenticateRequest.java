/*
 * Sends an Authenticate request to the ASM that hosts one chosen authenticator. The request
 * carries the authenticator's index. Its arguments carry the app ID from the authentication
 * request header, the authenticator's key IDs, the final challenge and the transaction. The target
 * intent is found by matching the authenticator's AAID across every AsmInfo known to
 * asmInfoManager. The launch uses a random request code, and AsmResponseHandler stores this
 * requester under that code. When the reply arrives, the handler reads the getters here to build
 * an AuthenticateResponse.
 */
package com.skplanet.fido.uaf.tidclient.combolib.client.asm.service;

import android.content.Intent;

import com.skplanet.fido.uaf.tidclient.combolib.client.asm.AsmInfoManager;
import com.skplanet.fido.uaf.tidclient.combolib.client.asm.info.AsmInfo;
import com.skplanet.fido.uaf.tidclient.combolib.client.client.log.TagUtil;
import com.skplanet.fido.uaf.tidclient.combolib.client.client.request.ClientRequest;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.AuthenticationRequest;
import com.skplanet.fido.uaf.tidclient.uafmessage.common.Version;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.asm.ASMRequest;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.asm.AuthenticateIn;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.asm.AuthenticatorInfo;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.asm.Request;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class AuthenticateRequest extends ASMRequester {
    public static String TAG = TagUtil.getTag(AuthenticateRequest.class);
    private final AuthenticatorInfo authenticatorInfo;
    private AuthenticationRequest authenticationRequest;
    private String finalChallenge;
    private AsmInfoManager asmInfoManager;

    public AuthenticateRequest(ClientRequest uafProtocol, AuthenticatorInfo authenticatorInfo, AuthenticationRequest authenticationRequest,
            String finalChallenge, AsmInfoManager asmInfoManager) {
        this.uafProtocol = uafProtocol;
        this.authenticatorInfo = authenticatorInfo;
        this.authenticationRequest = authenticationRequest;
        this.finalChallenge = finalChallenge;
        this.asmInfoManager = asmInfoManager;
    }

    public AuthenticationRequest getAuthenticationRequest() {
        return authenticationRequest;
    }

    public AuthenticatorInfo getAuthenticatorInfo() {
        return authenticatorInfo;
    }

    public String getFinalChallenge() {
        return finalChallenge;
    }

    @Override
    public ASMRequest makeASMRequest(Version version) {
        ASMRequest asmRequest = new ASMRequest();
        asmRequest.setRequestType(Request.Authenticate);
        asmRequest.setAsmVersion(version);
        asmRequest.setAuthenticatorIndex(authenticatorInfo.getAuthenticatorIndex());
        return asmRequest;
    }

    @Override
    public Object makeInArgs() {
        AuthenticateIn in = new AuthenticateIn();
        in.setAppID(authenticationRequest.getHeader().getAppID());
        in.setKeyIDs(authenticatorInfo.getKeyIDs());
        in.setFinalChallenge(finalChallenge);
        in.setTransaction(authenticationRequest.getTransaction());
        return in;
    }

    /**
     * Scans the AsmInfo entries in the map's iteration order and returns the first ASM intent that
     * lists an authenticator with the same AAID. It returns null when none matches, which makes
     * execute throw.
     */
    @Override
    public Intent getIntent(String message) {
        Intent intent = null;
        String aaid = authenticatorInfo.getAaid();
        Iterator<Map.Entry<Integer, AsmInfo>> entries = asmInfoManager.asmInfos.entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry<Integer, AsmInfo> entry = entries.next();
            AsmInfo asmInfo = entry.getValue();
            List<AuthenticatorInfo> authenticatorInfoList = asmInfo.getAuthenticatorInfos();
            // Inside this loop, authenticatorInfo is the listed entry and not the field. The
            // field's AAID was saved in aaid beforehand.
            for (AuthenticatorInfo authenticatorInfo : authenticatorInfoList) {
                
                if (authenticatorInfo.getAaid().equals(aaid)) {
                    intent = asmInfo.getIntent();
                    // The stored AsmInfo intent is reused, so this overwrites any message left on
                    // it by an earlier request.
                    intent.putExtra("message", message);
                    return intent;
                }
            }
        }
        return intent;
    }

    @Override
    public int startIntent(Intent intent) {
        // nextInt(Short.MAX_VALUE) gives 0 to 32766, so the code falls between 1 and 32767. It can
        // never equal 32768, the code AsmResponseHandler reserves for the selection result.
        Random random = new Random(System.currentTimeMillis());
        int newRequestCode = random.nextInt(Short.MAX_VALUE) + 1;
        uafProtocol.getActivity().startActivityForResult(intent, newRequestCode);
        return newRequestCode;
    }

    public void setAuthenticationRequest(AuthenticationRequest authenticationRequest) {
        this.authenticationRequest = authenticationRequest;
    }

    public void setFinalChallenge(String finalChallenge) {
        this.finalChallenge = finalChallenge;
    }
}
