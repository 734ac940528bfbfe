package com.skplanet.fido.uaf.tidclient.combolib.client.protocol.asm;

import com.google.gson.annotations.SerializedName;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.Extension;

import java.util.List;

/**
 * ASM 규격의 ASMResponse.
 * @param <T> 응답 데이터 타입
 */

public class ASMResponse<T> {
    /**
     * statusCode is null, not zero, when the JSON has no such key.
     */
    @SerializedName("statusCode") private Short statusCode;
    /**
     * T is erased at runtime, so Gson fills responseData with the intended class only when it
     * parses with the full generic type, for example through a TypeToken. Otherwise it holds
     * generic maps.
     */
    @SerializedName("responseData") private T responseData;
    @SerializedName("exts") private List<Extension> exts;

    /**
     * constructor for ASM response field.
     */
    public ASMResponse() { }

    /**
     * @return the statusCode
     */
    public Short getStatusCode() {
        return statusCode;
    }

    /**
     * @return the responseData
     */
    public T getResponseData() {
        return responseData;
    }

    /**
     * @return the exts
     */
    public List<Extension> getExts() {
        return exts;
    }

    /**
     * @param statusCode the statusCode to set
     */
    public void setStatusCode(Short statusCode) {
        this.statusCode = statusCode;
    }

    /**
     * @param responseData the responseData to set
     */
    public void setResponseData(T responseData) {
        this.responseData = responseData;
    }

    /**
     * @param exts the exts to set
     */
    public void setExts(List<Extension> exts) {
        this.exts = exts;
    }

}
