/*
 * Sorts string service-type codes into overlapping groups and checks that an SSORequest carries
 * the fields its code needs. Codes are compared as exact, case-sensitive strings, and validation
 * stops with false at the first missing field after logging its name. It also reads and clears the
 * stored unified device id and access tokens through the SSOInterface database handler to tell
 * whether stored auth data exists. Every classifier calls serviceType.equals, so callers must pass
 * a non-null code.
 */
package tid.sktelecom.ssolib.common;

import android.content.Context;
import android.text.TextUtils;

import tid.sktelecom.ssolib.SSOInterface;
import tid.sktelecom.ssolib.model.AccessTokenSet;
import tid.sktelecom.ssolib.model.SSORequest;

public class ServiceTypes {

    /**
     * Reads the unified device id and the access token set from the database handler and reports
     * whether either form of stored auth data is present.
     */
    public static boolean isMigrated(Context context){

        String guid = SSOInterface.getDBHandler(context).getUnifiedDeviceId();
        AccessTokenSet accessTokenSet = SSOInterface.getDBHandler(context).getAccessTokenSet();
        String loginId = null;
        String accessToken = null;

        // A null token set leaves login id and access token null, so only the device id can then
        // make the result true.
        if(accessTokenSet != null) {
            loginId = accessTokenSet.getLoginId();
            accessToken = accessTokenSet.getAccessToken();
        }

        boolean isMigrated = false;
        // Example: an empty device id with a login id but a null access token gives false; any
        // non-empty device id gives true regardless of tokens.
        if(isNotEmpty(guid) || ( isNotEmpty(loginId) && isNotEmpty(accessToken) ) ){
            isMigrated = true;
        }

        SsoLog.debug(SsoLog.getTag(), "isMigratedUnified:" + isMigrated);

        return isMigrated;
    }

    /**
     * TextUtils.isEmpty treats both null and a zero-length string as empty, so this is false for
     * either.
     */
    public static boolean isNotEmpty(String str){
        return !TextUtils.isEmpty(str);
    }

