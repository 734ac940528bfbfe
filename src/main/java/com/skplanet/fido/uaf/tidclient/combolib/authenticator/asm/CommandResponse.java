/*
 * The common base of the decoded authenticator responses. Each subclass fixes the tag in its
 * constructor. The status code is filled in afterwards through setStatusCode.
 */
package com.skplanet.fido.uaf.tidclient.combolib.authenticator.asm;

import com.skplanet.fido.uaf.tidclient.combolib.authenticator.CommonConstants;

/**
 * A decoded authenticator command response: its tag and status code.
 */
public class CommandResponse {
    private final CommonConstants.CommandTag tag;
    /**
     * Stays 0 until setStatusCode is called.
     */
    private int statusCode;

    protected CommandResponse(CommonConstants.CommandTag tag) {
        this.tag = tag;
    }

    public CommonConstants.CommandTag getTag() { return tag; }
    public int getStatusCode() { return statusCode; }
    public void setStatusCode(int statusCode) { this.statusCode = statusCode; }
}
