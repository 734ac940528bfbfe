/*
 * Gson model of the header common to UAF messages. It carries the protocol version, operation,
 * appID, server data and extensions.
 */
package com.skplanet.fido.uaf.tidclient.combolib.client.protocol;

import com.google.gson.annotations.SerializedName;
import com.skplanet.fido.uaf.tidclient.uafmessage.common.Version;

import java.util.List;

/**
 * Header of every UAF protocol message. (변수명은 FIDO 규격을 따름.)
 */
public class OperationHeader {
    /**
     * Protocol version. RegisterRequest passes a Version to the ASM.
     */
    @SerializedName("upv") private Version upv;
    /**
     * Gson writes the enum constant by name, so the JSON holds the same text as the constant.
     */
    @SerializedName("op") private Operation op;
    @SerializedName("appID") private String appID;
    /**
     * RegisterResponse reuses the request's header object, so serverData returns to the server
     * unchanged.
     */
    @SerializedName("serverData") private String serverData;
    @SerializedName("exts") private List<Extension> exts;

    public Version getUpv() { return upv; }
    public Operation getOp() { return op; }
    public String getAppID() { return appID; }
    public String getServerData() { return serverData; }
    public List<Extension> getExts() { return exts; }

    public void setUpv(Version upv) { this.upv = upv; }
    public void setOp(Operation op) { this.op = op; }
    public void setAppID(String appID) { this.appID = appID; }
    public void setServerData(String serverData) { this.serverData = serverData; }
    public void setExts(List<Extension> exts) { this.exts = exts; }
}