    /**
     * Checks the request in fixed stages: non-null request and client type, then the OIDC map
     * entries for codes that use them, then at most one code-specific field group, because the
     * groups below list disjoint codes. A code in no list passes after the first two checks, so
     * for example "23" returns true.
     */
    public static boolean validateParams(SSORequest params, String serviceType){

        if (params == null) {
            return false;
        }

        // The client type is required for every code, including codes that match no group.
        if (params.getClientType() == null) {
            return false;
        }

        // Every code handled by a field group below also appears here, so those requests must
        // first carry all seven OIDC entries; 11, 81, 42, 22, 9B and 2A get only these checks. A
        // null serviceType passes the literal-first comparisons but throws NullPointerException at
        // serviceType.equals("1B"). Only presence is tested, so an entry holding an empty string
        // passes.
        if("10".equals(serviceType)
                || "11".equals(serviceType)
                || "80".equals(serviceType)
                || "81".equals(serviceType)
                || "12".equals(serviceType)
                || "82".equals(serviceType)
                || "20".equals(serviceType)
                || "21".equals(serviceType)
                || "40".equals(serviceType)
                || "24".equals(serviceType)
                || "70".equals(serviceType)
                || "30".equals(serviceType)
                || "31".equals(serviceType)
                || "13".equals(serviceType)
                || "42".equals(serviceType)
                || "22".equals(serviceType)
                || "55".equals(serviceType)
                || "56".equals(serviceType)
                || "26".equals(serviceType)
                || "59".equals(serviceType)
                || serviceType.equals("1B")
                || serviceType.equals("9B")
                || serviceType.equals("2A")){


            // OIDC param 체크
            if(params.getOidc().get("client_id") == null) {
            	SsoLog.error("invalid parameter [client_id]");
            	return false;
            }
            if(params.getOidc().get("client_secret") == null) {
            	SsoLog.error("invalid parameter [client_secret]");
            	return false;
            }
            if(params.getOidc().get("redirect_uri") == null) {
            	SsoLog.error("invalid parameter [redirect_uri]");
            	return false;
            }
            if(params.getOidc().get("scope") == null) {
            	SsoLog.error("invalid parameter [scope]");
            	return false;
            }
            if(params.getOidc().get("response_type") == null) {
            	SsoLog.error("invalid parameter [response_type]");
            	return false;
            }
            if(params.getOidc().get("state") == null) {
            	SsoLog.error("invalid parameter [state]");
            	return false;
            }
            if(params.getOidc().get("nonce") == null) {
            	SsoLog.error("invalid parameter [nonce]");
            	return false;
            }

        }

        // For 10 and 80, body data is checked before its user device name is read, and the device
        // info must hold a device id and an app name.
        if( "10".equals(serviceType)
                || "80".equals(serviceType)) {

            if(params.getBodyData() == null) {
            	SsoLog.error("invalid parameter [body_data]");
            	return false;
        	}
            if(params.getDeviceInfo().getDeviceId() == null) {
            	SsoLog.error("invalid parameter [device_id]");
            	return false;
            }
            if(params.getDeviceInfo().getAppName() == null) {
            	SsoLog.error("invalid parameter [app_name]");
            	return false;
            }
            if(params.getBodyData().getUserDeviceName() == null) {
            	SsoLog.error("invalid parameter [user_device_name]");
            	return false;
            }

        }

        // For 12, 82 and 1B, the session id, token and key are required on top of device id and
        // app name; the 31 branch below repeats this exact set, and these four codes are exactly
        // the ones isMobileSessionType accepts.
        if( "12".equals(serviceType)
                || "82".equals(serviceType)
                || "1B".equals(serviceType)) {

            if(params.getBodyData() == null) {
            	SsoLog.error("invalid parameter [body_data]");
            	return false;
        	}

            if(params.getDeviceInfo().getDeviceId() == null) {
            	SsoLog.error("invalid parameter [device_id]");
            	return false;
            }
            if(params.getDeviceInfo().getAppName() == null) {
            	SsoLog.error("invalid parameter [app_name]");
            	return false;
            }
            if(params.getBodyData().getSSOSessionID() == null) {
            	SsoLog.error("invalid parameter [sso_session_id]");
            	return false;
            }
            if(params.getBodyData().getSSOToken() == null) {
            	SsoLog.error("invalid parameter [sso_token]");
            	return false;
            }
            if(params.getBodyData().getSessionKey() == null) {
            	SsoLog.error("invalid parameter [session_key]");
            	return false;
            }
        }

        // Code 20 checks device info only, so its body data may be null.
        if( "20".equals(serviceType)) {

            if(params.getDeviceInfo().getDeviceId() == null) {
            	SsoLog.error("invalid parameter [device_id]");
            	return false;
            }
            if(params.getDeviceInfo().getAppName() == null) {
            	SsoLog.error("invalid parameter [app_name]");
            	return false;
            }
        }

        // Code 30 needs a login id in the body instead of session values.
        if( "30".equals(serviceType)) {
            if(params.getBodyData() == null) {
            	SsoLog.error("invalid parameter [body_data]");
            	return false;
        	}
            if(params.getDeviceInfo().getDeviceId() == null) {
            	SsoLog.error("invalid parameter [device_id]");
            	return false;
            }
            if(params.getDeviceInfo().getAppName() == null) {
            	SsoLog.error("invalid parameter [app_name]");
            	return false;
            }
            if(params.getBodyData().getLoginID() == null) {
            	SsoLog.error("invalid parameter [sso_login_id]");
            	return false;
            }

        }

        if( "31".equals(serviceType)) {
            if(params.getBodyData() == null) {
            	SsoLog.error("invalid parameter [body_data]");
            	return false;
        	}

            if(params.getDeviceInfo().getDeviceId() == null) {
            	SsoLog.error("invalid parameter [device_id]");
            	return false;
            }
            if(params.getDeviceInfo().getAppName() == null) {
            	SsoLog.error("invalid parameter [app_name]");
            	return false;
            }
            if(params.getBodyData().getSSOSessionID() == null) {
            	SsoLog.error("invalid parameter [sso_session_id]");
            	return false;
            }
            if(params.getBodyData().getSSOToken() == null) {
            	SsoLog.error("invalid parameter [sso_token]");
            	return false;
            }
            if(params.getBodyData().getSessionKey() == null) {
            	SsoLog.error("invalid parameter [session_key]");
            	return false;
            }

        }

        // These eight codes need only device id, app name and the session key in the body, with no
        // session id or token.
        if( "40".equals(serviceType)
                || "24".equals(serviceType)
                || "70".equals(serviceType)
                || "21".equals(serviceType)
                || "55".equals(serviceType)
                || "56".equals(serviceType)
                || "26".equals(serviceType)
                || "59".equals(serviceType)) {
        	if(params.getBodyData() == null) {
            	SsoLog.error("invalid parameter [body_data]");
            	return false;
        	}
        	if(params.getDeviceInfo().getDeviceId() == null) {
            	SsoLog.error("invalid parameter [device_id]");
            	return false;
            }
        	if(params.getDeviceInfo().getAppName() == null) {
        		SsoLog.error("invalid parameter [app_name]");
        	    return false;
            }
        	if(params.getBodyData().getSessionKey() == null) {
            	SsoLog.error("invalid parameter [session_key]");
            	return false;
            }

        }

        // Code 13 gets the same four checks as the group above plus a non-null getKID value.
        if("13".equals(serviceType)) {
        	if(params.getBodyData() == null) {
        		SsoLog.error("invalid parameter [body_data]");
        		return false;
        	}
        	if(params.getDeviceInfo().getDeviceId() == null) {
        		SsoLog.error("invalid parameter [device_id]");
        		return false;
        	}
        	if(params.getDeviceInfo().getAppName() == null) {
        		SsoLog.error("invalid parameter [app_name]");
        		return false;
        	}
        	if(params.getBodyData().getSessionKey() == null) {
        		SsoLog.error("invalid parameter [session_key]");
        		return false;
        	}
        	if(params.getBodyData().getKID() == null) {
        		SsoLog.error("invalid parameter [kid]");
        		return false;
        	}
        }
        // Reached when every check that applied to the code passed, or when the code matched no
        // group at all.
        return true;
    }

