/*
 * Implements the authenticator for fingerprint and PIN by delegating the work. TLV command parsing
 * goes to AuthenticatorTlvParser, response encoding to ResponseBuilder, key creation, deletion and
 * signing objects to KeyStoreHelper, and counters to a PrefsCounterStore. The parser, encoder,
 * counter store and authentication callback sit in static fields that each constructor call
 * reassigns, so all instances share the most recently built ones. A sensor read happens only after
 * startFingerprintAuthentication, reports through the callback given at construction, and can be
 * stopped with cancelAuthentication.
 */
package com.skplanet.fido.uaf.tidclient.combolib.authenticator.authenticator;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.skplanet.fido.uaf.tidclient.combolib.authenticator.CommonConstants;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.asm.UsernameAndKeyHandle;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.internal.util.KeyStoreHelper;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.metadata.AuthenticatorTlvInfo;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.metadata.AuthenticatorMetaData;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.response.AuthenticatorTlvParser;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.response.ResponseBuilder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.ArrayList;
import java.util.List;

public class FingerprintAuthenticator implements Authenticator {

    private static AuthenticatorTlvParser commandHandler;
    private static ResponseBuilder responseEncoder;
    private static CounterStore counterStore;
    private final FingerprintManager fingerprintManager;
    /**
     * Receives the FingerprintManager results for every scan started here; this class never
     * handles them itself.
     */
    private static FingerprintManager.AuthenticationCallback authCallback;
    /**
     * Set when a scan starts and cleared by cancelAuthentication; a scan that finishes on its own
     * leaves it in place.
     */
    private CancellationSignal cancellationSignal;
    private Context context;

    /**
     * The context is kept for permission checks and is also used to open the preferences behind
     * the counter store.
     */
    public FingerprintAuthenticator(Context context, FingerprintManager.AuthenticationCallback callback) {
        commandHandler = new AuthenticatorTlvParser();
        responseEncoder = new ResponseBuilder();
        fingerprintManager = context.getSystemService(FingerprintManager.class);
        authCallback = callback;
        counterStore = new PrefsCounterStore(context);
        this.context = context;
    }

    /**
     * Ready means all three conditions hold: USE_FINGERPRINT is granted, a sensor is present, and
     * at least one fingerprint is enrolled.
     */
    private boolean isFingerprintReady() {
        if (ContextCompat.checkSelfPermission(context, "android.permission.USE_FINGERPRINT") != PackageManager.PERMISSION_GRANTED) return false;
        return fingerprintManager.isHardwareDetected() && fingerprintManager.hasEnrolledFingerprints();
    }

    @Override
    public boolean isHardwareAvailable() {
        // Without the permission the manager is never queried, and false is returned, which is the
        // same answer as having no sensor.
        if (ContextCompat.checkSelfPermission(context, "android.permission.USE_FINGERPRINT") != PackageManager.PERMISSION_GRANTED) return false;
        return fingerprintManager.isHardwareDetected();
    }

    @Override
    public boolean hasEnrolledFingerprints() {
        if (ContextCompat.checkSelfPermission(context, "android.permission.USE_FINGERPRINT") != PackageManager.PERMISSION_GRANTED) return false;
        return fingerprintManager.hasEnrolledFingerprints();
    }

    @Override
    public void cancelAuthentication() {
        // Clearing the field makes a second call a no-op. It also forces the next scan to build a
        // new signal, because a cancelled signal stays cancelled.
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
    }

    @Override
    public void startFingerprintAuthentication(FingerprintManager.CryptoObject crypto) {
        // If the sensor is not ready the method returns silently, so the callback never fires and
        // the caller receives no failure signal.
        if (!isFingerprintReady()) return;
        cancellationSignal = new CancellationSignal();
        if (ContextCompat.checkSelfPermission(context, "android.permission.USE_FINGERPRINT") != PackageManager.PERMISSION_GRANTED) return;

        // Flags are 0 and the handler is null. Results arrive through the static callback, and a
        // successful match authorizes the given crypto object.
        fingerprintManager.authenticate(
                crypto, cancellationSignal, 0, authCallback, null);

    }

