/*
 * Implements the ASM command processor. Each prepare method builds an authenticator command from
 * an ASM request through ResponseBuilder. parseCommandResponse decodes the reply with
 * AuthenticatorTlvParser. Each process method turns the decoded response into ASM output.
 * Registrations live in ASMEnvironmentImpl: processRegisterResponse adds them, prepareSignCommand
 * and getRegistrations read them, and processDeregisterResponse removes them. A deregistration
 * spans two calls on the same instance: prepareDeregisterCommand saves the request, index and
 * caller, and processDeregisterResponse uses and then clears them. These calls must therefore run
 * in that order, one deregistration at a time.
 */
package com.skplanet.fido.uaf.tidclient.combolib.authenticator.asm;

import android.content.Context;
import android.util.Base64;

import com.skplanet.fido.uaf.tidclient.combolib.authenticator.CommonConstants;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.authenticator.AuthenticatorException;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.authenticator.AuthenticatorStatus;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.metadata.AuthenticatorTlvInfo;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.metadata.AuthenticatorMetaData;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.response.AuthenticatorTlvParser;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.response.ResponseBuilder;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.Transaction;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.asm.AppRegistration;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.asm.AuthenticateIn;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.asm.AuthenticateOut;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.asm.AuthenticatorInfo;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.asm.DeregisterIn;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.asm.GetInfoOut;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.asm.GetRegistrationsOut;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.asm.RegisterIn;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.asm.RegisterOut;
import com.skplanet.fido.uaf.tidclient.uafmessage.common.Version;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The ASM's side of ASMCommandProcessor: builds authenticator commands from ASM requests, keeps the
 * registrations in ASMEnvironment, and turns authenticator responses into ASM response data.
 */
public class UafAsmHandler implements ASMCommandProcessor {
    /**
     * The base64url form (URL-safe alphabet, one line, no '=' padding). Key IDs, key handles,
     * assertions and transaction content use it both when encoded and when decoded.
     */
    private static final int FLAGS = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;

    /**
     * The registration store. It also supplies the account email and ASM token that go into every
     * access token.
     */
    private final ASMEnvironmentImpl environment;
    /**
     * Set by prepareDeregisterCommand and cleared by processDeregisterResponse. Null means no
     * deregistration is pending.
     */
    private DeregisterIn pendingDeregister;
    private int pendingDeregisterIndex;
    private String pendingDeregisterCaller;

    public UafAsmHandler(Context context) {
        this.environment = new ASMEnvironmentImpl(context);
    }

    /**
     * KHAccessToken = SHA-256(AppID | PersonaID | ASMToken | CallerID); absent parts are skipped.
     */
    private byte[] accessToken(String appID, String callerId) throws NoSuchAlgorithmException, IOException {
        // The parts are written back to back as UTF-8 with no separator. A null part adds no
        // bytes, not the text "null".
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // Register, sign and deregister all call this with the request's app ID and the caller. So
        // one app and one caller give the same token, as long as the environment's email and ASM
        // token do not change.
        for (String part : new String[]{appID, environment.getAccountEmail(), environment.getAsmToken(), callerId}) {
            if (part != null) {
                os.write(part.getBytes("UTF-8"));
            }
        }
        // The SHA-256 digest is always 32 bytes, even when every part is null and the stream is
        // empty.
        return MessageDigest.getInstance("SHA-256").digest(os.toByteArray());
    }

    private static byte[] sha256(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        // Hashes the final challenge text as UTF-8 bytes. A null text throws NullPointerException
        // at getBytes.
        return MessageDigest.getInstance("SHA-256").digest(text.getBytes("UTF-8"));
    }

    @Override
    public byte[] prepareOpenSettingsCommand(int authenticatorIndex) throws IOException {
        // The command carries the index as a short, so the int index is cast down here.
        return new ResponseBuilder().buildOpenSettingsCommand((short) authenticatorIndex);
    }

    @Override
    public byte[] prepareGetInfoCommand() throws IOException {
        return new ResponseBuilder().buildGetInfoCommand();
    }

    @Override
    public byte[] prepareRegisterCommand(int authenticatorIndex, RegisterIn args, String callerId) throws NoSuchAlgorithmException, IOException {
        // When the request gives no attestation type, the command asks for basic surrogate
        // attestation.
        int attestationType = args.getAttestationType() != null ? args.getAttestationType()
                : CommonConstants.UAFProtocolTag.TAG_ATTESTATION_BASIC_SURROGATE.getValue();
        // The command carries the index, app ID, user name, attestation type, the caller's access
        // token and the SHA-256 of the final challenge.
        return new ResponseBuilder().buildRegisterCommand((short) authenticatorIndex, args.getAppID(), args.getUsername(),
                attestationType, accessToken(args.getAppID(), callerId), null, sha256(args.getFinalChallenge()));
    }

