package com.skplanet.fido.uaf.tidclient.combolib.authenticator.authenticator;

import com.skplanet.fido.uaf.tidclient.RpClient;

/**
 * Authenticator 상태 코드 정의
 */

public enum AuthenticatorStatus {
    /**
     * 0: 성공
     */
    OK                           (0, "성공", "OK"),
    /**
     * 1: (Authenticator 에서 사용자 동작 대기 중)
     */
    WAIT_USER_ACTION             (1, "알 수 없는 오류입니다.", "WAIT_USER_ACTION"),
    /**
     * 2: 잘못된 접근입니다.
     */
    INSECURE_TRANSPORT           (2, "잘못된 접근입니다.", "INSECURE_TRANSPORT"),
    /**
     * 3: 사용자 취소
     */
    USER_CANCELLED               (3, "사용자 취소", "USER_CANCELLED"),
    /**
     * 4: 지원하지 않는 인증 요청입니다.
     */
    UNSUPPORTED_VERSION          (4, "지원하지 않는 인증 요청입니다.", "UNSUPPORTED_VERSION"),
    /**
     * 5: 인증에 실패했습니다. 잠시 후 다시 시도해주세요.
     */
    NO_SUITABLE_AUTHENTICATOR    (5, "인증에 실패했습니다. 잠시 후 다시 시도해주세요.", "NO_SUITABLE_AUTHENTICATOR"),
    /**
     * 6: 알 수 없는 오류입니다.
     */
    PROTOCOL_ERROR               (6, "알 수 없는 오류입니다.", "PROTOCOL_ERROR"),
    /**
     * 7: 잘못된 접근입니다.
     */
    UNTRUSTED_FACET_ID           (7, "잘못된 접근입니다.", "UNTRUSTED_FACET_ID"),
    /**
     * 9: 등록된 생체인증 정보가 변경되었습니다. 생체인증에 다시 가입해주세요.
     */
    KEY_DISAPPEARD_PERMANENTLY   (9, "등록된 생체인증 정보가 변경되었습니다. 생체인증에 다시 가입해주세요.", "KEY_DISAPPEARD_PERMANENTLY"),




    /**
     * 16: 생체인증을 사용할 수 없습니다. 휴대폰 생체인증 후 다시 시도해주세요.
     */
    USER_LOCKOUT                 (16, "생체인증을 사용할 수 없습니다. 휴대폰 생체인증 후 다시 시도해주세요.", "USER_LOCKOUT"),
    /**
     * 17: 인증에 실패했습니다. 잠시 후 다시 시도해주세요.
     */
    USER_NOT_ENROLLED            (17, "인증에 실패했습니다. 잠시 후 다시 시도해주세요.", "USER_NOT_ENROLLED"),
    /**
     * 18: 사용자 취소
     */
    USER_FORCE_CANCEL            (18, "사용자 취소", "USER_FORCE_CANCEL"),
    /**
     * 19: 알 수 없는 오류입니다.
     */
    ATTESTATION_NOT_SUPPORTED    (19, "알 수 없는 오류입니다.", "ATTESTATION_NOT_SUPPORTED"),
    /**
     * 20: 알 수 없는 오류입니다.
     */
    CANNOT_RENDER_TRANSACTION_CONTENT (20, "알 수 없는 오류입니다.", "CANNOT_RENDER_TRANSACTION_CONTENT"),
    /**
     * 21: 알 수 없는 오류입니다.
     */
    UAF_ASM_STATUS_ACCESS_DENIED       (21, "알 수 없는 오류입니다.", "UAF_ASM_STATUS_ACCESS_DENIED"),
    /**
     * 12: 인증에 실패했습니다. 잠시 후 다시 시도해주세요.
     */
    AUTHENTICATOR_ACCESS_DENIED       (12, "인증에 실패했습니다. 잠시 후 다시 시도해주세요.", "AUTHENTICATOR_ACCESS_DENIED"),
    /**
     * 28: PIN 입력 최대 횟수 초과
     */
    PIN_FAILURE_COUNT       (28, "PIN 입력 최대 횟수 초과", "PIN_FAILURE_COUNT"),
    /**
     * 10000: 인증 실패
     */
    AUTHORIZE_FAIL                      (10000, "인증 실패", "AUTHORIZE_FAIL"),
    /**
     * 10002: 알 수 없는 오류입니다.
     */
    RUNTIME_ERROR                      (10002, "알 수 없는 오류입니다.", "RUNTIME_ERROR"),
    /**
     * 10004: 지문 인증이 꺼져 있음
     */
    FINGER_PRINT_DISABLE                      (10004, "지문 인증이 꺼져 있음", "FINGER_PRINT_DISABLE"),
    /**
     * 10100: 광고 ID 사용이 불가능하여 FIDO 사용 불가
     */
    CAN_NOT_BE_USED_FIDO_NO_ADID                        (10100, "광고 ID 사용이 불가능하여 FIDO 사용 불가", "CAN_NOT_BE_USED_FIDO_NO_ADID"),
    /**
     * 11000: Token 이 비어 있음
     */
    ACCESS_TOKEN_EMPTY                        (11000, "Token 이 비어 있음", "ACCESS_TOKEN_EMPTY"),
    /**
     * 13000: FIDO 제공자를 찾을 수 없음
     */
    NOT_FOUND_FIDO_BY_PROVIDER                          (13000, "FIDO 제공자를 찾을 수 없음", "NOT_FOUND_FIDO_BY_PROVIDER"),
    /**
     * 13001: 인증기 찾을 수 없음
     */
    NOT_FOUND_AUTHENTICATOR                          (13001, "인증기 찾을 수 없음", "NOT_FOUND_AUTHENTICATOR"),
    /**
     * 13002: cannot found activity
     */
    ERROR_NOT_FOUND_ACTIVITY                          (13002, "Activity를 찾을 수 없습니다.", "not found activity"),
    
