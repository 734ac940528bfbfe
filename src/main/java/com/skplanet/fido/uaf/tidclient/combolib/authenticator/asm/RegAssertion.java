/*
 * Holds the fields of one decoded registration assertion. Fields are set through setters and read
 * through getters, with no validation. Arrays are stored and returned by reference, not copied.
 * Reference fields stay null and numbers stay 0 until their setter runs.
 * UafAsmHandler.processRegisterResponse reads only keyId from this object and stores it,
 * base64url-encoded, as the registration's key ID. The raw assertion it returns to the caller
 * comes from RegisterResponse, not from these fields.
 */
package com.skplanet.fido.uaf.tidclient.combolib.authenticator.asm;

import com.skplanet.fido.uaf.tidclient.combolib.authenticator.CommonConstants;

/**
 * Fields of a decoded TAG_UAFV1_REG_ASSERTION.
 */
public class RegAssertion {
    private String aaid;
    private int authenticatorVersion;
    private short authenticationMode;
    /**
     * The algorithm and encoding of the assertion's signature. It is kept apart from
     * publicKeyAlgAndEncoding, which describes the format of publicKey.
     */
    private CommonConstants.AuthenticationAlgorithm signatureAlgAndEncoding;
    private CommonConstants.PubKeyRepresentationFormat publicKeyAlgAndEncoding;
    private byte[] finalChallenge;
    /**
     * This becomes the stored key ID. processRegisterResponse encodes it without a null check, so
     * it must be set before the response reaches that method.
     */
    private byte[] keyId;
    /**
     * Counters are longs and default to 0. signCounter and regCounter are separate values, each
     * with its own setter.
     */
    private long signCounter;
    private long regCounter;
    private byte[] publicKey;
    private byte[] keyRegistrationData;
    /**
     * The attestation kind as a protocol tag. On the request side, prepareRegisterCommand asks for
     * TAG_ATTESTATION_BASIC_SURROGATE when the request names no attestation type.
     */
    private CommonConstants.UAFProtocolTag attestationType;
    /**
     * Null until set. The class does not require a certificate to be present for any attestation
     * type.
     */
    private byte[] attestationCert;
    private byte[] signature;

    public String getAaid() { return aaid; }
    public int getAuthenticatorVersion() { return authenticatorVersion; }
    public short getAuthenticationMode() { return authenticationMode; }
    public CommonConstants.AuthenticationAlgorithm getSignatureAlgAndEncoding() { return signatureAlgAndEncoding; }
    public CommonConstants.PubKeyRepresentationFormat getPublicKeyAlgAndEncoding() { return publicKeyAlgAndEncoding; }
    public byte[] getFinalChallenge() { return finalChallenge; }
    public byte[] getKeyId() { return keyId; }
    public long getSignCounter() { return signCounter; }
    public long getRegCounter() { return regCounter; }
    public byte[] getPublicKey() { return publicKey; }
    /** The whole TAG_UAFV1_KRD TLV, the data the signature covers. */
    public byte[] getKeyRegistrationData() { return keyRegistrationData; }
    public CommonConstants.UAFProtocolTag getAttestationType() { return attestationType; }
    public byte[] getAttestationCert() { return attestationCert; }
    public byte[] getSignature() { return signature; }

    public void setAaid(String aaid) { this.aaid = aaid; }
    public void setAuthenticatorVersion(int authenticatorVersion) { this.authenticatorVersion = authenticatorVersion; }
    public void setAuthenticationMode(short authenticationMode) { this.authenticationMode = authenticationMode; }
    public void setSignatureAlgAndEncoding(CommonConstants.AuthenticationAlgorithm signatureAlgAndEncoding) { this.signatureAlgAndEncoding = signatureAlgAndEncoding; }
    public void setPublicKeyAlgAndEncoding(CommonConstants.PubKeyRepresentationFormat publicKeyAlgAndEncoding) { this.publicKeyAlgAndEncoding = publicKeyAlgAndEncoding; }
    public void setFinalChallenge(byte[] finalChallenge) { this.finalChallenge = finalChallenge; }
    public void setKeyId(byte[] keyId) { this.keyId = keyId; }
    public void setSignCounter(long signCounter) { this.signCounter = signCounter; }
    public void setRegCounter(long regCounter) { this.regCounter = regCounter; }
    public void setPublicKey(byte[] publicKey) { this.publicKey = publicKey; }
    public void setKeyRegistrationData(byte[] keyRegistrationData) { this.keyRegistrationData = keyRegistrationData; }
    public void setAttestationType(CommonConstants.UAFProtocolTag attestationType) { this.attestationType = attestationType; }
    public void setAttestationCert(byte[] attestationCert) { this.attestationCert = attestationCert; }
    public void setSignature(byte[] signature) { this.signature = signature; }
}
