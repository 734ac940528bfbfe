package com.skplanet.fido.uaf.tidclient.combolib.client.protocol.asm;

import com.google.gson.annotations.SerializedName;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.Transaction;

import java.util.List;

/**
 * ASM 규격의 AuthenticateIn.
 *
 */

public class AuthenticateIn {
    @SerializedName("appID") private String appID;
    @SerializedName("keyIDs") private List<String> keyIDs;
    /**
     * This is a list under the singular key "transaction", and each entry carries its own content
     * type and PNG header.
     */
    @SerializedName("transaction") private List<Transaction> transaction;
    /**
     * finalChallenge is stored as given, with no encoding here. keyIDs and transaction are null,
     * not empty, when absent.
     */
    @SerializedName("finalChallenge") private String finalChallenge;

    /**
     * @return the appID
     */
    public String getAppID() {
        return appID;
    }

    /**
     * @return the finalChallenge
     */
    public String getFinalChallenge() {
        return finalChallenge;
    }

    /**
     * @return the keyIDs
     */
    public List<String> getKeyIDs() {
        return keyIDs;
    }

    /**
     * @return the transaction
     */
    public List<Transaction> getTransaction() {
        return transaction;
    }

    /**
     * @param appID the appID to set
     */
    public void setAppID(String appID) {
        this.appID = appID;
    }

    /**
     * @param finalChallenge the finalChallenge to set
     */
    public void setFinalChallenge(String finalChallenge) {
        this.finalChallenge = finalChallenge;
    }

    /**
     * @param keyIDs the keyIDs to set
     */
    public void setKeyIDs(List<String> keyIDs) {
        this.keyIDs = keyIDs;
    }

    /**
     * @param transaction the transaction to set
     */
    public void setTransaction(List<Transaction> transaction) {
        this.transaction = transaction;
    }

    /**
     * The ASM needs the final challenge; keyIDs and transaction are optional.
     */
    public boolean isValid() {
        return finalChallenge != null && !finalChallenge.isEmpty();
    }
}
