package com.skplanet.fido.uaf.tidclient.util;

import android.text.TextUtils;

import com.skplanet.fido.uaf.tidclient.RpClient;
import com.skplanet.fido.uaf.tidclient.data.AuthenticatorResult;
import com.skplanet.fido.uaf.tidclient.network.ServerConnection;
import com.skplanet.fido.uaf.tidclient.uafmessage.transport.common.DeviceInfo;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Request를 위한 데이터 조합 클래스 이다.
 */
public class AuthRequestBuilder {

    /**
     * Query parameters, one value per key. header holds the HTTP headers sent with the request.
     */
    private HashMap<String, String> hashMap;
    private AuthenticatorResult.AuthenticatorInfo authenticatorData;
    private AuthenticatorResult.AMRInfo amrInfo;
    private HashMap<String, String> header;

    /**
     * AuthenticatorInfo 를 저장하고 기본 요청 값을 설정한다.
     *
     * @param authenticatorData AuthenticatorInfo 클래스
     * @param state             난수값
     * @param nonce             난수값
     */
    public AuthRequestBuilder(AuthenticatorResult.AuthenticatorInfo authenticatorData, String state, String nonce) {
        // The defaults are set first and then replaced. A null argument leaves authenticatorData
        // null, and getAppId() then returns "".
        this(state, nonce);
        this.authenticatorData = authenticatorData;
    }

    /**
     * AuthenticatorInfo 클래스에 저장된 applicationType 값에 따라 BIO, SCHEME 포맷을 결정한다.
     *
     * @param authData AuthenticatorInfo 클래스
     * @param AMRINFO {@link com.skplanet.fido.uaf.tidclient.data.AuthenticatorResult.AMRInfo}
     * @param state   난수값
     * @param nonce   난수값
     */
    public AuthRequestBuilder(AuthenticatorResult.AuthenticatorInfo authData,
                              AuthenticatorResult.AMRInfo AMRINFO, String state, String nonce) {
        this(authData, state, nonce);
        this.amrInfo = AMRINFO;
        // A non-null AuthenticatorInfo must have a non-null applicationType, because toUpperCase()
        // is called on it. The match ignores case. Types other than BIO and SCHEME keep the
        // defaults.
        if (authenticatorData != null) {
            String applicationType = authenticatorData.getApplicationType().toUpperCase();
            if (TextUtils.equals("BIO", applicationType)) {
                setDisplay(Request.DISPLAY.APP);
            } else if (TextUtils.equals("SCHEME", applicationType)) {
                // The SCHEME flow puts the authenticator URI in login_hint and requests a scheme
                // response, app display and POS acr.
                setLoginHint(authenticatorData.getUri());
                setResponseMode(Request.RESPONSE_MODE.SCHEME);
                setDisplay(Request.DISPLAY.APP);
                setAcrValues(Request.ACR.POS);
            }
        }

    }

    /**
     * @param state 난수 값
     * @param nonce 난수값
     */
    public AuthRequestBuilder(String state, String nonce) {

        // Defaults are set here so the getters never return null unless a setter later passes
        // null.
        authenticatorData = new AuthenticatorResult.AuthenticatorInfo();
        header = ServerConnection.getJsonAcceptHeaders();
        amrInfo = new AuthenticatorResult.AMRInfo();
        hashMap = new HashMap<String, String>();
        hashMap.clear();
        hashMap.put("state", state);
        hashMap.put("nonce", nonce);
        hashMap.put("scope", "openid");
        // max_age is in seconds, so 3600 means one hour. setFidoAuthScopeAndMaxAge() lowers it to
        // 0.
        hashMap.put("max_age", "3600");
        // client_id is read from RpClient once, at construction time.
        setClientID(RpClient.getRpClientId());
        setResponseType(Request.RESPONSE_TYPE.CODE);

        // 디바이스 정보를 설정한다.
        setDeviceInfo(DeviceInfo.getDeviceInfo());

    }