    /**
     * Sends the key handles registered for the app (only those named in keyIDs when it is given),
     * or just the selected one on a replay. No handle gives AUTHENTICATOR_ACCESS_DENIED.
     */
    @Override
    public byte[] prepareSignCommand(int authenticatorIndex, AuthenticateIn args, String callerId, byte[] selectedKeyHandle, String userName) throws NoSuchAlgorithmException, IOException, AsmException {
        List<byte[]> keyHandles = new ArrayList<byte[]>();
        // When a handle was chosen, no stored registration is read, so the app ID and keyIDs
        // filters do not apply.
        if (selectedKeyHandle != null) {
            keyHandles.add(selectedKeyHandle);
        } else {
            for (AsmAccount account : environment.getRegistrations(authenticatorIndex)) {
                // String.valueOf turns a null app ID into the text "null". The comparison never
                // throws, and it matches only rows whose app ID is that text.
                if (!String.valueOf(args.getAppID()).equals(account.getAppId())) {
                    continue;
                }
                // A null or empty keyIDs list keeps every row of the app. Example: with keyIDs
                // ["k1"], only this app's row with key ID k1 is kept.
                if (args.getKeyIDs() != null && args.getKeyIDs().size() > 0 && !args.getKeyIDs().contains(account.getKeyId())) {
                    continue;
                }
                // Stored handles are base64url text. The authenticator receives them as raw bytes.
                keyHandles.add(Base64.decode(account.getKeyHandle(), FLAGS));
            }
        }
        if (keyHandles.isEmpty()) {
            // The access-denied status code travels inside the AsmException, and the app ID goes
            // into its message.
            throw new AsmException(AuthenticatorStatus.AUTHENTICATOR_ACCESS_DENIED.getCode(), "NO REGISTERED KEY FOR " + args.getAppID());
        }
        byte[] transactionContent = null;
        List<Transaction> transactions = args.getTransaction();
        // Only the first transaction's content is sent, decoded from base64url. A missing list, an
        // empty list or null content sends null.
        if (transactions != null && transactions.size() > 0 && transactions.get(0).getContent() != null) {
            transactionContent = Base64.decode(transactions.get(0).getContent(), FLAGS);
        }
        // The access token is derived the same way as at registration, from the app ID and caller.
        // The final challenge is hashed the same way as well.
        return new ResponseBuilder().buildSignCommand((short) authenticatorIndex, args.getAppID(), accessToken(args.getAppID(), callerId),
                null, sha256(args.getFinalChallenge()), transactionContent, keyHandles);
    }

    @Override
    public byte[] prepareDeregisterCommand(int authenticatorIndex, DeregisterIn args, String callerId) throws NoSuchAlgorithmException, IOException, AsmException {
        // Saved for processDeregisterResponse. A second call before that response replaces the
        // first request, index and caller.
        pendingDeregister = args;
        pendingDeregisterIndex = authenticatorIndex;
        pendingDeregisterCaller = callerId;
        // Only the index, app ID, key ID and access token go to the authenticator. The stored
        // record stays until the response is processed.
        return new ResponseBuilder().buildDeregisterCommand((short) authenticatorIndex, args.getAppID(), args.getKeyID(),
                accessToken(args.getAppID(), callerId));
    }

    @Override
    public CommandResponse parseCommandResponse(byte[] command) throws AuthenticatorException, UnsupportedEncodingException {
        // Uses a new parser for each call. The returned response's tag tells which command kind it
        // answers.
        return new AuthenticatorTlvParser().parseResponse(command);
    }

    /**
     * Stores the registration (key ID and key handle, base64url) and answers with the assertion.
     */
    @Override
    public RegisterOut processRegisterResponse(RegisterResponse registerResponse, String appId, String callerId, int authenticatorIndex, String userName) {
        // The key ID comes from the parsed assertion and the key handle from the response itself.
        // Both are stored as base64url text, which is the form prepareSignCommand decodes.
        String keyID = Base64.encodeToString(registerResponse.getRegAssertion().getKeyId(), FLAGS);
        // Stored under the caller ID, which getRegistrations later compares with the facet ID.
        environment.addRegistration(authenticatorIndex, appId, keyID, callerId,
                Base64.encodeToString(registerResponse.getKeyHandle(), FLAGS), userName);
        RegisterOut out = new RegisterOut();
        // The answer holds the raw assertion bytes from the response, not bytes re-encoded from
        // the parsed RegAssertion.
        out.setAssertion(Base64.encodeToString(registerResponse.getAssertion(), FLAGS));
        out.setAssertionScheme("UAFV1TLV");
        return out;
    }

    @Override
    public AuthenticateOut processSignResponse(SignResponse signResponse, String appId, String callerId, int authenticatorIndex) {
        AuthenticateOut out = new AuthenticateOut();
        // Like registration, the answer is the raw assertion in base64url with the UAFV1TLV
        // scheme.
        out.setAssertion(Base64.encodeToString(signResponse.getAssertion(), FLAGS));
        out.setAssertionScheme("UAFV1TLV");
        return out;
    }

