/*
 * Carries the result of a FIDO processing step: a status code, an optional result string, a
 * request code, an error description, a cookie string and a server registration response. All
 * fields are public and can be set directly as well as through the constructors. Fields not set
 * stay null or 0.
 */
package com.skplanet.fido.uaf.tidclient.data;

import com.skplanet.fido.uaf.tidclient.combolib.authenticator.authenticator.AuthenticatorStatus;
import com.skplanet.fido.uaf.tidclient.uafmessage.transport.protocol.ServerUAFRegResponse;
import com.skplanet.fido.uaf.tidclient.util.ObjectDumper;

/**
 * This class is result object of fido processor module.
 *
 */
public class FidoProcessResult {
    public int code;
    public String cookies;
    public String errorDescription;
    public ServerUAFRegResponse serverResponse;
    public String result;
    public int requestCode;

    public FidoProcessResult(int code) {
        this.code = code;
    }

    public FidoProcessResult(int code, String result) {
        this.code = code;
        this.result = result;
    }

    public FidoProcessResult(int code, String result, int requestCode) {
        // Chains to the two-argument constructor, so code and result are set first and then
        // requestCode.
        this(code, result);
        this.requestCode = requestCode;
    }

    public FidoProcessResult(int code, String result, int requestCode, int errorCode) {
        this(code, result, requestCode);
    }

    /**
     * Copies the status code and message; result and requestCode keep their defaults of null and
     * 0.
     */
    public FidoProcessResult(AuthenticatorStatus status) {        
    	this.code=status.getCode();
    	this.errorDescription=status.getMessage();
    }
    @Override
    public String toString() {
        return ObjectDumper.dumpFields(this);
    }
}
