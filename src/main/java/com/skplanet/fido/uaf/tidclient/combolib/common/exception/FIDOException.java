package com.skplanet.fido.uaf.tidclient.combolib.common.exception;

/**
 * Unchecked failure of a client operation, carrying the UAF error code it ends with.
 */
public class FIDOException extends RuntimeException {
    private final int errorCode;

    public FIDOException(int errorCode) {
        super("errorCode " + errorCode);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