    @Override
    public GetInfoOut processGetInfoResponse(GetInfoResponse getInfoResponse) {
        List<AuthenticatorInfo> infos = new ArrayList<AuthenticatorInfo>();
        // One output entry per reported authenticator, in the order of the response. A null list
        // throws here.
        for (AuthenticatorTlvInfo tlvInfo : getInfoResponse.getAuthenticatorInfos()) {
            AuthenticatorMetaData meta = tlvInfo.getAuthenticatorMetaData();
            AuthenticatorInfo info = new AuthenticatorInfo();
            List<Version> versions = new ArrayList<Version>();
            // Every entry advertises ASM version 1.0 only.
            versions.add(new Version((short) 1, (short) 0));
            info.setAuthenticatorIndex(tlvInfo.getAuthenticatorIndex());
            info.setAsmVersions(versions);
            // Enrollment, settings, attachment hint, second-factor and roaming values are fixed
            // here, not read from the authenticator.
            info.setIsUserEnrolled(true);
            info.setHasSettings(false);
            info.setAaid(tlvInfo.getAaid());
            info.setAssertionScheme(tlvInfo.getAssertionScheme());
            info.setAuthenticationAlgorithm((short) meta.getAuthenticationAlg());
            List<Short> attestationTypes = new ArrayList<Short>();
            // A null attestation type list becomes an empty list. Each int type is cast down to
            // short.
            if (tlvInfo.getAttestationTypes() != null) {
                for (Integer type : tlvInfo.getAttestationTypes()) {
                    attestationTypes.add(type.shortValue());
                }
            }
            info.setAttestationTypes(attestationTypes);
            info.setUserVerification((int) meta.getUserVerification());
            info.setKeyProtection((short) meta.getKeyProtection());
            info.setMatcherProtection((short) meta.getMatcherProtection());
            info.setAttachmentHint(1);
            info.setIsSecondFactorOnly(false);
            info.setIsRoamingAuthenticator(false);
            info.setSupportedExtensionIDs(tlvInfo.getSupportedExtensionIDs());
            info.setTcDisplay((short) meta.getTransactionConfirmationDisplay());
            info.setTcDisplayContentType(tlvInfo.getContentType());
            // The title comes from the AAID: the PIN AAID gives "PIN" and any other AAID gives
            // "Fingerprint". The description adds " authenticator", for example "PIN
            // authenticator".
            info.setTitle("CD01#07D1".equals(tlvInfo.getAaid()) ? "PIN" : "Fingerprint");
            info.setDescription(info.getTitle() + " authenticator");
            infos.add(info);
        }
        GetInfoOut out = new GetInfoOut();
        out.setAuthenticators(infos);
        return out;
    }

    /**
     * Groups the key IDs this caller registered on the authenticator by app ID.
     */
    @Override
    public GetRegistrationsOut getRegistrations(int authenticatorIndex, String facetId) {
        // A LinkedHashMap keeps the apps in the order their first matching row appears.
        Map<String, List<String>> byApp = new LinkedHashMap<String, List<String>>();
        for (AsmAccount account : environment.getRegistrations(authenticatorIndex)) {
            // Only rows whose caller ID equals the facet ID count. A null facet ID is compared as
            // the text "null".
            if (!String.valueOf(facetId).equals(account.getCallerId())) {
                continue;
            }
            // Example: the rows (A, k1), (B, k2), (A, k3) give A: [k1, k3] and B: [k2].
            if (!byApp.containsKey(account.getAppId())) {
                byApp.put(account.getAppId(), new ArrayList<String>());
            }
            byApp.get(account.getAppId()).add(account.getKeyId());
        }
        List<AppRegistration> appRegs = new ArrayList<AppRegistration>();
        for (Map.Entry<String, List<String>> entry : byApp.entrySet()) {
            AppRegistration reg = new AppRegistration();
            reg.setAppID(entry.getKey());
            reg.setKeyIDs(entry.getValue());
            appRegs.add(reg);
        }
        GetRegistrationsOut out = new GetRegistrationsOut();
        out.setAppRegs(appRegs);
        return out;
    }

    /**
     * The authenticator dropped the key; the ASM drops its record of it.
     */
    @Override
    public void processDeregisterResponse(DeregisterResponse response) {
        // With no pending request, for example when prepareDeregisterCommand did not run first,
        // nothing is removed.
        if (pendingDeregister != null) {
            // The removal uses the index, app ID, key ID and caller saved when the command was
            // prepared.
            environment.removeRegistration(pendingDeregisterIndex, pendingDeregister.getAppID(), pendingDeregister.getKeyID(), pendingDeregisterCaller);
            // Cleared so that a repeated response removes nothing more.
            pendingDeregister = null;
        }
    }

    /**
     * There is nothing to record for an open-settings response.
     */
    @Override
    public void processOpenSettingsResponse(OpenSettingsResponse response) {
    }
}
