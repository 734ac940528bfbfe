package com.skplanet.fido.uaf.tidclient.combolib.common.exception;

/**
 * A malformed or refused protocol message. fromAsm marks a status code reported by an ASM.
 */
public class ProtocolException extends FIDOException {
    private final boolean fromAsm;

    public ProtocolException(int errorCode) {
        this(errorCode, false);
    }

    public ProtocolException(int errorCode, boolean fromAsm) {
        super(errorCode);
        this.fromAsm = fromAsm;
    }

    public boolean isFromAsm() {
        return fromAsm;
    }
}
