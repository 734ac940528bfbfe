/*
 * Parses and rebuilds a fixed 15-byte record of seven numeric fields. The byte-array constructor
 * reads 2, 1, 4, 2, 2, 2 and 2 bytes in that order and converts each through ByteUtils. serialize
 * writes the same fields back in the same order and widths. The no-argument constructor plus the
 * setters let a caller build the record field by field before serializing it.
 */
package com.skplanet.fido.uaf.tidclient.combolib.authenticator.metadata;

import com.skplanet.fido.uaf.tidclient.combolib.authenticator.codec.tlv.ByteUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public class AuthenticatorMetaData {
      /**
       * Read and written as 2 bytes, like the other int fields.
       */
      private int authenticatorType;
      private short maxKeyHandles; // 1 unsigned byte

    private long userVerification;   // 4 bytes

    private int keyProtection;   // 2 bytes

    private int matcherProtection; // 2 bytes

    private int transactionConfirmationDisplay; // 2 bytes
    private int authenticationAlg;

    public AuthenticatorMetaData() {
    }

    /**
     * Consumes the first 15 bytes in sequence and ignores any extra bytes. If the array is
     * shorter, ByteArrayInputStream.read returns fewer bytes or -1, and the untouched parts of the
     * zero-filled buffers stay zero. Missing trailing fields therefore come out as 0; for example,
     * a 7-byte input fills only the type, key-handle count and user-verification fields.
     */
    public AuthenticatorMetaData(byte[] authenticatorMetaData) {
        ByteArrayInputStream amdBIS = new ByteArrayInputStream(authenticatorMetaData);
        byte[] authenticatorTypeBytes       = new byte[2];
        byte[] maxKeyHandlesBytes           = new byte[1];
        byte[] userVerificationBytes        = new byte[4];
        byte[] keyProtectionBytes           = new byte[2];
        byte[] matcherProtectionBytes       = new byte[2];
        byte[] transactionConfirmationBytes = new byte[2];
        byte[] authenticationAlgBytes       = new byte[2];

        amdBIS.read(authenticatorTypeBytes,       0, 2);
        amdBIS.read(maxKeyHandlesBytes,           0, 1);
        amdBIS.read(userVerificationBytes,        0, 4);
        amdBIS.read(keyProtectionBytes,           0, 2);
        amdBIS.read(matcherProtectionBytes,       0, 2);
        amdBIS.read(transactionConfirmationBytes, 0, 2);
        amdBIS.read(authenticationAlgBytes,       0, 2);

        authenticatorType = ByteUtils.bytesToIntLE(authenticatorTypeBytes);
        maxKeyHandles = ByteUtils.unsignedByteToShort(maxKeyHandlesBytes[0]);
        userVerification = ByteUtils.littleEndianBytesToLong(userVerificationBytes);
        keyProtection = ByteUtils.bytesToIntLE(keyProtectionBytes);
        matcherProtection = ByteUtils.bytesToIntLE(matcherProtectionBytes);
        transactionConfirmationDisplay = ByteUtils.bytesToIntLE(transactionConfirmationBytes);
        authenticationAlg = ByteUtils.bytesToIntLE(authenticationAlgBytes);
    }

    public int getAuthenticatorType() {
        return authenticatorType;
    }

    public void setAuthenticatorType(int authenticatorType) {
        this.authenticatorType = authenticatorType;
    }

    public void setUserVerification(long userVerification) {
        this.userVerification = userVerification;
    }

    public void setMaxKeyHandles(short maxKeyHandles) {
        this.maxKeyHandles = maxKeyHandles;
    }

    public long getUserVerification() {
        return userVerification;
    }

    public void setKeyProtection(int keyProtection) {
        this.keyProtection = keyProtection;
    }

    public int getKeyProtection() {
        return keyProtection;
    }

    public void setMatcherProtection(int matcherProtection) {
        this.matcherProtection = matcherProtection;
    }

    public int getMatcherProtection() {
        return matcherProtection;
    }

    public void setTransactionConfirmationDisplay(int transactionConfirmationDisplay) {
        this.transactionConfirmationDisplay = transactionConfirmationDisplay;
    }

    public int getTransactionConfirmationDisplay() {
        return transactionConfirmationDisplay;
    }

    public void setAuthenticationAlg(int authenticationAlg) {
        this.authenticationAlg = authenticationAlg;
    }

    public int getAuthenticationAlg() {
        return authenticationAlg;
    }

    /**
     * Emits the same 15-byte layout the byte-array constructor reads. Each write copies only the
     * first N bytes of the helper's array, so each helper must return at least that many bytes or
     * write throws IndexOutOfBoundsException.
     */
    public byte[] serialize() {
        ByteArrayOutputStream amdBOS = new ByteArrayOutputStream();
        amdBOS.write(ByteUtils.intToBytesLE16(this.authenticatorType), 0, 2);
        amdBOS.write(ByteUtils.shortToByte(this.maxKeyHandles), 0, 1);
        // Only the first four of longToBytesLE's bytes are written, matching the 4-byte field the
        // constructor reads.
        amdBOS.write(ByteUtils.longToBytesLE(this.userVerification), 0, 4);
        amdBOS.write(ByteUtils.intToBytesLE16(this.keyProtection), 0, 2);
        amdBOS.write(ByteUtils.intToBytesLE16(this.matcherProtection), 0, 2);
        amdBOS.write(ByteUtils.intToBytesLE16(this.transactionConfirmationDisplay), 0, 2);
        amdBOS.write(ByteUtils.intToBytesLE16(this.authenticationAlg), 0, 2);
        return amdBOS.toByteArray();
    }
}
