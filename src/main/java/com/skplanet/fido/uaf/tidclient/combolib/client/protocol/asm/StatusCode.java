/*
 * Pairs each ASM status with its numeric code, stored as a short.
 */
package com.skplanet.fido.uaf.tidclient.combolib.client.protocol.asm;

/**
 * ASM status codes.
 */
public enum StatusCode {
    UAF_ASM_STATUS_OK(0),
    UAF_ASM_STATUS_ERROR(1),
    UAF_ASM_STATUS_ACCESS_DENIED(2),
    UAF_ASM_STATUS_USER_CANCELLED(3);

    private final short code;

    StatusCode(int code) {
        // The codes 0 to 3 fit a short, so the narrowing cast loses nothing.
        this.code = (short) code;
    }

    public short shortValue() {
        return code;
    }
}
