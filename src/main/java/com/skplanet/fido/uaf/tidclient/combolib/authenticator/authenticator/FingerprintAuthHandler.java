/*
 * Runs one authenticator command per incoming intent. handleIntent decodes the Base64 command and
 * dispatches GetInfo, Register, Sign, Deregister or OpenSettings, and each outcome goes back
 * through sendResponse as a result intent started on the ASMView. Register and Sign first prepare
 * the bytes to sign and a keystore Signature. They then either pass that Signature to the view for
 * passcode verification or start fingerprint authentication with a 30-second timeout, and the
 * signing finishes in onSignatureReady. The state field set by those handlers decides which
 * response tag is used by cancels, visibility loss, verification errors and signing, and fields
 * such as keyAlias, registrationData, signedData and keyHandle carry data from preparation to the
 * signing callback.
 */
package com.skplanet.fido.uaf.tidclient.combolib.authenticator.authenticator;

import android.annotation.TargetApi;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;

import com.skplanet.fido.uaf.tidclient.combolib.authenticator.CommonConstants;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.asm.ASMEnvironmentImpl;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.asm.ASMView;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.asm.UsernameAndKeyHandle;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.asm.AsmAccount;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.core.codec.DecodingException;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.metadata.AuthenticatorTlvInfo;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.internal.util.KeyStoreHelper;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.codec.tlv.ByteUtils;
import com.skplanet.fido.uaf.tidclient.combolib.crypto.RandomBytes;
import com.skplanet.fido.uaf.tidclient.util.DebugLog;
import com.skplanet.fido.uaf.tidclient.util.PrefStore;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tid.sktelecom.ssolib.R;

/**
 * Fingerprint sensor results arrive through the callback overrides at the end of the class,
 * because the constructor hands this object to the FingerprintAuthenticator that starts
 * authentication. FingerprintManager exists only from API 23, hence the target annotation.
 */
@TargetApi(Build.VERSION_CODES.M)
public class FingerprintAuthHandler extends FingerprintManager.AuthenticationCallback {

    /**
     * Phase of the command in progress. The handlers set it, and sendResponse, cancel,
     * onActivityHidden, onVerificationError and onSignatureReady read it to pick a delay or the
     * register or sign response tag. ENROLL_FINGERPRINT is waited on by onEnrollFinished, while
     * READY, GET_INFO, DEREGISTER, ENROLL_FINGERPRINT and OPEN_SETTINGS make cancel and
     * onActivityHidden send nothing.
     */
    public enum FingerprintState {
        READY,
        GET_INFO,
        ENROLL_FINGERPRINT,
        VERITY_REG_FINGERPRINT,
        VERITY_SIGN_FINGERPRINT,
        VERITY_REG_PASSCODE,
        VERITY_SIGN_PASSCODE,
        VERIFY_TC_FINGERPRINT,
        DEREGISTER,
        OPEN_SETTINGS
    }

    private static final String logTag = FingerprintAuthHandler.class.getSimpleName();

    private ASMView asmView;
    /**
     * Builds and parses command bytes, manages keystore keys and counters, and drives the sensor;
     * every protocol step here delegates to it.
     */
    private Authenticator commandProcessor;
    /**
     * Kept after dispatch so onEnrollFinished can run the same RegisterCommand again once the user
     * returns from settings.
     */
    private BaseCommand currentCommand;
    /**
     * Set only by handleSign; restartFingerprint starts the sensor again with this object.
     */
    private FingerprintManager.CryptoObject cryptoObject;

    /**
     * Keystore alias for the current key, made from the getKeyAlias prefix and a Base64 value.
     * handleRegister and handleSign set it; the signing path and the error callbacks use it.
     */
    private String keyAlias;
    /**
     * These four values are copied from the incoming intent by handleIntent and echoed unchanged
     * by buildResponseIntent.
     */
    private String appId;
    private String callerId;
    private String authenticatorIndex;
    private String asmRequest;

    /**
     * Bytes built in handleSign and signed in onSignatureReady once the user is verified.
     */
    private byte[] signedData;
    /**
     * Serialized KeyBlob from handleRegister, placed in the register response.
     */
    private byte[] keyHandle;
    /**
     * Registration assertion from buildKrd, signed in onSignatureReady.
     */
    private byte[] registrationData;

    /**
     * Static, so every instance posts to and removes from the same Handler; the no-argument
     * constructor binds it to the Looper of the thread that first initializes the class.
     */
    private static Handler timeoutHandler = new Handler();
    private FingerprintState state = FingerprintState.READY;

