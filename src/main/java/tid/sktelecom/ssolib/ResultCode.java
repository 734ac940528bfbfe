/*
 * Defines the table of SDK result codes. Each constant pairs a numeric code string with a
 * user-facing Korean message and a sub-code, and error codes also carry an SSOErrorResult that
 * gathers diagnostic details. Callers pick a constant, attach a throwable, request URI, login id
 * and request data through report or reportDetails, and read the collected data back with
 * getReport. Enum constants are single shared instances, so each constant's report object is
 * shared by every place that uses that constant. Details set in one call remain until a later call
 * overwrites them.
 */
package tid.sktelecom.ssolib;

import android.text.TextUtils;

/**
 * <p>
 * enum class to be used as code table for result codes
 * </p>
 * 
 * 
 */
public enum ResultCode {

    // common
    COMMON_SUCCESS("0", "성공", "01"),
    /**
     * Several constants reuse the same code and message and differ only in subCode, such as the
     * two 1001 entries with 02 and 01, so the code alone does not identify a constant.
     */
    COMMON_ERROR_NOT_INITAILIZE("1001", "일시적으로 접속이 지연되고 있습니다. 잠시 후 다시 접속하여 주시기 바랍니다. 사용에 불편을 드려 대단히 죄송합니다. (1001)", "02"),
    COMMON_ERROR_NOT_INITAILIZE_SYNC("1001", "일시적으로 접속이 지연되고 있습니다. 잠시 후 다시 접속하여 주시기 바랍니다. 사용에 불편을 드려 대단히 죄송합니다. (1001)", "01"),
    COMMON_ERROR_INVAILD_PARAM("1002", "일시적으로 접속이 지연되고 있습니다. 잠시 후 다시 접속하여 주시기 바랍니다. 사용에 불편을 드려 대단히 죄송합니다. (1002)", "01"),
    COMMON_ERROR_NETWORK_ERROR("1003", "일시적으로 접속이 지연되고 있습니다. 잠시 후 다시 접속하여 주시기 바랍니다. 사용에 불편을 드려 대단히 죄송합니다. (1003)", "03"),
    COMMON_ERROR_NETWORK_ERROR_SYNC("1003", "일시적으로 접속이 지연되고 있습니다. 잠시 후 다시 접속하여 주시기 바랍니다. 사용에 불편을 드려 대단히 죄송합니다. (1003)", "02"),
    COMMON_ERROR_NETWORK_ERROR_WEBVIEW("1003", "일시적으로 접속이 지연되고 있습니다. 잠시 후 다시 접속하여 주시기 바랍니다. 사용에 불편을 드려 대단히 죄송합니다. (1003)", "04"),
    COMMON_ERROR_SSL_VERIFY_ERROR("1004", "일시적으로 접속이 지연되고 있습니다. 잠시 후 다시 접속하여 주시기 바랍니다. 사용에 불편을 드려 대단히 죄송합니다. (1004)", "01"),
    COMMON_ERROR_PREVIOUS_REQEUST_NOT_COMPLETED("1005", "이전 요청을 수행 중입니다. 잠시 후 다시 시도해 주십시오. (1005)", "02"),
    COMMON_ERROR_CHANNEL_ID_LOGIN("1006", "Channel 로그인", "00"),
    COMMON_ERROR_NEW_ID_LOGIN("1007", "다른 T아이디로 로그인", "00"),
    COMMON_ERROR_UNKNOWN("1008", "일시적으로 접속이 지연되고 있습니다. 잠시 후 다시 접속하여 주시기 바랍니다. 사용에 불편을 드려 대단히 죄송합니다. (1008)", "01"),
    COMMON_ERROR_READ_PHONE_STATE("1009", "전화 권한을 추가한 후, 다시 시도해 주시기 바랍니다. (1009)", "01"),
    COMMON_ERROR_THIRDPARTY_AUTH("1010", "일시적으로 접속이 지연되고 있습니다. 잠시 후 다시 접속하여 주시기 바랍니다. 사용에 불편을 드려 대단히 죄송합니다. (1010)", "01"),
    COMMON_ERROR_REQUEST_TIMEOUT("1011", "일시적으로 접속이 지연되고 있습니다. 잠시 후 다시 접속하여 주시기 바랍니다. 사용에 불편을 드려 대단히 죄송합니다. (1011)", "01"),
    COMMON_ERROR_NO_DELEGATE_APP("1012", "일시적으로 접속이 지연되고 있습니다. 잠시 후 다시 접속하여 주시기 바랍니다. 사용에 불편을 드려 대단히 죄송합니다. (1012)", "01"),

    COMMON_ERROR_ENCRYPT_FAIL("1101", "일시적으로 접속이 지연되고 있습니다. 잠시 후 다시 접속하여 주시기 바랍니다. 사용에 불편을 드려 대단히 죄송합니다. (1101)", "01"),
    COMMON_ERROR_DECRYPT_FAIL("1102", "일시적으로 접속이 지연되고 있습니다. 잠시 후 다시 접속하여 주시기 바랍니다. 사용에 불편을 드려 대단히 죄송합니다. (1102)", "01"),
    COMMON_ERROR_RSA_KEY_FAIL("1103", "일시적으로 접속이 지연되고 있습니다. 잠시 후 다시 접속하여 주시기 바랍니다. 사용에 불편을 드려 대단히 죄송합니다. (1103)", "03"),

