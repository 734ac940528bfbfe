/*
 * Holds the fields of one decoded authentication assertion. Each field is set through its setter
 * and read through its getter, with no validation. The byte arrays are stored and returned by
 * reference, so changing an array after setting it, or after reading it, changes the one held
 * here. Every reference field stays null and every number stays 0 until its setter is called.
 */
package com.skplanet.fido.uaf.tidclient.combolib.authenticator.asm;

import com.skplanet.fido.uaf.tidclient.combolib.authenticator.CommonConstants;

/**
 * Fields of a decoded TAG_UAFV1_AUTH_ASSERTION.
 */
public class AuthAssertion {
    private String aaid;
    private int authenticatorVersion;
    private short authenticationMode;
    private CommonConstants.AuthenticationAlgorithm signatureAlgAndEncoding;
    /**
     * The nonce from the authenticator, kept next to finalChallenge. It is null until it is set.
     */
    private byte[] authenticatorNonce;
    private byte[] finalChallenge;
    /**
     * Null when no transaction content was hashed or the setter was never called.
     */
    private byte[] transactionContentHash;
    private byte[] keyId;
    /**
     * A long, so it holds any unsigned 32-bit counter value without going negative. It is 0 until
     * set.
     */
    private long signCounter;
    private byte[] signedData;
    /**
     * The signature bytes. They pair with signedData, which is the data they are computed over.
     */
    private byte[] signature;

    public String getAaid() { return aaid; }
    public int getAuthenticatorVersion() { return authenticatorVersion; }
    public short getAuthenticationMode() { return authenticationMode; }
    public CommonConstants.AuthenticationAlgorithm getSignatureAlgAndEncoding() { return signatureAlgAndEncoding; }
    public byte[] getAuthenticatorNonce() { return authenticatorNonce; }
    public byte[] getFinalChallenge() { return finalChallenge; }
    public byte[] getTransactionContentHash() { return transactionContentHash; }
    public byte[] getKeyId() { return keyId; }
    public long getSignCounter() { return signCounter; }
    /** The whole TAG_UAFV1_SIGNED_DATA TLV, the data the signature covers. */
    public byte[] getSignedData() { return signedData; }
    public byte[] getSignature() { return signature; }

    public void setAaid(String aaid) { this.aaid = aaid; }
    public void setAuthenticatorVersion(int authenticatorVersion) { this.authenticatorVersion = authenticatorVersion; }
    public void setAuthenticationMode(short authenticationMode) { this.authenticationMode = authenticationMode; }
    public void setSignatureAlgAndEncoding(CommonConstants.AuthenticationAlgorithm signatureAlgAndEncoding) { this.signatureAlgAndEncoding = signatureAlgAndEncoding; }
    public void setAuthenticatorNonce(byte[] authenticatorNonce) { this.authenticatorNonce = authenticatorNonce; }
    public void setFinalChallenge(byte[] finalChallenge) { this.finalChallenge = finalChallenge; }
    public void setTransactionContentHash(byte[] transactionContentHash) { this.transactionContentHash = transactionContentHash; }
    public void setKeyId(byte[] keyId) { this.keyId = keyId; }
    public void setSignCounter(long signCounter) { this.signCounter = signCounter; }
    public void setSignedData(byte[] signedData) { this.signedData = signedData; }
    public void setSignature(byte[] signature) { this.signature = signature; }
}
