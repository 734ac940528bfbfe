package com.skplanet.fido.uaf.tidclient.combolib.client.protocol.asm;

import com.google.gson.annotations.SerializedName;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.Extension;
import com.skplanet.fido.uaf.tidclient.uafmessage.common.Version;

import java.util.List;

/**
 * ASM 규격의 ASMRequest.
 *
 */

public class ASMRequest {
    /**
     * The boxed fields stay null when unset, and Gson leaves null fields out of the JSON unless it
     * is configured to write nulls.
     */
    @SerializedName("requestType") private Request requestType;
    @SerializedName("asmVersion") private Version asmVersion;
    @SerializedName("authenticatorIndex") private Short authenticatorIndex;
    @SerializedName("aaid") private String aaid;
    /**
     * args is typed Object, so Gson writes it by its runtime type, such as RegisterIn or
     * AuthenticateIn. Reading it back yields generic maps, not those classes.
     */
    @SerializedName("args") private Object args;
    @SerializedName("exts") private List<Extension> exts;

    /**
     * ASM request information constructor.
     */
    public ASMRequest() {}

    /**
     * @return the requestType
     */
    public Request getRequestType() {
        return requestType;
    }

    /**
     * @return the aaid
     */
    public String getAaid() {
        return aaid;
    }

    /**
     * @return the exts
     */
    public List<Extension> getExts() {
        return exts;
    }

    /**
     * @return the asmVersion
     */
    public Version getAsmVersion() {
        return asmVersion;
    }

    /**
     * @return the authenticatorIndex
     */
    public Short getAuthenticatorIndex() {
        return authenticatorIndex;
    }

    /**
     * @return the args
     */
    public Object getArgs() {
        return args;
    }

    /**
     * @param requestType the requestType to set
     */
    public void setRequestType(Request requestType) {
        this.requestType = requestType;
    }

    /**
     * @param aaid the aaid to set
     */
    public void setAaid(String aaid) {
        this.aaid = aaid;
    }

    /**
     * @param exts the exts to set
     */
    public void setExts(List<Extension> exts) {
        this.exts = exts;
    }

    /**
     * @param asmVersion the asmVersion to set
     */
    public void setAsmVersion(Version asmVersion) {
        this.asmVersion = asmVersion;
    }

    /**
     * @param authenticatorIndex the authenticatorIndex to set
     */
    public void setAuthenticatorIndex(Short authenticatorIndex) {
        this.authenticatorIndex = authenticatorIndex;
    }

    /**
     * @param args the args to set
     */
    public void setArgs(Object args) {
        this.args = args;
    }
}
