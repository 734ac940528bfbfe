/*
 * Checked exception carrying an ASM status code, which ASMPresenter returns to the client.
 */
package com.skplanet.fido.uaf.tidclient.combolib.authenticator.asm;

public class AsmException extends Exception {

    private int statusCode;

    public AsmException(int statusCode, String str) {
        super(str);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
