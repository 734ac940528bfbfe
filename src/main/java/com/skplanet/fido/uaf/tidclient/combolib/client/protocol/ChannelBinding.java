/*
 * Gson model of TLS channel data placed in FinalChallengeParams. Every field is a plain string,
 * and a field stays null when its key is absent.
 */
package com.skplanet.fido.uaf.tidclient.combolib.client.protocol;

import com.google.gson.annotations.SerializedName;

/**
 * TLS channel binding data. (변수명은 FIDO 규격을 따름.)
 */
public class ChannelBinding {
    /**
     * Each string is serialized under the JSON key given in its annotation.
     */
    @SerializedName("serverEndPoint") private String serverEndPoint;
    @SerializedName("tlsServerCertificate") private String tlsServerCertificate;
    @SerializedName("tlsUnique") private String tlsUnique;
    /**
     * The JSON key uses an underscore, and the field and accessor names keep it.
     */
    @SerializedName("cid_pubkey") private String cid_pubkey;

    public String getServerEndPoint() { return serverEndPoint; }
    public String getTlsServerCertificate() { return tlsServerCertificate; }
    public String getTlsUnique() { return tlsUnique; }
    public String getCid_pubkey() { return cid_pubkey; }

    public void setServerEndPoint(String serverEndPoint) { this.serverEndPoint = serverEndPoint; }
    public void setTlsServerCertificate(String tlsServerCertificate) { this.tlsServerCertificate = tlsServerCertificate; }
    public void setTlsUnique(String tlsUnique) { this.tlsUnique = tlsUnique; }
    public void setCid_pubkey(String cid_pubkey) { this.cid_pubkey = cid_pubkey; }
}