    @Override
    public List<AuthenticatorTlvInfo> getAuthenticatorInfos(String fidoType) {
        List<AuthenticatorTlvInfo> authenticatorInfos = new ArrayList<>();
        AuthenticatorMetaData fingerprintMetaData = new AuthenticatorMetaData();
        fingerprintMetaData.setAuthenticatorType(24);
        fingerprintMetaData.setMaxKeyHandles((short) 32);
        fingerprintMetaData.setUserVerification(CommonConstants.UserVerificationMask.USER_VERIFY_FINGERPRINT);
        fingerprintMetaData.setKeyProtection(6);
        fingerprintMetaData.setMatcherProtection(CommonConstants.MatcherProtection.MATCHER_PROTECTION_TEE);
        fingerprintMetaData.setTransactionConfirmationDisplay(3);
        fingerprintMetaData.setAuthenticationAlg(AuthenticatorConstants.ALGORITHM.getValue());

        AuthenticatorTlvInfo fingerprintInfo = new AuthenticatorTlvInfo();
        fingerprintInfo.setAuthenticatorMetaData(fingerprintMetaData);
        fingerprintInfo.setAaid("CD01#07D2");
        fingerprintInfo.setAuthenticatorIndex((short) 0);
        fingerprintInfo.setAssertionScheme("UAFV1TLV");
        fingerprintInfo.setAttestationTypes(AuthenticatorConstants.ATTESTATION_TAGS);
        fingerprintInfo.setContentType("image/png");
        fingerprintInfo.setPngCharacteristics(AuthenticatorConstants.PNG_CHARACTERISTICS);


        AuthenticatorMetaData pinMetaData = new AuthenticatorMetaData();
        pinMetaData.setAuthenticatorType(24);
        pinMetaData.setMaxKeyHandles((short) 32);
        pinMetaData.setUserVerification(CommonConstants.UserVerificationMask.USER_VERIFY_PASSCODE);
        pinMetaData.setKeyProtection(6);
        pinMetaData.setMatcherProtection(CommonConstants.MatcherProtection.MATCHER_PROTECTION_SOFTWARE);
        pinMetaData.setTransactionConfirmationDisplay(3);
        pinMetaData.setAuthenticationAlg(AuthenticatorConstants.ALGORITHM.getValue());

        AuthenticatorTlvInfo pinInfo = new AuthenticatorTlvInfo();
        pinInfo.setAuthenticatorMetaData(pinMetaData);
        pinInfo.setAaid("CD01#07D1");
        pinInfo.setAuthenticatorIndex((short) 1);
        pinInfo.setAssertionScheme("UAFV1TLV");
        pinInfo.setAttestationTypes(AuthenticatorConstants.ATTESTATION_TAGS);
        pinInfo.setContentType("image/png");
        pinInfo.setPngCharacteristics(AuthenticatorConstants.PNG_CHARACTERISTICS);

        if (TextUtils.equals("PIN", fidoType)) {
            authenticatorInfos.add(pinInfo);
        } else {
            authenticatorInfos.add(fingerprintInfo);
        }

        return authenticatorInfos;
    }

    @Override
    public boolean removeKeysExcept(String aaid, String keyID) {
        return KeyStoreHelper.removeAliasesExcept(aaid, keyID);
    }

    @Override
    public BaseCommand processCommand(byte[] message) {
        return commandHandler.parseCommand(message);
    }

    @Override
    public byte[] buildErrorResponse(int statusCode) {
        // Error bytes for any failed command come from ResponseBuilder.buildDeregisterResponse,
        // carrying the given status.
        return responseEncoder.buildDeregisterResponse(statusCode);
    }

    @Override
    public KeyPair generateKeyPair(String alias, boolean challengeRequired) {
        return KeyStoreHelper.createKeyPair(alias, challengeRequired);
    }

    @Override
    public boolean deleteKey(String alias) {
        return KeyStoreHelper.deleteKey(alias);
    }

    @Override
    public boolean removeKeysByAaid(String aaid) {
        return KeyStoreHelper.removeAliasesByPrefix(aaid);
    }

    @Override
    public boolean updateSignCounter(String keyID, long newSignCounter) {
        // Forwards to the counter store, which rejects any value not larger than the stored one
        // and returns false.
        return counterStore.updateSignCounter(keyID, newSignCounter);
    }

    @Override
    public boolean updateRegCounter(long newRegCounter) {
        return counterStore.updateRegCounter(newRegCounter);
    }

    @Override
    public SignCounters getCounterSnapshot(String keyID) {
        // The registration counter is global, while the sign counter is per key. The two are read
        // separately, and an unknown key ID yields a sign counter of 0.
        return new SignCounters(
                counterStore.getRegCounter(),
                counterStore.getSignCounter(keyID)
        );
    }

