package com.skplanet.fido.uaf.tidclient.combolib.authenticator.asm.operation;

import com.google.gson.annotations.SerializedName;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.metadata.MetadataPlaceholder;

/**
 * UAF 운영에 대한 응답 정보를 추상화한 객체 클래스
 *
 * @param <T> 응답 데이터 타입
 */
public class ASMResponse<T> {

    /**
     * 응답결과코드
     */
    @SerializedName("statusCode")
    private int statusCode;
    /**
     * 메타 정보
     *
     * @see MetadataPlaceholder
     */
    @SerializedName("exts")
    private MetadataPlaceholder[] exts;
    /**
     * UAF 운영 인증(Auth)/등록(REG)/삭제(DEREG)의 응답 결과 정보
     */
    @SerializedName("responseData")
    private T responseData;

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public void setExts(MetadataPlaceholder[] exts) {
        this.exts = exts;
    }

    public void setResponseData(T responseData) {
        this.responseData = responseData;
    }
}