    /**
     * Posted 30000 ms after the sensor starts and removed on success or on any error other than a
     * cancel. If it fires, it stops the sensor and shows the timeout text, but it sends no
     * response.
     */
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            DebugLog.logChunked(logTag, "FIDO Processing Timeout Event Received");
            commandProcessor.cancelAuthentication();
            asmView.showMessage(3, 3, asmView.getContext().getString(R.string.fido_combo_time_out));
        }
    };

    public FingerprintAuthHandler(ASMView view) {
        asmView = view;
        commandProcessor = new FingerprintAuthenticator(view.getContext(), this);
    }

    /**
     * Every response path ends here, so the sensor is always cancelled before the result leaves.
     * Fingerprint verification states wait 500 ms and all others send at once. The intent is built
     * inside the delayed task, so appId and the other echo fields are read at delivery time.
     */
    private void sendResponse(final String authCommandResponse) {

        int resultDelay = 0;
        switch (state) {
            case VERIFY_TC_FINGERPRINT:
            case VERITY_SIGN_FINGERPRINT:
            case VERITY_REG_FINGERPRINT:
                resultDelay = 500;
                break;
        }

        commandProcessor.cancelAuthentication();

        // A new Handler bound to the calling thread's Looper, so the result intent starts on that
        // thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent assertionIntent = buildResponseIntent(authCommandResponse);
                asmView.startIntent(assertionIntent);
            }
        }, resultDelay);
    }

    /**
     * Prepares a registration and chooses how the user proves presence. It hashes the access token
     * with the app id, stores that hash and the UTF-8 username in a KeyBlob, and makes a raw key
     * from a header plus 16 random bytes. It then generates a key pair under an alias derived from
     * that raw key and bumps the registration counter. The signed assertion is built last, and the
     * Signature goes to the view for a PIN, to settings if no finger is enrolled, or to the
     * sensor.
     */
    private void handleRegister(RegisterCommand registerCommand) throws AuthenticatorException {

        // A fido type of "PIN" picks the passcode path; the same test also picks the alias prefix
        // in getKeyAlias and the isUser flag for key generation.
        if (TextUtils.equals("PIN", asmView.getFidoType())) {
            state = FingerprintState.VERITY_REG_PASSCODE;
        } else {
            state = FingerprintState.VERITY_REG_FINGERPRINT;
        }

        byte[] kHAccessToken = null;
        try {
            // handleSign computes this hash the same way and keeps only key handles whose stored
            // hash is equal to it, which ties each key handle to this app id and access token.
            kHAccessToken = commandProcessor.computeAppIdHash(registerCommand.getAccessToken(), registerCommand.getAppID());
        } catch (IOException | NoSuchAlgorithmException e) {
            throw new AuthenticatorException(AuthenticatorStatus.ERR_UNKNOWN.getCode(), e.getMessage());
        }

        KeyBlob keyBlob = new KeyBlob();

        keyBlob.setAppIdHash(kHAccessToken);
        DebugLog.logVerbose(logTag, "kHAccessToken(Authenticator): " + Base64.encodeToString(kHAccessToken, Base64.URL_SAFE|Base64.NO_WRAP));

        try {
            // The username is stored as key data; handleSign returns it as the username when
            // several key handles match.
            keyBlob.setKeyData(registerCommand.getUsername().getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new AuthenticatorException(AuthenticatorStatus.ERR_UNKNOWN.getCode(), e.getMessage());
        }

        /*
        * Generate the KeyHandle.
        * The raw key value is the header followed by 16 random bytes.
        * */

        byte[] header = RandomBytes.createHeader();
        // The raw key length is the header length plus these 16 bytes.
        byte[] serverSeed = new byte[16];
        SecureRandom random = new SecureRandom();
        random.nextBytes(serverSeed);

        // Key Handle Raw Value = Header + ServerSeed(16 B)
        ByteArrayOutputStream keyHandleRawData = new ByteArrayOutputStream();
        keyHandleRawData.write(header, 0, header.length);
        keyHandleRawData.write(serverSeed, 0, serverSeed.length);
        byte [] rawKey = keyHandleRawData.toByteArray();
        keyHandleRawData.reset();

        // The raw key is stored in the challenge hash slot; handleSign reads it back with
        // getChallengeHash to rebuild the same alias.
        keyBlob.setChallengeHash(rawKey);
        keyHandle = keyBlob.serialize();
        DebugLog.logVerbose(logTag, "KeyHandle(Authenticator): " + Base64.encodeToString(keyHandle, Base64.URL_SAFE|Base64.NO_WRAP));

        byte[] rawKeyInfo = null;
        try {
            // Registration asks for key info with PUB_KEY_FORMAT, while handleSign passes NONE and
            // its own verification type.
            rawKeyInfo = commandProcessor.buildAssertionInfo(1, (short) 1, AuthenticatorConstants.ALGORITHM, AuthenticatorConstants.PUB_KEY_FORMAT);
        } catch (IOException e) {
            throw new AuthenticatorException(AuthenticatorStatus.ERR_UNKNOWN.getCode(), e.getMessage());
        }

        // The alias is the prefix joined with the URL-safe, no-wrap Base64 of the raw key.
        // handleSign must encode the challenge hash with the same flags, or the lookup in the
        // keystore misses.
        keyAlias = KeyStoreHelper.buildAlias(getKeyAlias(), Base64.encodeToString(rawKey, Base64.URL_SAFE|Base64.NO_WRAP));

        DebugLog.logVerbose(logTag, "Alias (Reg): " + keyAlias);

        KeyPair keyPair = null;

        try {

            // PIN registrations pass false, so the key is generated with isUser false, while
            // fingerprint registrations pass true.
            boolean isUser = !TextUtils.equals("PIN", asmView.getFidoType());
            keyPair = commandProcessor.generateKeyPair(keyAlias, isUser);

        } catch (NoSuchProviderException | NoSuchAlgorithmException | InvalidAlgorithmParameterException e) {

            if (state == FingerprintState.VERITY_SIGN_FINGERPRINT) {
                new ASMEnvironmentImpl(asmView.getContext()).deleteRegistrations(0);
                commandProcessor.removeKeysByAaid("CD01#07D2");
            }

            // Any failure to create the key pair is reported as KEY_DISAPPEARD_PERMANENTLY.
            throw new AuthenticatorException(AuthenticatorStatus.KEY_DISAPPEARD_PERMANENTLY.getCode(), e.getMessage());

        }

        // Counters are read for the new alias before any are written. The registration counter is
        // incremented below and the sign counter is copied unchanged.
        SignCounters regCounters = commandProcessor.getCounterSnapshot(keyAlias);
        DebugLog.logVerbose(logTag, "SIGN COUNTER: " + regCounters.getSignCounter());
        DebugLog.logVerbose(logTag, "REG COUNTER: " + regCounters.getRegCounter());

        /*
        * Increment the registration counter and store it.
        * */
        ByteArrayOutputStream signCounter = new ByteArrayOutputStream();
         try {
             // The sign counter is written as it is, followed by the registration counter plus
             // one, each in little-endian order. For example, a snapshot of sign 5 and reg 2
             // writes 5 then 3, and 3 is stored.
             signCounter.write(ByteUtils.longToBytesLE(regCounters.getSignCounter()));
             signCounter.write(ByteUtils.longToBytesLE(regCounters.getRegCounter() + 1));
         } catch (IOException e) {
             throw new AuthenticatorException(AuthenticatorStatus.ERR_UNKNOWN.getCode(), e.getMessage());
          }

        // The stored value matches the one just put into the assertion. This call takes no alias,
        // while updateSignCounter does.
        commandProcessor.updateRegCounter(regCounters.getRegCounter() + 1);
        byte[] rawCounters = signCounter.toByteArray();

        // Construct the raw registration assertion (alias + key info + final challenge + raw key + counters + public key)
        try {
            byte[] aliasName = getAliasBytes();
            // Field order is alias prefix bytes, key info, final challenge hash, raw key,
            // counters, then the encoded public key of the new pair.
            registrationData = commandProcessor.buildKrd(aliasName, rawKeyInfo, registerCommand.getFinalChallengeHash(), rawKey, rawCounters, keyPair.getPublic().getEncoded());
        } catch (UnsupportedEncodingException e) {
            throw new AuthenticatorException(AuthenticatorStatus.ERR_UNKNOWN.getCode(), e.getMessage());
        } catch (IOException e) {
            throw new AuthenticatorException(AuthenticatorStatus.ERR_UNKNOWN.getCode(), e.getMessage());
        }

        Signature signature = null;
        try {
            // This Signature becomes the crypto object for the sensor or is handed to the passcode
            // view, and the user's verification releases it for signing.
            signature = commandProcessor.getSignature(keyAlias);
        } catch (NoSuchAlgorithmException | KeyStoreException | CertificateException | IOException | UnrecoverableEntryException | InvalidKeyException e) {
            throw new AuthenticatorException(AuthenticatorStatus.ERR_UNKNOWN.getCode(), e.getMessage());
        }

        if (state == FingerprintState.VERITY_REG_PASSCODE) {
            asmView.requestSignature(signature, FingerprintState.VERITY_REG_PASSCODE);
        }
        else if (!commandProcessor.hasEnrolledFingerprints()) {
            // The user is sent to the security settings. onEnrollFinished later runs
            // handleRegister again from currentCommand, which builds a new raw key and alias.
            state = FingerprintState.ENROLL_FINGERPRINT;
            Intent enroll = new Intent(Settings.ACTION_SECURITY_SETTINGS);
            asmView.getActivity().startActivity(enroll);
        }
        else {
            FingerprintManager.CryptoObject cryptoObj = new FingerprintManager.CryptoObject(signature);
            asmView.promptUser(state, false);
            commandProcessor.startFingerprintAuthentication(cryptoObj);
            // The 30-second timeout starts together with the sensor.
            timeoutHandler.postDelayed(timeoutRunnable, 30000L);
        }

    }

    /**
     * Sends a status-only response for the given tag. Because it goes through sendResponse, errors
     * also cancel the sensor and get the same delay as successes.
     */
    private void sendError(CommonConstants.CommandTag type, AuthenticatorException e) {
        byte[] rawError = commandProcessor.buildCommandResponse(type, e.getStatusCode());
        String b64Error = Base64.encodeToString(rawError, Base64.URL_SAFE|Base64.NO_WRAP);
        DebugLog.logVerbose(logTag, "AuthenticatorProcessingException: " + e.getMessage());
        DebugLog.logVerbose(logTag, type.name() + ": " + b64Error);
        sendResponse(b64Error);
    }

    /**
     * Starts the sensor again with the crypto object stored by handleSign and re-arms the
     * 30-second timeout.
     */
    public void restartFingerprint() {
        commandProcessor.startFingerprintAuthentication(cryptoObject);
        timeoutHandler.postDelayed(timeoutRunnable, 30000L);
    }

    /**
     * Losing visibility during a register or sign verification is answered as USER_CANCELLED with
     * the matching tag. ENROLL_FINGERPRINT is in neither list, so leaving for the settings screen
     * sends nothing.
     */
    public void onActivityHidden()
    {
        if (FingerprintState.VERITY_REG_FINGERPRINT == state || FingerprintState.VERITY_REG_PASSCODE == state) {
            sendError(CommonConstants.CommandTag.TAG_UAFV1_REGISTER_CMD_RESPONSE, new AuthenticatorException(AuthenticatorStatus.USER_CANCELLED.getCode(), "AUTHENTICATOR ACTIVITY IS NO LONGER VISIBLE"));
        } else if (FingerprintState.VERITY_SIGN_FINGERPRINT == state || FingerprintState.VERIFY_TC_FINGERPRINT == state || FingerprintState.VERITY_SIGN_PASSCODE == state) {
            sendError(CommonConstants.CommandTag.TAG_UAFV1_SIGN_CMD_RESPONSE, new AuthenticatorException(AuthenticatorStatus.USER_CANCELLED.getCode(), "AUTHENTICATOR ACTIVITY IS NO LONGER VISIBLE"));
        }
    }

    /**
     * Acts only after handleRegister sent the user to settings. If a finger is now enrolled,
     * registration runs again. If not and the hardware is present, USER_NOT_ENROLLED is sent;
     * otherwise AUTHENTICATOR_ACCESS_DENIED.
     */
    public void onEnrollFinished() {
        if (FingerprintState.ENROLL_FINGERPRINT == state) {
            if (commandProcessor.hasEnrolledFingerprints()) {
                try {
                    handleRegister((RegisterCommand)currentCommand);
                } catch (AuthenticatorException e) {
                    sendError(CommonConstants.CommandTag.TAG_UAFV1_REGISTER_CMD_RESPONSE, e);
                }
            } else if (commandProcessor.isHardwareAvailable()) {
                sendError(CommonConstants.CommandTag.TAG_UAFV1_REGISTER_CMD_RESPONSE, new AuthenticatorException(AuthenticatorStatus.USER_NOT_ENROLLED.getCode(), "USER DOES NOT FINISH ENROLLMENT"));
            } else {
                sendError(CommonConstants.CommandTag.TAG_UAFV1_REGISTER_CMD_RESPONSE, new AuthenticatorException(AuthenticatorStatus.AUTHENTICATOR_ACCESS_DENIED.getCode(), "USER FAILS TO ENROLL"));
            }
        }
    }

    /**
     * The view reports a failed passcode or fingerprint check. The status code is passed through
     * unchanged, and the state picks only the tag and message.
     */
    public void onVerificationError(boolean userExist, int status) {

        AuthenticatorException authenticatorException = null;
        CommonConstants.CommandTag tag = null;

        switch (state)
        {
            case VERITY_REG_PASSCODE:
                tag = CommonConstants.CommandTag.TAG_UAFV1_REGISTER_CMD_RESPONSE;
                authenticatorException = new AuthenticatorException(status, "PASSCODE VERIFICATION ERROR");
            break;

            case VERITY_REG_FINGERPRINT:
                tag = CommonConstants.CommandTag.TAG_UAFV1_REGISTER_CMD_RESPONSE;
                authenticatorException = new AuthenticatorException(status, "FINGERPRINT VERIFICATION ERROR");
            break;

            case VERIFY_TC_FINGERPRINT:
            case VERITY_SIGN_FINGERPRINT:
                tag = CommonConstants.CommandTag.TAG_UAFV1_SIGN_CMD_RESPONSE;
                authenticatorException = new AuthenticatorException(status, "FINGERPRINT VERIFICATION ERROR");
            break;

            case VERITY_SIGN_PASSCODE:
                // Applies only when a passcode sign fails with PIN_FAILURE_COUNT for an existing
                // user. The key under keyAlias is deleted first, then setUserName is called for
                // each registration from getRegistrations(1) whose user name equals the view's.
                if (userExist && AuthenticatorStatus.PIN_FAILURE_COUNT.getCode() == status) {
                    commandProcessor.deleteKey(keyAlias);
                    ASMEnvironmentImpl environment = new ASMEnvironmentImpl(asmView.getContext());

                    List<AsmAccount> account = environment.getRegistrations(1);
                    if (account != null) {
                        for (int i = 0; i < account.size(); i++) {
                            if (TextUtils.equals(account.get(i).getUserName(), asmView.getUserName())) {
                                environment.setUserName(account.get(i).getAuthenticatorIndex(), account.get(i).getUserName());
                            }
                        }
                    }

                }
                tag = CommonConstants.CommandTag.TAG_UAFV1_SIGN_CMD_RESPONSE;
                authenticatorException = new AuthenticatorException(status, "PASSCODE VERIFICATION ERROR");
                break;
        }

        sendError(tag, authenticatorException);

    }

    /**
     * Completes register or sign with a Signature the user has unlocked, from the sensor via
     * onAuthenticationSucceeded or from the passcode view. Register states sign registrationData
     * and sign states sign signedData; any other state is ignored.
     */
    public void onSignatureReady(Signature signature) {

        if (FingerprintState.VERITY_REG_FINGERPRINT == state || FingerprintState.VERITY_REG_PASSCODE == state) {


            // No attestation certificates are added; the list stays empty.
            ArrayList certificateList = new ArrayList<>();

            byte[] digitalSignature = null;
            try {
                signature.update(registrationData);
                digitalSignature = signature.sign();
            } catch (SignatureException e) {
                sendError(CommonConstants.CommandTag.TAG_UAFV1_REGISTER_CMD_RESPONSE, new AuthenticatorException(AuthenticatorStatus.ERR_UNKNOWN.getCode(), "GENERATING SIGNATURE FAILS"));
                return;
            }

            if (digitalSignature == null) {
                sendError(CommonConstants.CommandTag.TAG_UAFV1_REGISTER_CMD_RESPONSE, new AuthenticatorException(AuthenticatorStatus.ERR_UNKNOWN.getCode(), "digitalSignature is Null"));
                return;
            }

            byte[] rawRegistrationResponse = null;
            try {
                // The response holds the status, the registration assertion, its signature, the
                // empty certificate list and the key handle from handleRegister.
                rawRegistrationResponse = commandProcessor.buildRegisterResponse(AuthenticatorStatus.OK.getCode(), registrationData, digitalSignature, certificateList, null, keyHandle);
            } catch (IOException e) {
                sendError(CommonConstants.CommandTag.TAG_UAFV1_REGISTER_CMD_RESPONSE, new AuthenticatorException(AuthenticatorStatus.ERR_UNKNOWN.getCode(), "CONSTRUCTING REGISTER COMMAND RESPONSE FAILS"));
                return;
            }

            String b64RegistrationResponse = Base64.encodeToString(rawRegistrationResponse, Base64.URL_SAFE|Base64.NO_WRAP);

            DebugLog.logVerbose(logTag, CommonConstants.CommandTag.TAG_UAFV1_REGISTER_CMD_RESPONSE + ": " + b64RegistrationResponse);
            asmView.showMessage(0, 0, null);

            PrefStore prefStore;

            prefStore = PrefStore.getInstance(asmView.getContext());

            // When duplication is off, commandProcessor removes keys under getKeyAlias() followed
            // by "|", excluding the alias just registered.
            if (!prefStore.isFidoDuplicationEnabled()) {
                String parent = null;
                parent = getKeyAlias() + "|";
                commandProcessor.removeKeysExcept(parent, keyAlias);
            }

            sendResponse(b64RegistrationResponse);
        }
        else if (FingerprintState.VERITY_SIGN_FINGERPRINT == state || FingerprintState.VERIFY_TC_FINGERPRINT == state || FingerprintState.VERITY_SIGN_PASSCODE == state) {

            byte[] signedSignature = null;
            try {
                signature.update(signedData);
                signedSignature = signature.sign();
            } catch (SignatureException se) {
                // A signing failure is treated as a lost key: keys for "CD01#07D2" and
                // registrations(0) are deleted, the same cleanup handleSign does when getSignature
                // fails.
                commandProcessor.removeKeysByAaid("CD01#07D2");
                new ASMEnvironmentImpl(asmView.getContext()).deleteRegistrations(0);
                sendError(CommonConstants.CommandTag.TAG_UAFV1_SIGN_CMD_RESPONSE, new AuthenticatorException(AuthenticatorStatus.KEY_DISAPPEARD_PERMANENTLY.getCode(), "GENERATING SIGNATURE FAILS"));
                return;
            }

            byte[] rawSignResponse = null;
            try {
                // The username list is null here because a single key handle was chosen.
                rawSignResponse = commandProcessor.buildSignResponse(AuthenticatorStatus.OK.getCode(), null, signedData, signedSignature);
            } catch (IOException e) {
                sendError(CommonConstants.CommandTag.TAG_UAFV1_SIGN_CMD_RESPONSE, new AuthenticatorException(AuthenticatorStatus.ERR_UNKNOWN.getCode(), "CONSTRUCTING SIGN COMMAND RESPONSE FAILS"));
                return;
            }

            String b64SignResponse = Base64.encodeToString(rawSignResponse, Base64.URL_SAFE|Base64.NO_WRAP);
            DebugLog.logVerbose(logTag, CommonConstants.CommandTag.TAG_UAFV1_SIGN_CMD_RESPONSE + ": " + b64SignResponse);
            asmView.showMessage(0, 0, null);
            sendResponse(b64SignResponse);
        }

    }

    /**
     * Picks the key for a sign request and prepares what to sign. It keeps key handles whose
     * stored app hash matches the recomputed one. No match is an error, and several matches are
     * answered at once with their usernames and key handles. With one match it builds signed data
     * under that key's alias and routes the Signature to the passcode view or the sensor.
     */
    private void handleSign(SignCommand signCommand) throws AuthenticatorException {

        if (TextUtils.equals("PIN", asmView.getFidoType())) {
            state = FingerprintState.VERITY_SIGN_PASSCODE;
        } else {
            state = FingerprintState.VERITY_SIGN_FINGERPRINT;
        }

        byte[] kHAccessToken = null;
        try {
            kHAccessToken = commandProcessor.computeAppIdHash(signCommand.getAccessToken(), signCommand.getAppID());
        } catch (IOException e) {
            throw new AuthenticatorException(AuthenticatorStatus.ERR_UNKNOWN.getCode(), e.getMessage());
        } catch (NoSuchAlgorithmException e) {
            throw new AuthenticatorException(AuthenticatorStatus.ERR_UNKNOWN.getCode(), e.getMessage());
        }

        List<UsernameAndKeyHandle> assertionEntries = new ArrayList<>();
        for (byte[] rawKeyHandle : signCommand.getKeyHandleList()) {
            // The second argument is 32 when HASH_ALGORITHM is "SHA-256" and 0 otherwise.
            KeyBlob keyBlob = new KeyBlob(rawKeyHandle, "SHA-256".equals(AuthenticatorConstants.HASH_ALGORITHM) ? 32 : 0);
            DebugLog.logVerbose(logTag, "KeyHandle: " + Base64.encodeToString(rawKeyHandle, Base64.URL_SAFE|Base64.NO_WRAP));
            DebugLog.logVerbose(logTag, "KHAccessToken from Sign Command: " + Base64.encodeToString(signCommand.getAccessToken(), Base64.URL_SAFE|Base64.NO_WRAP));
            DebugLog.logVerbose(logTag, "KHAccessToken from Raw Key Handle: " + Base64.encodeToString(keyBlob.getAppIdHash(), Base64.URL_SAFE|Base64.NO_WRAP));
            // A key handle made for another app id or access token has a different stored hash and
            // is skipped.
            if (Arrays.equals(keyBlob.getAppIdHash(), kHAccessToken)) {
                assertionEntries.add(new UsernameAndKeyHandle(keyBlob.getKeyData(), rawKeyHandle));
            }
        }

        // If no raw key handle matches the access token, return an error
        if (assertionEntries.size() == 0) {
            throw new AuthenticatorException(AuthenticatorStatus.AUTHENTICATOR_ACCESS_DENIED.getCode(), "NO MATCHED RAW KEY HANDLE");
        }
        // If more than one matches, return the list of matched entries without a signature
        else if (assertionEntries.size() > 1) {
            try {
                // With several matches the response carries the username and key handle pairs and
                // no signed data; nothing is signed and the sensor is not started.
                String b64SignResponse = Base64.encodeToString(commandProcessor.buildSignResponse(AuthenticatorStatus.OK.getCode(), assertionEntries, null, null), Base64.URL_SAFE|Base64.NO_WRAP);
                DebugLog.logVerbose(logTag, CommonConstants.CommandTag.TAG_UAFV1_SIGN_CMD_RESPONSE.name() + ": " + b64SignResponse);
                sendResponse(b64SignResponse);
                return;
            } catch (IOException e) {
                throw new AuthenticatorException(AuthenticatorStatus.ERR_UNKNOWN.getCode(), "CONSTRUCTING SIGN COMMAND RESPONSE FAILS");
            }
        }

        // Exactly one match: continue processing with it

        UsernameAndKeyHandle selectedAssertion = assertionEntries.get(0);
        byte[] keyIDChallengeHash = null;
        byte[] transactionFinalChallengeHash = null;

        int verificationType;

        // Non-empty transaction content switches the state to VERIFY_TC_FINGERPRINT, sets
        // verificationType to 2 and hashes the content. This replaces VERITY_SIGN_PASSCODE as
        // well, so a PIN request with content takes the transaction branch below.
        if (signCommand.getTransactionContent() != null && signCommand.getTransactionContent().length > 0 && signCommand.getKeyHandleList().size() > 0) {
            state = FingerprintState.VERIFY_TC_FINGERPRINT;
            verificationType = 2;

            try {
                MessageDigest messageDigest = MessageDigest.getInstance(AuthenticatorConstants.HASH_ALGORITHM);
                messageDigest.update(signCommand.getTransactionContent());
                transactionFinalChallengeHash = messageDigest.digest();
            } catch (NoSuchAlgorithmException e) {
                throw new AuthenticatorException(AuthenticatorStatus.ERR_UNKNOWN.getCode(), e.getMessage());
            }

        } else {
            verificationType = 1;
        }

        byte[] rawKeyInfo = null;
        try {
            rawKeyInfo = commandProcessor.buildAssertionInfo(1, (short) verificationType, AuthenticatorConstants.ALGORITHM, CommonConstants.PubKeyRepresentationFormat.NONE);
        } catch (IOException e) {
            throw new AuthenticatorException(AuthenticatorStatus.ERR_UNKNOWN.getCode(), e.getMessage());
        }

        DebugLog.logVerbose(logTag, "KeyHandle: " + Base64.encodeToString(selectedAssertion.getKeyHandle(), Base64.URL_SAFE|Base64.NO_WRAP));
        KeyBlob keyBlob = new KeyBlob(selectedAssertion.getKeyHandle(), "SHA-256".equals(AuthenticatorConstants.HASH_ALGORITHM) ? 32 : 0);
        // For key handles made by handleRegister this slot holds the raw key, so the alias rebuilt
        // below equals the one used at registration.
        keyIDChallengeHash = keyBlob.getChallengeHash();

        keyAlias = KeyStoreHelper.buildAlias(getKeyAlias(), Base64.encodeToString(keyIDChallengeHash, Base64.URL_SAFE|Base64.NO_WRAP));
        DebugLog.logVerbose(logTag, "Alias (Sign): " + keyAlias);

        SignCounters signCounters = commandProcessor.getCounterSnapshot(keyAlias);
        DebugLog.logVerbose(logTag, "SIGN COUNTER: " + signCounters.getSignCounter());
        DebugLog.logVerbose(logTag, "REG COUNTER: " + signCounters.getRegCounter());

        ByteArrayOutputStream signCounter = new ByteArrayOutputStream();
        try {
            // Only the sign counter is written, plus one. A stored value of 5 writes and saves 6
            // before any signature is made, so a later failed verification still leaves it
            // advanced.
            signCounter.write(ByteUtils.longToBytesLE(signCounters.getSignCounter() + 1));
        } catch (IOException e) {
            throw new AuthenticatorException(AuthenticatorStatus.ERR_UNKNOWN.getCode(), e.getMessage());
        }

        commandProcessor.updateSignCounter(keyAlias, (signCounters.getSignCounter() + 1));
        byte[] rawCounters = signCounter.toByteArray();

        // 32 fresh random bytes go into the signed data as a nonce.
        SecureRandom nonce = new SecureRandom();
        byte[] randomBytes = new byte[32];
        nonce.nextBytes(randomBytes);

        try {
            byte[] aliaseName = getAliasBytes();
            // Field order is alias prefix bytes, key info, nonce, final challenge hash,
            // transaction hash (null without content), the key's challenge hash and counters.
            signedData = commandProcessor.buildSignedData(aliaseName, rawKeyInfo, randomBytes,
                    signCommand.getFinalChallengeHash(), transactionFinalChallengeHash,
                    keyIDChallengeHash, rawCounters);

        } catch (UnsupportedEncodingException e) {
            throw new AuthenticatorException(AuthenticatorStatus.ERR_UNKNOWN.getCode(), e.getMessage());
        } catch (IOException e) {
            throw new AuthenticatorException(AuthenticatorStatus.ERR_UNKNOWN.getCode(), e.getMessage());
        }

        DebugLog.logWarning(logTag, "mRawSignedData : " + signedData);
        Signature signature = null;
        try {
            signature = commandProcessor.getSignature(keyAlias);
        } catch (NoSuchAlgorithmException | KeyStoreException | CertificateException | IOException | UnrecoverableEntryException | InvalidKeyException | UnsupportedOperationException e) {
            commandProcessor.removeKeysByAaid("CD01#07D2");
            new ASMEnvironmentImpl(asmView.getContext()).deleteRegistrations(0);
            throw new AuthenticatorException(AuthenticatorStatus.KEY_DISAPPEARD_PERMANENTLY.getCode(), e.getMessage());
        }

        // Unlike registration, having no enrolled finger is an error here rather than a trip to
        // settings. In the transaction branch the crypto object is stored and the content goes to
        // the view, but neither the sensor nor the timeout is started; restartFingerprint can
        // start them with the stored object.
        if (state == FingerprintState.VERITY_SIGN_PASSCODE) {
            asmView.requestSignature(signature, FingerprintState.VERITY_SIGN_PASSCODE);
        }
        else if (!commandProcessor.hasEnrolledFingerprints()) {
            throw new AuthenticatorException(AuthenticatorStatus.USER_NOT_ENROLLED.getCode(), "NO USER ENROLLED");
        } else if (this.state == FingerprintState.VERIFY_TC_FINGERPRINT) {
            cryptoObject = new FingerprintManager.CryptoObject(signature);
            asmView.setSelectedKeyHandle(signCommand.getTransactionContent());
        } else {
            cryptoObject = new FingerprintManager.CryptoObject(signature);
            asmView.promptUser(state, false);
            commandProcessor.startFingerprintAuthentication(cryptoObject);
            timeoutHandler.postDelayed(timeoutRunnable, 30000L);
        }

    }

    /**
     * Returns an OK status response after the credential's key and sign counter are removed. The
     * key ID is URL-safe Base64; it is decoded and re-encoded with the same flags, so the alias
     * uses its canonical encoding. A failed hash computation or key deletion is thrown as
     * ERR_UNKNOWN.
     */
    private byte[] handleDeregister(DeregisterCommand deregisterCommand) throws AuthenticatorException {

        if (deregisterCommand.getAppID() != null && deregisterCommand.getAppID().length() > 0) {
            try {
                commandProcessor.computeAppIdHash(deregisterCommand.getAccessToken(), deregisterCommand.getAppID());
            } catch (IOException | NoSuchAlgorithmException e) {
                throw new AuthenticatorException(AuthenticatorStatus.ERR_UNKNOWN.getCode(), e.getMessage());
            }
        }

        byte[] keyHandle = Base64.decode(deregisterCommand.getKeyID(), Base64.URL_SAFE|Base64.NO_WRAP);
        String rawKYIDChallengeHash = KeyStoreHelper.buildAlias(getKeyAlias(), Base64.encodeToString(keyHandle, Base64.URL_SAFE|Base64.NO_WRAP));
        DebugLog.logVerbose(logTag, "Alias (Delete): " + rawKYIDChallengeHash);

        // The sign counter is removed only when the key deletion reports success.
        if (removeKey(rawKYIDChallengeHash)) {
            commandProcessor.removeSignCounter(rawKYIDChallengeHash);
        } else {
            throw new AuthenticatorException(AuthenticatorStatus.ERR_UNKNOWN.getCode(), "DELETING CREDENTIAL FAILS");
        }

        return commandProcessor.buildErrorResponse(AuthenticatorStatus.OK.getCode());
    }

    /**
     * Wraps the Base64 response with the app id, caller id, authenticator index and ASM request
     * taken from the triggering intent.
     */
    private Intent buildResponseIntent(String responseMessage) {

        Intent resultIntent = new Intent();

        /*
        * Assertion Intent for ASM response contains 4 more information.
        * 1. App-ID
        * 2. Caller-ID
        * 3. Authenticator Index
        * 4. ASM-Request
        * */

        resultIntent.putExtra("AuthCommandResponse", responseMessage);
        resultIntent.putExtra("AppID", appId);
        resultIntent.putExtra("CallerID", callerId);
        resultIntent.putExtra("AuthenticatorIndex", authenticatorIndex);
        resultIntent.putExtra("ASMRequest", asmRequest);

        return resultIntent;
    }

    /**
     * Returns the deleteKey result for the prefix from getKeyAlias joined with the given value.
     */
    private boolean removeKey(String kYIDChallengeHash) {
        return commandProcessor.deleteKey(KeyStoreHelper.buildAlias(getKeyAlias(), kYIDChallengeHash));
    }

    /**
     * Returns "CD01#07D1" when the fido type is "PIN" and "CD01#07D2" otherwise. The type is read
     * on each call, so a change in the view between calls changes the prefix.
     */
    private String getKeyAlias() {
        if (TextUtils.equals("PIN", asmView.getFidoType())) {
            return "CD01#07D1";
        }
        return "CD01#07D2";
    }

    /**
     * These UTF-8 bytes are embedded in both the registration assertion and the signed data.
     */
    private byte[] getAliasBytes() throws UnsupportedEncodingException {
        return getKeyAlias().getBytes("UTF-8");
    }

    /**
     * Same state-to-tag mapping as onActivityHidden, with a different message; other states send
     * nothing.
     */
    public void cancel() {
        if (FingerprintState.VERITY_REG_FINGERPRINT == state || FingerprintState.VERITY_REG_PASSCODE == state) {
            sendError(CommonConstants.CommandTag.TAG_UAFV1_REGISTER_CMD_RESPONSE, new AuthenticatorException(AuthenticatorStatus.USER_CANCELLED.getCode(), "CANCEL AUTHENTICATOR PROCESSING"));
        } else if (FingerprintState.VERITY_SIGN_FINGERPRINT == state || FingerprintState.VERIFY_TC_FINGERPRINT == state || FingerprintState.VERITY_SIGN_PASSCODE == state) {
            sendError(CommonConstants.CommandTag.TAG_UAFV1_SIGN_CMD_RESPONSE, new AuthenticatorException(AuthenticatorStatus.USER_CANCELLED.getCode(), "CANCEL AUTHENTICATOR PROCESSING"));
        }
    }

    /**
     * Entry point for each command intent. The echo fields are stored before parsing, so even
     * error responses carry them.
     */
    public void handleIntent(Intent data) {
        String b64AuthCommand = data.getStringExtra("AuthCommand");
        String passedAppID = data.getStringExtra("AppID");
        String callerID = data.getStringExtra("CallerID");
        String authenticatorIndex = data.getStringExtra("AuthenticatorIndex");
        String asmRequest = data.getStringExtra("ASMRequest");

        byte[] rawAuthCommand = Base64.decode(b64AuthCommand, Base64.URL_SAFE|Base64.NO_WRAP);
        this.appId = passedAppID;
        this.callerId = callerID;
        this.authenticatorIndex = authenticatorIndex;
        this.asmRequest = asmRequest;

        currentCommand = null;
        try {
            // A DecodingException or UnsupportedEncodingException leaves currentCommand null,
            // which is answered below with a generic ERR_UNKNOWN response.
            currentCommand = commandProcessor.processCommand(rawAuthCommand);
        } catch (DecodingException e) {

        } catch (UnsupportedEncodingException e) {

        }

        if (currentCommand == null) {
            sendResponse(Base64.encodeToString(commandProcessor.buildErrorResponse(AuthenticatorStatus.ERR_UNKNOWN.getCode()), Base64.URL_SAFE|Base64.NO_WRAP));
            return;
        }

        switch (currentCommand.getTag()) {

            case TAG_UAFV1_GETINFO_CMD:

                DebugLog.logVerbose(logTag, currentCommand.getTag().name() + ": " + b64AuthCommand);
                // GET_INFO gives a zero delay in sendResponse, so the info response is sent at
                // once.
                state = FingerprintState.GET_INFO;
                List<AuthenticatorTlvInfo> authenticatorInfos = commandProcessor.getAuthenticatorInfos(asmView.getFidoType());

                byte[] rawGetInfoResponse = commandProcessor.buildGetInfoResponse(authenticatorInfos);
                String b64InfoResponse = Base64.encodeToString(rawGetInfoResponse, Base64.URL_SAFE|Base64.NO_WRAP);
                DebugLog.logVerbose(logTag, CommonConstants.CommandTag.TAG_UAFV1_GETINFO_CMD_RESPONSE.name() + ": " + b64InfoResponse);
                sendResponse(b64InfoResponse);

            break;

            case TAG_UAFV1_REGISTER_CMD:

                DebugLog.logVerbose(logTag, currentCommand.getTag().name() + ": " + b64AuthCommand);
                try {
                    handleRegister((RegisterCommand)currentCommand);
                } catch (AuthenticatorException e) {
                    sendError(CommonConstants.CommandTag.TAG_UAFV1_REGISTER_CMD_RESPONSE, e);
                }

            break;

            case TAG_UAFV1_SIGN_CMD:

                DebugLog.logVerbose(logTag, currentCommand.getTag().name() + ": " + b64AuthCommand);
                try {
                    handleSign((SignCommand)currentCommand);
                } catch (AuthenticatorException e) {
                    sendError(CommonConstants.CommandTag.TAG_UAFV1_SIGN_CMD_RESPONSE, e);
                }
            break;

            case TAG_UAFV1_DEREGISTER_CMD:


                DebugLog.logVerbose(logTag, currentCommand.getTag().name() + ": " + b64AuthCommand);
                // Deregistration needs no user verification, so it finishes synchronously within
                // this call.
                state = FingerprintState.DEREGISTER;

                try {


                    byte[] rawDeregisterResponse = handleDeregister((DeregisterCommand)currentCommand);
                    String b64DeregisterResponse = Base64.encodeToString(rawDeregisterResponse, Base64.URL_SAFE|Base64.NO_WRAP);
                    DebugLog.logVerbose(logTag, CommonConstants.CommandTag.TAG_UAFV1_DEREGISTER_CMD_RESPONSE.name() + ": " + b64DeregisterResponse);
                    sendResponse(b64DeregisterResponse);
                } catch (AuthenticatorException e) {
                    sendError(CommonConstants.CommandTag.TAG_UAFV1_DEREGISTER_CMD_RESPONSE, e);
                }

            break;

            case TAG_UAFV1_OPEN_SETTINGS_CMD:

                DebugLog.logVerbose(logTag, currentCommand.getTag().name() + ": " + b64AuthCommand);
                state = FingerprintState.OPEN_SETTINGS;
                // Open settings is always answered with UNSUPPORTED_VERSION.
                sendError(CommonConstants.CommandTag.TAG_UAFV1_OPEN_SETTINGS_CMD_RESPONSE, new AuthenticatorException(AuthenticatorStatus.UNSUPPORTED_VERSION.getCode(), "OPEN SETTING COMMANDS NOT SUPPORTED"));

            break;
        }
    }

    /**
     * The key under keyAlias is passed to removeKey before anything else. A canceled error shows
     * no message and leaves the timeout posted. Lockout uses showMessage code 4, other errors 3,
     * and both clear the timeout.
     */
    @Override
    public void onAuthenticationError(int errMsgId, CharSequence errString) {
        DebugLog.logVerbose(logTag, "FINGERPRINT ON AUTHENTICATION ERROR: (CODE: " + errMsgId + "/ " + errString + ")");
        removeKey(keyAlias);
        if (FingerprintManager.FINGERPRINT_ERROR_CANCELED == errMsgId) {
        }
        else {
            if (FingerprintManager.FINGERPRINT_ERROR_LOCKOUT == errMsgId) {
                asmView.showMessage(4, errMsgId, errString);
            }
            else
            {
                asmView.showMessage(3, errMsgId, errString);
            }

            timeoutHandler.removeCallbacks(timeoutRunnable);

        }
    }

    /**
     * A non-matching finger shows a message but leaves the sensor and the timeout running, so the
     * user can retry within the same 30-second window.
     */
    @Override
    public void onAuthenticationFailed() {
        DebugLog.logVerbose(logTag, "FINGERPRINT ON AUTHENTICATION FAILED");
        removeKey(keyAlias);
        asmView.showMessage(1, 1, null);
    }

    /**
     * Help events are shown as messages, and removeKey is called for keyAlias as in the other
     * sensor callbacks.
     */
    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        DebugLog.logVerbose(logTag, "FINGERPRINT ON AUTHENTICATION HELP: (CODE: " + helpMsgId + "/ " + helpString + ")");
        removeKey(keyAlias);
        asmView.showMessage(2, helpMsgId, helpString);
    }

    /**
     * The timeout is removed first so it cannot cancel the sensor after success. The crypto
     * object's Signature is now unlocked for signing.
     */
    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult authenticationResult) {
        timeoutHandler.removeCallbacks(timeoutRunnable);
        onSignatureReady(authenticationResult.getCryptoObject().getSignature());
    }
}