    @Override
    public byte[] buildCommandResponse(CommonConstants.CommandTag commandTag, int result) {
        return responseEncoder.buildStatusResponse(commandTag, result);
    }

    @Override
    public byte[] buildGetInfoResponse(List<AuthenticatorTlvInfo> authInfos) {
        byte[] data;
        try {
            // If encoding throws IOException, a status-only response with ERR_UNKNOWN under the
            // GetInfo response tag is returned instead, so callers always receive bytes.
            data = responseEncoder.buildGetInfoResponse(AuthenticatorStatus.OK.getCode(), authInfos);
        } catch (IOException e) {
            data = responseEncoder.buildStatusResponse(CommonConstants.CommandTag.TAG_UAFV1_GETINFO_CMD_RESPONSE, AuthenticatorStatus.ERR_UNKNOWN.getCode());
        }
        return data;
    }

    @Override
    public byte[] buildSignResponse(int result, List<UsernameAndKeyHandle> userNameAndKeyHandleList, byte[] rawSignedData, byte[] signature) {
        return responseEncoder.buildSignResponse(result, userNameAndKeyHandleList, rawSignedData, signature);
    }

    @Override
    public byte[] buildRegisterResponse(int result, byte[] rawKRD, byte[] signature, List<byte[]> certificateList, byte[] certificateSignature, byte[] keyHandle) {
        return responseEncoder.buildRegisterResponse(result, rawKRD, signature, certificateList, certificateSignature, keyHandle);
    }

    @Override
    public void removeSignCounter(String keyId) {
        // Deletes the stored sign counter, so a later read for this key returns 0 and any positive
        // update succeeds.
        counterStore.clearSignCounter(keyId);
    }

    @Override
    public Signature getSignature(String alias) {
        return KeyStoreHelper.createSigningSignature(alias);
    }

    @Override
    public byte[] buildKrd(byte[] aaid, byte[] assertionInfo, byte[] finalChallenge, byte[] keyID, byte[] counters, byte[] pubKey) {
        return responseEncoder.buildKrd(aaid, assertionInfo, finalChallenge, keyID, counters, pubKey);
    }

    @Override
    public byte[] buildSignedData(byte[] aaid, byte[] assertionInfo, byte[] authenticatorNonce, byte[] finalChallenge, byte[] transactionContentHash, byte[] keyID, byte[] counters) {
        return responseEncoder.buildSignedData(aaid, assertionInfo, authenticatorNonce, finalChallenge, transactionContentHash, keyID, counters);
    }

    @Override
    public byte[] buildAssertionInfo(int version, short authenticationMode, CommonConstants.AuthenticationAlgorithm signatureAlgAndEncoding, CommonConstants.PubKeyRepresentationFormat publicKeyAlgAndEncoding) {
        return responseEncoder.encodeAuthenticatorSpec(version, authenticationMode, signatureAlgAndEncoding, publicKeyAlgAndEncoding);
    }

    /**
     * Returns a digest only when the app ID is non-null and non-empty. Otherwise the origin array
     * itself comes back, neither copied nor hashed.
     */
    @Override
    public byte[] computeAppIdHash(byte[] origin, String appId) {
        byte[] originHash;
        try {
            // With an app ID, the result is the digest of the origin bytes followed by the app ID
            if (appId != null && appId.length() > 0) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                stream.write(origin);
                // Example: origin bytes {0x01, 0x02} with app ID "ab" are hashed as the four bytes
                // 01 02 61 62, using the algorithm named by AuthenticatorConstants.HASH_ALGORITHM.
                stream.write(appId.getBytes("UTF-8"));
                byte[] appIDAndOrigin = stream.toByteArray();
                stream.close();
                MessageDigest digest = MessageDigest.getInstance(AuthenticatorConstants.HASH_ALGORITHM);
                digest.update(appIDAndOrigin);
                originHash = digest.digest();
            } else {
                originHash = origin;
            }
        } catch (Throwable t) {
            // Any failure, including a checked NoSuchAlgorithmException or IOException, is
            // rethrown unwrapped, even though the method declares no checked exceptions.
            throw sneakyThrow(t);
        }
        return originHash;
    }

    /**
     * The cast to T is erased, so the original throwable propagates unchanged. The
     * RuntimeException return type lets callers write "throw sneakyThrow(t)" to end the flow for
     * Java's reachability rules.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
}