    /**
     * Clears the stored unified device id and access tokens, the two sources isMigrated reads.
     */
    public static void clearAuthData(Context context){
        SSOInterface.getDBHandler(context).clearUnifiedDeviceId();
        SSOInterface.getDBHandler(context).clearAccessTokens();
    }

    /**
     * Every code accepted by isRefreshType or isMobileSessionType is also accepted here.
     */
    public static boolean isLoginFlowType(String serviceType){
        return serviceType.equals("11")
                || serviceType.equals("81")
                || serviceType.equals("12")
                || serviceType.equals("82")
                || serviceType.equals("31")
                || serviceType.equals("21")
                || serviceType.equals("40")
                || serviceType.equals("24")
                || serviceType.equals("70")
                || serviceType.equals("22")
                || serviceType.equals("92")
                || serviceType.equals("85")
                || serviceType.equals("87")
                || serviceType.equals("55")
                || serviceType.equals("56")
                || serviceType.equals("26")
                || serviceType.equals("59")
                || serviceType.equals("1B")
                || serviceType.equals("9B")
                || serviceType.equals("2A");
    }
    /**
     * Accepts exactly the codes for which validateParams requires both a session id and a session
     * token.
     */
    public static boolean isMobileSessionType(String serviceType){
        return serviceType.equals("12")
                || serviceType.equals("82")
                || serviceType.equals("31")
                || serviceType.equals("1B");
    }
    /**
     * Every code accepted here is also accepted by isUnifiedType.
     */
    public static boolean isBaseType(String serviceType){
        return  serviceType.equals("10")
                || serviceType.equals("11")
                || serviceType.equals("80")
                || serviceType.equals("81")
                || serviceType.equals("12")
                || serviceType.equals("82")
                || serviceType.equals("13")
                || serviceType.equals("30")
                || serviceType.equals("31")
                || serviceType.equals("21")
                || serviceType.equals("40")
                || serviceType.equals("24")
                || serviceType.equals("70")
                || serviceType.equals("20")
                || serviceType.equals("92")
                || serviceType.equals("22")
                || serviceType.equals("92")
                || serviceType.equals("85")
                || serviceType.equals("87")
                || serviceType.equals("55")
                || serviceType.equals("56")
                || serviceType.equals("26")
                || serviceType.equals("59")
                || serviceType.equals("1B")
                || serviceType.equals("9B")
                || serviceType.equals("2A");
    }
    /**
     * The widest group: it adds 23, 35, 42, 90 and 93 to the base codes. Of those five, only 42
     * gets OIDC checks in validateParams; the rest pass it after the request and client type
     * checks.
     */
    public static boolean isUnifiedType(String serviceType){
        return  serviceType.equals("10")
                || serviceType.equals("11")
                || serviceType.equals("80")
                || serviceType.equals("81")
                || serviceType.equals("12")
                || serviceType.equals("82")
                || serviceType.equals("13")
                || serviceType.equals("20")
                || serviceType.equals("21")
                || serviceType.equals("30")
                || serviceType.equals("31")
                || serviceType.equals("40")
                || serviceType.equals("23")
                || serviceType.equals("24")
                || serviceType.equals("70")
                || serviceType.equals("22")
                || serviceType.equals("92")
                || serviceType.equals("85")
                || serviceType.equals("87")
                || serviceType.equals("35")
                || serviceType.equals("55")
                || serviceType.equals("90")
                || serviceType.equals("93")
                || serviceType.equals("42")
                || serviceType.equals("56")
                || serviceType.equals("26")
                || serviceType.equals("59")
                || serviceType.equals("1B")
                || serviceType.equals("9B")
                || serviceType.equals("2A");
    }

