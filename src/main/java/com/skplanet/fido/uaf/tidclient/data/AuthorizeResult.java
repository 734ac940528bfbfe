/*
 * Holds the outcome of an authorize step: the error code and description kept by ErrorResponse
 * plus an access token, callback code and client id. The constructors that take an
 * AuthenticatorStatus copy only its code, and the description is either passed in or left null.
 * The three token fields stay null until their setters run.
 */
package com.skplanet.fido.uaf.tidclient.data;

import com.skplanet.fido.uaf.tidclient.combolib.authenticator.authenticator.AuthenticatorStatus;

/**
 * response received from Authorize
 */
public class AuthorizeResult extends ErrorResponse {

    private String accessToken;
    private String callBackCode;
    private String clientId;

    public AuthorizeResult(int errorCode, String errorDescription) {
        super(errorCode, errorDescription);
    }

    /**
     * The description is null here, whereas OIDCError's status constructor copies the status
     * message.
     */
    public AuthorizeResult(AuthenticatorStatus status) {
        super(status.getCode(), null);
    }

    public AuthorizeResult(AuthenticatorStatus status, String errorDescription) {
        super(status.getCode(), errorDescription);
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getCallBackCode() {
        return callBackCode;
    }

    public String getClientId() {
        return clientId;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public void setCallBackCode(String callBackCode) {
        this.callBackCode = callBackCode;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    /**
     * Adds the three fields after ErrorResponse's text; any field not yet set prints as "null".
     */
    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder(super.toString());
        buffer.append("\n");
        buffer.append("CallBack Code : ").append(getCallBackCode()).append("\n");
        buffer.append("access Token : ").append(getAccessToken()).append("\n");
        buffer.append("client Id ").append(getClientId());
        return buffer.toString();
    }
}