    /**
     * One value per key, so the last setter called for a key wins.
     */
    private void setData(String key, String value) {
        if (hashMap.containsKey(key)) {
            hashMap.remove(key);
        }
        hashMap.put(key, value);
    }

    public String getAcrValues() {
        return hashMap.get("acr_values");
    }

    /**
     * @return AuthenticatorInfo
     */
    public AuthenticatorResult.AuthenticatorInfo getAuthenticatorData() {
        return authenticatorData;
    }

    /**
     * Precedence is Proxy-Authorization, then Authorization, then Cookie. Returns "" when none is
     * set.
     */
    public String getCookies() {
        return header.containsKey("Proxy-Authorization") ? header.get("Proxy-Authorization")
                : header.containsKey("Authorization") ? header.get("Authorization")
                : header.containsKey("Cookie") ? header.get("Cookie")
                : "";
    }

    public HashMap<String, String> getHeader() {
        return header;
    }

    /**
     * Parameter order follows HashMap iteration and is unspecified. Values are URL-encoded; keys
     * are not. The final "&" is cut, e.g. "state=a&nonce=b". The constructor always adds entries,
     * so the builder is never empty here.
     */
    public String getParams() {
        StringBuilder builder = new StringBuilder();
        for (String key : hashMap.keySet()) {
            builder.append(key);
            builder.append("=");
            builder.append(ObjectDumper.urlEncode(hashMap.get(key)));
            builder.append("&");
        }

        return builder.toString().substring(0, builder.toString().length() - 1);

    }

    /**
     * True when there is no AMR info, no server list, or the server lists more entries than are
     * held locally, e.g. 3 server entries against 2 local ones.
     */
    public boolean isNeedSyncAMR() {
        return getAmrInfo() == null || getAmrInfo().getServerAMRS() == null
                || getAmrInfo().getServerAMRS().size() > getAmrInfo().getAmrs().size();
    }

    /**
     * response 받은 accessToken을 셋팅하는 함수
     *
     * @param accessToken access_token
     * @return
     */
    public AuthRequestBuilder setAccessToken(String accessToken) {
        // A null or empty token is ignored. Otherwise display is also switched to SESSION.
        if (!TextUtils.isEmpty(accessToken)) {
            setDisplay(Request.DISPLAY.SESSION);
            header.put("Authorization", "Bearer " + accessToken);
        }
        return this;
    }

    /**
     * 요청하는 인증 데이터 스펙 acr_values 값을 셋팅하는 functions
     *
     * @param acr_value {@link Request.ACR}
     * @return {@link AuthRequestBuilder}
     */
    public AuthRequestBuilder setAcrValues(Request.ACR acr_value) {
        setData("acr_values", acr_value.getValue());
        return this;
    }

    /**
     * 요청하는 인증 데이터 스펙 acr_values 값을 셋팅하는 functions
     *
     * @param acr_value acr_values 문자열
     * @return {@link AuthRequestBuilder}
     */
    public AuthRequestBuilder setAcrValues(String acr_value) {
        setData("acr_values", acr_value);
        return this;
    }

    /**
     * 인증 스펙 값 리스트를 공백으로 이어 acr_values 로 설정한다.
     *
     * @param requestAcrList Array List {@link Request.ACR}
     * @return {@link AuthRequestBuilder}
     */
    public AuthRequestBuilder setAcrValues(ArrayList<Request.ACR> requestAcrList) {
        // Values are joined with single spaces, e.g. [A, B] becomes "a b". An empty list stores
        // "".
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < requestAcrList.size(); i++) {
            stringBuilder.append(requestAcrList.get(i).getValue());
            stringBuilder.append(" ");
        }