    COMMON_ERROR_NO_TOKENS("1201", "SSO Token이 존재하지 않음", "00"),
    COMMON_ERROR_INVALID_TOKENS("1202", "SSO Token이 유효하지 않음", "00"),
    COMMON_ERROR_LIMIT_TOKENS("1203", "SSO Token 개수 제한", "00"),
    COMMON_ERROR_NO_TMAP_ID_TOKEN("1204", "해당 ID의 Token이 존재하지 않음", "00"),

    COMMON_ERROR_JSON_PARSE("1301", "일시적으로 접속이 지연되고 있습니다. 잠시 후 다시 접속하여 주시기 바랍니다. 사용에 불편을 드려 대단히 죄송합니다. (1301)",
            "01"),
    COMMON_ERROR_RESULT_TYPE_ERROR("1302", "일시적으로 접속이 지연되고 있습니다. 잠시 후 다시 접속하여 주시기 바랍니다. 사용에 불편을 드려 대단히 죄송합니다. (1302)",
            "02"),
    COMMON_ERROR_RESULT_NON_STANDARD("1303", "일시적으로 접속이 지연되고 있습니다. 잠시 후 다시 접속하여 주시기 바랍니다. 사용에 불편을 드려 대단히 죄송합니다. (1303)",
            "01"),
    COMMON_ERROR_RESULT_NON_STANDARD_WEBVIEW("1303", "일시적으로 접속이 지연되고 있습니다. 잠시 후 다시 접속하여 주시기 바랍니다. 사용에 불편을 드려 대단히 죄송합니다. (1303)",
            "02"),
    COMMON_ERROR_SERVER_RESULT_ERROR("1400", "Server result is error", "00"),
    COMMON_ERROR_USER_CANCEL("1500", "사용자 취소", "00"),

    COMMON_ERROR_BLOCK_READ("1600", "COMMON_ERROR_BLOCK_READ", "00"),
    COMMON_ERROR_BLOCK_PUT("1601", "COMMON_ERROR_BLOCK_PUT", "00"),

    /**
     * Code 5000 is not below 2000, so the constructor gives this constant no report and every
     * report call on it does nothing.
     */
    COMMON_ERROR_RESULT_FIDO("5000", "일시적으로 접속이 지연되고 있습니다. 잠시 후 다시 접속하여 주시기 바랍니다. 사용에 불편을 드려 대단히 죄송합니다. (5000)",
            "00");

    private String code;
    private String message;
    private String subCode;
    /**
     * Stays null for success, for the excluded codes 1005 to 1007, 1201 to 1204 and 1500, and for
     * any code from 2000 up; every report method checks it before use.
     */
    private SSOErrorResult report;

    /**
     * The exclusion checks short-circuit before Integer.parseInt, which needs the code to be a
     * decimal number. For example, 1600 passes every check and 1600 < 2000, so it gets a report
     * built from 1600 and 00.
     */
    ResultCode(String code, String message, String subCode) {
        this.code = code;
        this.message = message;
        this.subCode = subCode;
        // no error report for success, non-error outcomes and codes from 2000 up
        if (!code.equals("0") &&
                !this.code.equals("1005") &&
                !this.code.equals("1006") &&
                !this.code.equals("1007") &&
                !this.code.equals("1201") &&
                !this.code.equals("1202") &&
                !this.code.equals("1203") &&
                !this.code.equals("1204") &&
                !this.code.equals("1500") &&
                Integer.parseInt(this.code) < 2000) {

            // error report
            report = new SSOErrorResult(this.code, this.subCode);
        }
    }

    public String getCode() {
        return code;
    }

    protected void reportUri(String requestURI) {
        if (report != null && requestURI != null) {
            report.setRequestUri(requestURI);
        }
    }

    protected void reportThrowable(Throwable throwable) {
        if (report != null && throwable != null) {
            report.setError(throwable);
        }
    }

    /**
     * Sets the throwable and URI on this constant's report; a null argument leaves the earlier
     * value in place.
     */
    public void report(Throwable throwable, String requestURI) {
        reportThrowable(throwable);
        reportUri(requestURI);
    }

    public void reportDetails(Throwable throwable, String requestURI, String loginId, String requestData) {
        reportThrowable(throwable);
        reportUri(requestURI);
        // TextUtils.isEmpty treats null and the empty string alike, so neither overwrites a login
        // id or request data set earlier.
        if (report != null && !TextUtils.isEmpty(loginId)) {
            this.report.setLoginId(loginId);
        }
        if (report != null && !TextUtils.isEmpty(requestData)) {
            this.report.setRequestData(requestData);
        }
    }

    public String getSubCode() {
        return this.subCode;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Returns null for constants that have no report, so callers must check before use.
     */
    protected SSOErrorResult getReport() {
        return report;
    }
}
