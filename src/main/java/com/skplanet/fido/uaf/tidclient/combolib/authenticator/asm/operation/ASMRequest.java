package com.skplanet.fido.uaf.tidclient.combolib.authenticator.asm.operation;

import com.google.gson.annotations.SerializedName;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.metadata.MetadataPlaceholder;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.metadata.Version;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.asm.Request;

/**
 * UAF 운영에 대한 요청 정보를 추상화한 객체 클래스
 *
 * @param <T> 요청 파라미터 타입
 */
public class ASMRequest<T> {

    /**
     * UAF 요청 타입
     *
     * @see Request
     */
    @SerializedName("requestType")
    private Request requestType;
    /**
     * ASM API Major/Minor Version
     */
    @SerializedName("asmVersion")
    private Version asmVersion;
    /**
     * Authenticator 식별 정보
     */
    @SerializedName("aaid")
    private String aaid;
    /**
     * Authenticator 인덱스
     */
    @SerializedName("authenticatorIndex")
    private Integer authenticatorIndex;
    /**
     * 메타 정보
     *
     * @see MetadataPlaceholder
     */
    @SerializedName("exts")
    private MetadataPlaceholder[] exts;
    /**
     * UAF 운영 인증(Auth)/등록(REG)/삭제(DEREG)의 파라미터 정보
     */
    @SerializedName("args")
    private T args;

    public Request getRequestType() {
        return requestType;
    }

    public Version getAsmVersion() {
        return asmVersion;
    }

    /**
     * Integer, not int, so it stays null when the JSON has no authenticatorIndex.
     */
    public Integer getAuthenticatorIndex() {
        return authenticatorIndex;
    }

    public MetadataPlaceholder[] getExts() {
        return exts;
    }

    /**
     * The type of args depends on the request type, and it is null when the JSON omits it.
     */
    public T getArgs() {
        return args;
    }

    public String getAaid() {
        return aaid;
    }

    public void setAaid(String aaid) {
        this.aaid = aaid;
    }

    /**
     * 요청 파라미터의 유효성 체크
     *
     * @return 요청 타입이 있는지의 여부
     */
    public boolean isValid() {
        // Only the request type is checked; version, AAID, index, exts and args may still be null.
        if (requestType == null) {
            return false;
        }
        return true;
    }
}