        if (stringBuilder.length() > 0) {
            stringBuilder.delete(stringBuilder.length() - 1, stringBuilder.length());
        }
        setData("acr_values", stringBuilder.toString());
        return this;
    }

    /**
     * AuthenticatorInfo 의 appId, 없으면 빈 문자열
     *
     * @return
     */
    public String getAppId() {
        if (authenticatorData == null)
            return "";
        return authenticatorData.getAppId();
    }

    /**
     * cmd_type 값을 설정한다.
     *
     * @param x5t_s
     * @return
     */
    public AuthRequestBuilder setCMDType(String x5t_s) {
        setData("cmd_type", x5t_s);
        return this;
    }

    /**
     * RP 클라이언트 등록을 통해서 부여받은 client ID
     *
     * @param client_id
     */
    public void setClientID(String client_id) {
        setData("client_id", client_id);
    }

    /**
     * Cookie 헤더 값을 설정한다.
     *
     * @param cookies
     * @return
     */
    public AuthRequestBuilder setCookie(String cookies) {
        // A null or empty value is ignored. Otherwise display is also switched to SESSION.
        if (!TextUtils.isEmpty(cookies)) {
            setDisplay(Request.DISPLAY.SESSION);
            header.put("Cookie", cookies);
        }
        return this;
    }

    /**
     * device_info 파라미터에 OIDC 용 디바이스 정보를 설정한다.
     *
     * @param deviceInfo {@link com.skplanet.fido.uaf.tidclient.uafmessage.transport.common.DeviceInfo }
     * @return
     */
    public AuthRequestBuilder setDeviceInfo(DeviceInfo deviceInfo) {
        // deviceInfo must not be null. If toOIDCJson() fails, the parameter is stored as null.
        setData("device_info", deviceInfo.toOIDCJson());
        return this;
    }

    /**
     * display 값을 설정한다.
     *
     * @param display APP, SESSION,{@link Request.DISPLAY }
     * @return
     */
    public AuthRequestBuilder setDisplay(Request.DISPLAY display) {
        setData("display", display.getValue());
        return this;
    }

    /**
     * error_uri 값을 설정한다.
     *
     * @param error_uri
     * @return
     */
    public AuthRequestBuilder setErrorUri(String error_uri) {
        setData("error_uri", error_uri);
        return this;
    }

    /**
     * FIDO 인증용 scope 와 max_age(0)를 설정한다. 기본 scope 는 openid
     *
     * @return
     */
    public AuthRequestBuilder setFidoAuthScopeAndMaxAge() {
        // Overwrites both values. max_age 0 asks the server to require fresh authentication.
        setData("scope", "openid verification profile");
        setData("max_age", "0");
        return this;
    }

    /**
     * FIDO 인증용 scope 를 설정한다. 기본 scope 는 openid
     *
     * @return
     */
    public AuthRequestBuilder setFidoSocpe() {
        setData("scope", "openid verification");
        return this;
    }

    /**
     * identity_hint 값을 설정한다.
     *
     * @param identity_hint
     * @return
     */
    public AuthRequestBuilder setIdentityHint(String identity_hint) {
        setData("identity_hint", identity_hint);
        return this;
    }

    /**
     * 발행 주체(iss) 값을 설정한다.
     *
     * @param iss
     * @return
     */
    public AuthRequestBuilder setIss(String iss) {
        setData("iss", iss);
        return this;
    }

    /**
     * 노출시킬 주소를 가진 URL
     *
     * @param landing_uri
     * @return
     */
    public AuthRequestBuilder setLandingUri(String landing_uri) {
        setData("landing_uri", landing_uri);
        return this;
    }

    /**
     * login_hint 값을 설정한다.
     *
     * @param login_hint
     * @return
     */
    public AuthRequestBuilder setLoginHint(String login_hint) {
        setData("login_hint", login_hint);
        return this;
    }

    /**
     * 인증 유효 시간
     *
     * @param max_age
     * @return
     */
    public AuthRequestBuilder setMaxAge(int max_age) {
        // Stored as a decimal string, e.g. 600 becomes "600".
        setData("max_age", "" + max_age);
        return this;
    }

    /**
     * nonce 값을 설정한다.
     *
     * @param nonce
     * @return
     */
    public AuthRequestBuilder setNonce(String nonce) {
        setData("nonce", nonce);
        return this;
    }

    /**
     * prompt 값을 설정한다.
     *
     * @param prompt {@link Request.PROMPT}
     * @return
     */
    public AuthRequestBuilder setPrompt(Request.PROMPT prompt) {
        setData("prompt", prompt.getValue());
        return this;
    }

    /**
     * 리다일렉트 될 주소
     *
     * @param redirect_uri
     * @return
     */
    public AuthRequestBuilder setRedirectUri(String redirect_uri) {
        setData("redirect_uri", redirect_uri);
        return this;
    }

    /**
     * response_mode 값을 설정한다.
     *
     * @param response_mode {@link Request.RESPONSE_MODE}
     * @return
     */
    public AuthRequestBuilder setResponseMode(Request.RESPONSE_MODE response_mode) {
        setData("response_mode", response_mode.getValue());
        return this;
    }

    /**
     * 응답 타입(response_type)을 설정한다.
     *
     * @param response_type {@link Request.RESPONSE_TYPE} .
     * @return
     */
    public AuthRequestBuilder setResponseType(Request.RESPONSE_TYPE response_type) {
        setData("response_type", response_type.getValue());
        return this;
    }

    /**
     * scope 값을 설정한다.
     *
     * @param scope
     * @return
     */
    public AuthRequestBuilder setScope(String scope) {
        setData("scope", scope);
        return this;
    }

    /**
     * state 값을 설정한다.
     *
     * @param state
     * @return
     */
    public AuthRequestBuilder setState(String state) {
        setData("state", state);
        return this;
    }

    /**
     * target_link_uri 값을 설정한다.
     *
     * @param target_link_uri
     * @return
     */
    public AuthRequestBuilder setTargetLinkUri(String target_link_uri) {
        setData("target_link_uri", target_link_uri);
        return this;
    }

    /**
     * Proxy-Authorization 헤더에 Bearer 토큰을 설정한다.
     *
     * @param tokenType 토큰 값
     * @return
     */
    public AuthRequestBuilder setTidToken(String tokenType) {
        // The argument is the token value itself. A null or empty value is ignored.
        if (!TextUtils.isEmpty(tokenType)) {
            setDisplay(Request.DISPLAY.SESSION);
            header.put("Proxy-Authorization", "Bearer " + tokenType);
        }
        return this;
    }

    @Override
    public String toString() {
        // Values are not URL-encoded here, unlike getParams().
        StringBuilder stringBuilder = new StringBuilder();

        if (hashMap != null) {
            for (String s : hashMap.keySet()) {
                stringBuilder.append(s);
                stringBuilder.append("=");
                stringBuilder.append(hashMap.get(s));
                stringBuilder.append("&");
            }
        }
        stringBuilder.delete(stringBuilder.length() - 1, stringBuilder.length());

        return stringBuilder.toString();
    }

    public AuthenticatorResult.AMRInfo getAmrInfo() {
        return amrInfo;
    }

    public void setAmrInfo(AuthenticatorResult.AMRInfo amrInfo) {
        this.amrInfo = amrInfo;
    }

    public String getTargetUserName() {
        if (amrInfo == null) {
            return "";
        }
        // Returns the AMR subject, or "" when amrInfo is null.
        return amrInfo.getSub();
    }

    public boolean isTokenExist() {
        // True if any of the three credential headers has been set.
        return header.containsKey("Proxy-Authorization") || header.containsKey("Authorization") || header.containsKey("Cookie");
    }

    public String getProviderPackageName() {
        if (authenticatorData == null) {
            return "";
        }
        // Returns the same value as getAppId().
        return authenticatorData.getAppId();
    }


}
