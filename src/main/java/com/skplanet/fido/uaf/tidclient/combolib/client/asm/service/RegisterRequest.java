/*
 * Builds the ASM Register call for one chosen authenticator and launches it. makeASMRequest fills
 * the envelope with the protocol version and the authenticator's index. makeInArgs fills
 * RegisterIn from the server's RegistrationRequest and the final challenge. getIntent finds the
 * stored Intent of the ASM that reported the authenticator's AAID, and startIntent launches it for
 * a result. The static helpers asmIntent and startForResult are package-visible and take every
 * input as an argument.
 */
package com.skplanet.fido.uaf.tidclient.combolib.client.asm.service;

import android.content.Intent;

import com.skplanet.fido.uaf.tidclient.combolib.client.asm.AsmInfoManager;
import com.skplanet.fido.uaf.tidclient.combolib.client.asm.info.AsmInfo;
import com.skplanet.fido.uaf.tidclient.combolib.client.client.log.TagUtil;
import com.skplanet.fido.uaf.tidclient.combolib.client.client.request.ClientRequest;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.RegistrationRequest;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.asm.ASMRequest;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.asm.AuthenticatorInfo;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.asm.RegisterIn;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.asm.Request;
import com.skplanet.fido.uaf.tidclient.uafmessage.common.Version;

import java.util.Random;

/**
 * Register request for one authenticator, sent to the ASM that reported its AAID.
 */
public class RegisterRequest extends ASMRequester {
    public static String TAG = TagUtil.getTag(RegisterRequest.class);
    private final AuthenticatorInfo authenticatorInfo;
    private final RegistrationRequest registrationRequest;
    private final String finalChallenge;
    private final AsmInfoManager asmInfoManager;

    public RegisterRequest(ClientRequest uafProtocol, AuthenticatorInfo authenticatorInfo, RegistrationRequest registrationRequest,
            String finalChallenge, AsmInfoManager asmInfoManager) {
        this.uafProtocol = uafProtocol;
        this.authenticatorInfo = authenticatorInfo;
        this.registrationRequest = registrationRequest;
        this.finalChallenge = finalChallenge;
        this.asmInfoManager = asmInfoManager;
    }

    public AuthenticatorInfo getAuthenticatorInfo() {
        return authenticatorInfo;
    }

    public RegistrationRequest getRegistrationRequest() {
        return registrationRequest;
    }

    public String getFinalChallenge() {
        return finalChallenge;
    }

    @Override
    public ASMRequest makeASMRequest(Version version) {
        ASMRequest asmRequest = new ASMRequest();
        asmRequest.setRequestType(Request.Register);
        asmRequest.setAsmVersion(version);
        // The index, not the AAID, tells the ASM which of its authenticators should register.
        asmRequest.setAuthenticatorIndex(authenticatorInfo.getAuthenticatorIndex());
        return asmRequest;
    }

    @Override
    public Object makeInArgs() {
        RegisterIn in = new RegisterIn();
        in.setAppID(registrationRequest.getHeader().getAppID());
        in.setUsername(registrationRequest.getUsername());
        in.setFinalChallenge(finalChallenge);
        // Only the first attestation type the authenticator lists is requested. With a null or
        // empty list, attestationType stays unset in RegisterIn.
        if (authenticatorInfo.getAttestationTypes() != null && authenticatorInfo.getAttestationTypes().size() > 0) {
            in.setAttestationType(authenticatorInfo.getAttestationTypes().get(0));
        }
        return in;
    }

    @Override
    public Intent getIntent(String message) {
        return asmIntent(asmInfoManager, authenticatorInfo.getAaid(), message);
    }

    /**
     * The stored intent of the first ASM that lists the AAID, with the message put on it; null
     * when no ASM lists it.
     */
    static Intent asmIntent(AsmInfoManager asmInfoManager, String aaid, String message) {
        // Search follows the map's iteration order, so when two ASMs list the same AAID the first
        // one met wins. AsmInfos without an authenticator list are skipped.
        for (AsmInfo asmInfo : asmInfoManager.asmInfos.values()) {
            if (asmInfo.getAuthenticatorInfos() == null) {
                continue;
            }
            for (AuthenticatorInfo info : asmInfo.getAuthenticatorInfos()) {
                if (info.getAaid().equals(aaid)) {
                    // The stored Intent instance itself receives the extra. A later call for the
                    // same ASM replaces this "message" value on that same object instead of
                    // building a fresh Intent.
                    Intent intent = asmInfo.getIntent();
                    intent.putExtra("message", message);
                    return intent;
                }
            }
        }
        return null;
    }

    /**
     * Codes run from 1 to 32767, never the 32768 of the selection result.
     */
    static int startForResult(ClientRequest uafProtocol, Intent intent) {
        // Worked range: nextInt(32767) draws 0 to 32766, so a draw of 0 gives code 1 and a draw of
        // 32766 gives 32767. A new Random seeded from nanoTime is made on each call.
        int requestCode = new Random(System.nanoTime()).nextInt(Short.MAX_VALUE) + 1;
        uafProtocol.getActivity().startActivityForResult(intent, requestCode);
        // Android returns the result to onActivityResult with this same request code, so returning
        // it lets the caller pair the result with this launch.
        return requestCode;
    }

    @Override
    public int startIntent(Intent intent) {
        return startForResult(uafProtocol, intent);
    }
}