    /**
     * Every code here is also a login-flow code, and its codes 21, 24, 26, 40, 55, 56, 59 and 70
     * form the validateParams group that needs a session key but no session id.
     */
    public static boolean isRefreshType(String serviceType){
        return serviceType.equals("21")
                || serviceType.equals("40")
                || serviceType.equals("24")
                || serviceType.equals("70")
                || serviceType.equals("92")
                || serviceType.equals("85")
                || serviceType.equals("87")
                || serviceType.equals("55")
                || serviceType.equals("56")
                || serviceType.equals("26")
                || serviceType.equals("59")
                || serviceType.equals("9B")
                || serviceType.equals("2A");
    }

    /**
     * Accepts only 80, 81, 82, 85 and 87, all of which are also base and unified codes.
     */
    public static boolean isPlatformType(String serviceType){
        return serviceType.equals("80")
                || serviceType.equals("81")
                || serviceType.equals("82")
                || serviceType.equals("85")
                || serviceType.equals("87");
    }

    /**
     * Includes 10, 30 and 80, which are not login-flow codes, and leaves out 11, 12, 22, 81 and
     * 82, which are.
     */
    public static boolean isSecureType(String serviceType){
        return serviceType.equals("10")
                || serviceType.equals("80")
                || serviceType.equals("21")
                || serviceType.equals("40")
                || serviceType.equals("24")
                || serviceType.equals("70")
                || serviceType.equals("30")
                || serviceType.equals("31")
                || serviceType.equals("92")
                || serviceType.equals("85")
                || serviceType.equals("87")
                || serviceType.equals("55")
                || serviceType.equals("56")
                || serviceType.equals("26")
                || serviceType.equals("59")
                || serviceType.equals("1B")
                || serviceType.equals("9B")
                || serviceType.equals("2A");
    }
}
