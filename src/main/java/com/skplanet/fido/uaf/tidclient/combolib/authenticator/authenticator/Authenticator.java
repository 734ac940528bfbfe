/*
 * Declares every operation an authenticator implementation offers, so callers never touch the
 * fingerprint, key store or encoding code directly. Fingerprint checks, prompts and cancellation
 * sit beside key pair generation, signature lookup and key removal by alias or AAID. Registration
 * and signing counters are updated and read here too. A group of builders turns results into
 * response bytes, and also builds the KRD, signed-data and assertion-info blocks that get signed.
 */
package com.skplanet.fido.uaf.tidclient.combolib.authenticator.authenticator;

import android.hardware.fingerprint.FingerprintManager;

import com.skplanet.fido.uaf.tidclient.combolib.authenticator.CommonConstants;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.asm.UsernameAndKeyHandle;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.metadata.AuthenticatorTlvInfo;

import com.skplanet.fido.uaf.tidclient.combolib.authenticator.core.codec.DecodingException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.security.Signature;
import java.util.List;

/**
 * Authenticator operations used by the caller. The fingerprint methods, counters and encoders are
 * all behind one interface.
 */
public interface Authenticator {
    /**
     * FingerprintAuthenticator always returns a single-entry list, choosing the entry by whether
     * fidoType is exactly "PIN".
     */
    public List<AuthenticatorTlvInfo> getAuthenticatorInfos(String fidoType);

    public boolean isHardwareAvailable();

    /**
     * Checking both this and isHardwareAvailable tells whether a fingerprint prompt can be offered
     * at all.
     */
    public boolean hasEnrolledFingerprints();

    public void cancelAuthentication();

    /**
     * The CryptoObject is Android's wrapper that binds a Signature or cipher to one fingerprint
     * authentication. The method returns nothing, so its outcome has to reach the caller some
     * other way.
     */
    public void startFingerprintAuthentication(FingerprintManager.CryptoObject fingerprint);

    public boolean removeKeysByAaid(String aaid);

    /**
     * Works like removeKeysByAaid, except that the key under alias is kept.
     */
    public boolean removeKeysExcept(String aaid, String alias);

    /**
     * The command arrives as raw bytes. Input that cannot be decoded is reported with
     * DecodingException rather than a null result.
     */
    public BaseCommand processCommand(byte[] commandData) throws DecodingException, UnsupportedEncodingException;

    /**
     * The declared exceptions are those of obtaining and initialising a provider key pair
     * generator.
     */
    public KeyPair generateKeyPair(String alias, boolean challengeRequired) throws NoSuchProviderException, NoSuchAlgorithmException, InvalidAlgorithmParameterException;

    public boolean deleteKey(String alias);

    /**
     * The declared exceptions are those of loading a KeyStore entry by alias and initialising a
     * Signature with its private key.
     */
    public Signature getSignature(String alias) throws NoSuchAlgorithmException, KeyStoreException, CertificateException, IOException, UnrecoverableEntryException, InvalidKeyException;

    public boolean updateSignCounter(String keyId, long newSignCounter);

    /**
     * There is one registration counter with no key ID, unlike the per-key signing counter.
     */
    public boolean updateRegCounter(long newRegCounter);

    /**
     * FingerprintAuthenticator puts the registration counter first and the signing counter for
     * keyId second.
     */
    public SignCounters getCounterSnapshot(String keyId);

    public byte[] buildCommandResponse(CommonConstants.CommandTag commandTag, int result);

    public byte[] buildGetInfoResponse(List<AuthenticatorTlvInfo> authInfos);

    /**
     * The candidate list and the signed data with its signature are alternative payloads of one
     * sign response.
     */
    public byte[] buildSignResponse(int result, List<UsernameAndKeyHandle> userNameAndKeyHandleList, byte[] rawSignedData,
                                    byte[] signature) throws IOException;

    public byte[] buildRegisterResponse(int result, byte[] rawKRD, byte[] signature, List<byte[]> certificateList,
                                        byte[] certificateSignature, byte[] keyHandle) throws IOException;


    public byte[] buildErrorResponse(int result);

    /**
     * The counters and pubKey values are encoded after aaid, assertionInfo, finalChallenge and
     * keyID, in the order the parameters are given.
     */
    public byte[] buildKrd(byte[] aaid, byte[] assertionInfo, byte[] finalChallenge, byte[] keyID, byte[] counters, byte[] pubKey) throws IOException;

    public void removeSignCounter(String keyId);

    /**
     * FingerprintAuthenticator returns origin unchanged when appId is null or empty, and otherwise
     * a digest of origin followed by the UTF-8 app ID.
     */
    public byte[] computeAppIdHash(byte[] origin, String appId) throws IOException, NoSuchAlgorithmException;

    /**
     * Unlike buildKrd, this block also carries the authenticator nonce and the transaction content
     * hash, but no public key.
     */
    public byte[] buildSignedData(byte[] aaid, byte[] assertionInfo, byte[] authenticatorNonce, byte[] finalChallenge, byte[] transactionContentHash, byte[] keyID, byte[] counters) throws IOException;

    public byte[] buildAssertionInfo(int version, short authenticationMode, CommonConstants.AuthenticationAlgorithm signatureAlgAndEncoding, CommonConstants.PubKeyRepresentationFormat publicKeyAlgAndEncoding) throws IOException;
}