    /**
     * 15000: 네트워크 연결 오류
     */
    NETWORK_ERROR                          (15000, "네트워크 연결 오류", "Network fail"),
    /**
     * 15001: UNKNOWN_JAVA_SCRIPT_METHOD
     */
    UNKNOWN_JAVA_SCRIPT_METHOD                          (15001, "알 수 없는 javascript method", "UNKNOWN_JAVA_SCRIPT_METHOD"),
    /**
     * 16000: CAN_NOT_BE_USED_FIDO
     */
    CAN_NOT_BE_USED_FIDO                          (16000, "광고 ID 사용 불가", "CAN_NOT_BE_USED_FIDO"),

    /**
     * 255: 알 수 없는 오류입니다.
     */
    ERR_UNKNOWN                  (255, "알 수 없는 오류입니다.", "ERROR_UNKNOWN")
    
    ;


    /**
     * Codes are not in numeric order (12 follows 21), and both lookups scan every constant, so
     * declaration order does not matter but codes must stay unique.
     */
    private int            code;
    /**
     * Several constants share the same Korean text, so a message alone does not identify a code;
     * most English texts are simply the constant name.
     */
    private String         messageKO;
    private String         messageEN;

    AuthenticatorStatus(int anCode, String aKOMsg, String aEnMsg) {
        code = anCode;
        messageKO = aKOMsg;
        messageEN = aEnMsg;
    }

    /**
     * Returns the first constant matching the code, in the language chosen by
     * RpClient.isKoreaLanguage; an undefined code such as 8 gives ERR_UNKNOWN's message.
     */
    public static String getMessage(int anCode) {
        for(int i=0; i < AuthenticatorStatus.values().length; i++) {
            if(AuthenticatorStatus.values()[i].code == anCode) {
                return  AuthenticatorStatus.values()[i].getMessage();
            }
        }
        return ERR_UNKNOWN.getMessage();
    }
    
    /**
     * Overloads the enum's valueOf by int but returns a message string, not a constant. The scan
     * does not stop, so a duplicated code would resolve to the last match.
     */
    public static String valueOf(int anCode) {
        AuthenticatorStatus rv = AuthenticatorStatus.ERR_UNKNOWN;

        for(int i=0; i < AuthenticatorStatus.values().length; i++) {
            if(AuthenticatorStatus.values()[i].code == anCode) {
                rv = AuthenticatorStatus.values()[i];
            }
        }

        String returnMessage = "";
        if(RpClient.isKoreaLanguage()) {
        	returnMessage = rv.messageKO;
        } else {
        	returnMessage = rv.messageEN;
        }
        return returnMessage;
    }

    public int getCode() {
        return code;
    }
    
    /**
     * The language is checked on every call, so the same constant can return a different text if
     * the locale changes.
     */
    public String getMessage() {
    	String returnString = "";
    	if(RpClient.isKoreaLanguage()) {
    		returnString = this.messageKO;
        } else {
        	returnString = this.messageEN;
        }
    	return returnString;
    }
}
