package com.skplanet.fido.uaf.tidclient.combolib.client.protocol.asm;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * ASM 규격의 GetRegistrationsOut.
 *
 */

public class GetRegistrationsOut {
    /**
     * appRegs is null, not an empty list, when the JSON lacks the key, so check it before
     * iterating.
     */
    @SerializedName("appRegs") private List<AppRegistration> appRegs;

    /**
     * @return the appRegs
     */
    public List<AppRegistration> getAppRegs() {
        return appRegs;
    }

    /**
     * @param appRegs the appRegs to set
     */
    public void setAppRegs(List<AppRegistration> appRegs) {
        this.appRegs = appRegs;
    }
}
