/*
 * Error response for an authorize step: the code and description kept by ErrorResponse, plus an
 * error result and a response message. getErrorMessage returns the same description that
 * ErrorResponse holds.
 */
package com.skplanet.fido.uaf.tidclient.data;

import com.google.gson.Gson;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.authenticator.AuthenticatorStatus;

/**
 * Response Model for Error received from Authorize
 *
 */
public class OIDCError extends ErrorResponse {
    private String errorResult;
    private String responseMessage;

    public OIDCError(int errorCode, String errorDescription) {
        super(errorCode, errorDescription);
    }

    /**
     * Unlike AuthorizeResult, copies the status message into the description as well as the code.
     */
    public OIDCError(AuthenticatorStatus status) {
        super(status.getCode(), status.getMessage());
    }

    public String getErrorMessage() {
        return getErrorDescription();
    }

    public String getErrorResult() {
        return errorResult;
    }

    public String getResponseMessage() {
        return responseMessage;
    }

    public void setErrorResult(String errorResult) {
        this.errorResult = errorResult;
    }

    /**
     * Returns this so it can be chained, e.g. new OIDCError(status).setResponseMessage(msg).
     */
    public OIDCError setResponseMessage(String responseMessage) {
        this.responseMessage = responseMessage;
        return this;
    }

    /**
     * Gson writes this object's fields, including those inherited from ErrorResponse.
     */
    public String toJson() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    /**
     * Appends errorResult and the description to ErrorResponse's text; responseMessage is not
     * included.
     */
    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder(super.toString());
        buffer.append("\n");
        buffer.append("error Result : ").append(errorResult).append("\n");
        buffer.append("error Message :  ").append(getErrorMessage()).append("\n");
        return buffer.toString();
    }


}
