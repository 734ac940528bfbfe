/*
 * Holds an AAID and its display name, both null until set. toString gives "adid : <aaid> (Display
 * Name :<name>)".
 */
package com.skplanet.fido.uaf.tidclient.data;

public class FidoForm {
    private String displayFido;
    private String fidoAaid;

    public String getDisplayFido() {
        return displayFido;
    }

    public String getFidoAaid() {
        return fidoAaid;
    }

    public void setDisplayFido(String displayFido) {
        this.displayFido = displayFido;
    }

    public void setFidoAaid(String fidoAaid) {
        this.fidoAaid = fidoAaid;
    }

    @Override
    public String toString() {
        StringBuilder debugString = new StringBuilder();
        debugString.append("adid").append(" : ").append(fidoAaid);
        debugString.append(" (").append("Display Name").append(" :")
                .append(displayFido).append(")");
        return debugString.toString();
    }
}
