/*
 * Holds the fields of one sign-on response as plain strings, plus two nested holders:
 * AccessTokenSet for a single access token and SSOTokenSet for a session's identifiers and Y/N
 * flags. Each field is set and read through paired accessors with no validation or conversion, so
 * a null means the value was never set. The only logic is the lazy creation of the channel map and
 * the three toString methods. The outer toString embeds the text of the nested sets.
 */
package tid.sktelecom.ssolib.model;

import java.util.HashMap;

public class SSOResponse extends SSOBaseModel {

    /**
     * A non-static inner class, so an instance can only be created through an existing
     * SSOResponse, as in response.new AccessTokenSet().
     */
    public class AccessTokenSet {
        private String access_token;

        /**
         * Frames the single token between two separator lines; a token that was never set prints
         * as "access_token:null".
         */
        public String toString() {
            StringBuffer result = new StringBuffer();
            result.append("\n======================\n");
            result.append("access_token:").append(access_token).append("\n");
            result.append("======================\n");
            return result.toString();
        }

        public String getAccessToken() {
            return access_token;
        }

        public void setAccessToken(String access_token) {
            this.access_token = access_token;
        }
    }

    /**
     * Also a non-static inner class bound to an enclosing SSOResponse. Its eleven string fields
     * are separate from the outer class's fields of similar names, and setting one does not change
     * the other.
     */
    public class SSOTokenSet {
        private String sso_login_id;
        private String sso_session_id;
        private String sso_token;
        private String sso_create_date;
        private String sso_real_yn;
        private String create_date;
        private String local_auto_login_yn;
        private String sso_refresh_yn;
        private String email_verified_yn;
        private String mdn_verified_yn;
        private String sso_mdn_id;


        /**
         * Prints eight of the eleven fields, with sso_real_yn placed before sso_create_date;
         * email_verified_yn, mdn_verified_yn and sso_mdn_id are held by the object but not
         * included in this text.
         */
        public String toString() {
            StringBuffer result = new StringBuffer();
            result.append("\n======================\n");
            result.append("sso_login_id:").append(sso_login_id).append("\n");
            result.append("sso_session_id:").append(sso_session_id).append("\n");
            result.append("sso_token:").append(sso_token).append("\n");
            result.append("sso_real_yn:").append(sso_real_yn).append("\n");
            result.append("sso_create_date:").append(sso_create_date).append("\n");
            result.append("create_date:").append(create_date).append("\n");
            result.append("sso_refresh_yn:").append(sso_refresh_yn).append("\n");
            result.append("local_auto_login_yn:").append(local_auto_login_yn).append("\n");
            result.append("======================\n");
            return result.toString();
        }



        public String getCreateDate() {
            return create_date;
        }
        public String getEmailVerifiedYn() {
            return email_verified_yn;
        }

        public String getLocalAutoLoginYN() {
            return local_auto_login_yn;
        }
        public String getMdnVerifiedYn(){
            return mdn_verified_yn;
        }

        public String getSSOCreateDate() {
            return sso_create_date;
        }

        public String getSSOLoginID() {
            return sso_login_id;
        }
        public String getSSORealYN() {
            return sso_real_yn;
        }
        public String getSSORefreshYN() {
            return sso_refresh_yn;
        }

        public String getSSOSessionID() {
            return sso_session_id;
        }

        public String getSSOToken() {
            return sso_token;
        }

        public String getSsoMdnId() {
            return sso_mdn_id;
        }

        public void setCreateDate(String create_date) {
            this.create_date = create_date;
        }

        public void setEmailVerifiedYn(String email_verified_yn){
            this.email_verified_yn = email_verified_yn;
        }
        public void setLocalAutoLoginYN(String local_auto_login_yn) {
            this.local_auto_login_yn = local_auto_login_yn;
        }
        public void setMdnVerifiedYn(String mdn_verified_yn){
            this.mdn_verified_yn = mdn_verified_yn;
        }
        public void setSSOCreateDate(String sso_create_date) {
            this.sso_create_date = sso_create_date;
        }
        public void setSSOLoginID(String sso_login_id) {
            this.sso_login_id = sso_login_id;
        }
        public void setSSORealYN(String sso_real_yn) {
            this.sso_real_yn = sso_real_yn;
        }
        public void setSSORefreshYN(String sso_refresh_yn) {
            this.sso_refresh_yn = sso_refresh_yn;
        }

        public void setSSOSessionID(String sso_session_id) {
            this.sso_session_id = sso_session_id;
        }
        public void setSSOToken(String sso_token) {
            this.sso_token = sso_token;
        }

        public void setSsoMdnId(String sso_mdn_id) {
            this.sso_mdn_id = sso_mdn_id;
        }
    }

    /**
     * Both nested holders stay null until their setters are called. toString treats them
     * differently: sso_token_set is always printed, as "null" when absent, while access_token_set
     * is printed only when present.
     */
    private AccessTokenSet access_token_set;
    private String[] app_pkg_list;
    /**
     * Created on first read by getChannelData when no map was set, so whether it appears in
     * toString depends on whether that getter has run.
     */
    private HashMap<String, String> channel_data;
    private String error;
    private String error_description;
    private String expires_in;
    private String id_token;
    private String kid;
    private String local_auto_login_yn;
    private String nonce;
    private String secret_key;
    private String sso_create_date;
    private String sso_login_id;
    private String sso_real_yn;
    private String sso_session_id;
    private SSOTokenSet sso_token_set;
    private String sso_token;
    private String state;
    private String token_type;
    private String unified_device_id;
    private String validate_yn;
    private String visible_type;

    /**
     * Passed through unchanged like the other string fields and printed by toString under the
     * labels "e:" and "n:".
     */
    private String e;
    private String n;



    public SSOResponse() {
    }

    public AccessTokenSet getAccessTokenSet() {
        return access_token_set;
    }

    /**
     * Returns the stored array itself, so changes made to its elements through the result are seen
     * by this object.
     */
    public String[] getAppPkgList() {
        return app_pkg_list;
    }

    /**
     * Never returns null. If no map was set, an empty HashMap is created, stored and returned, so
     * entries the caller puts into it become part of this response. A later setChannelData(null)
     * brings back the null state.
     */
    public HashMap<String, String> getChannelData() {
        if (channel_data == null) {
            channel_data = new HashMap();
        }
        return channel_data;
    }

    public String getE() {
        return e;
    }

    /**
     * Reads the field named error, the same value toString prints under the label "error:".
     */
    public String getErrorCode() {
        return error;
    }

    public String getErrorDescription() {
        return error_description;
    }

    public String getExpiresIn() {
        return expires_in;
    }

    public String getIdToken() {
        return id_token;
    }

    public String getKid() {
        return kid;
    }

    public String getLocalAutoLoginYN() {
        return local_auto_login_yn;
    }

    public String getN() {
        return n;
    }

    public String getNonce() {
        return nonce;
    }


    public String getSSOCreateDate() {
        return sso_create_date;
    }

    public String getSSOLoginID() {
        return sso_login_id;
    }

    public String getSSORealYN() {
        return sso_real_yn;
    }

    public String getSSOSessionID() {
        return sso_session_id;
    }

    public String getSSOToken() {
        return sso_token;
    }

    public SSOTokenSet getSSOTokenSet() {
        return sso_token_set;
    }

    public String getSecretKey() {
        return secret_key;
    }
    public String getState() {
        return state;
    }

    public String getTokenType() {
        return token_type;
    }

    public String getUnifiedDeviceId() {
        return unified_device_id;
    }

    public String getValidateYN() {
        return validate_yn;
    }

    public String getVisibleType() {
        return visible_type;
    }

    public void setAccessTokenSet(AccessTokenSet access_token_set) {
        this.access_token_set = access_token_set;
    }

    public void setAppPkgList(String[] app_pkg_list) {
        this.app_pkg_list = app_pkg_list;
    }

    /**
     * Replaces any map that getChannelData created earlier; passing null makes the next
     * getChannelData call create a fresh empty map.
     */
    public void setChannelData(HashMap<String, String> channel_data) {
        this.channel_data = channel_data;
    }
    public void setE(String e) {
        this.e = e;
    }

    public void setErrorCode(String errorCode) {
        this.error = errorCode;
    }

    public void setErrorDescription(String errorDescription) {
        this.error_description = errorDescription;
    }

    public void setExpiresIn(String expires_in) {
        this.expires_in = expires_in;
    }

    public void setIdToken(String id_token) {
        this.id_token = id_token;
    }

    public void setKid(String kid) {
        this.kid = kid;
    }

    public void setLocalAutoLoginYN(String local_auto_login_yn) {
        this.local_auto_login_yn = local_auto_login_yn;
    }

    public void setN(String n) {
        this.n = n;
    }

    public void setNonce(String nonce) {
        this.nonce = nonce;
    }

    public void setSSOCreateDate(String sso_create_date) {
        this.sso_create_date = sso_create_date;
    }

    public void setSSOLoginID(String sso_login_id) {
        this.sso_login_id = sso_login_id;
    }

    public void setSSORealYN(String sso_real_yn) {
        this.sso_real_yn = sso_real_yn;
    }

    public void setSSOSessionID(String sso_session_id) {
        this.sso_session_id = sso_session_id;
    }

    public void setSSOToken(String sso_token) {
        this.sso_token = sso_token;
    }

    public void setSSOTokenSet(SSOTokenSet sso_token_set) {
        this.sso_token_set = sso_token_set;
    }

    public void setSecretKey(String secret_key) {
        this.secret_key = secret_key;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setTokenType(String token_type) {
        this.token_type = token_type;
    }

    public void setUnifiedDeviceId(String unified_device_id) {
        this.unified_device_id = unified_device_id;
    }

    public void setValidateYN(String validate_yn) {
        this.validate_yn = validate_yn;
    }

    public void setVisibleType(String visible_type) {
        this.visible_type = visible_type;
    }



    /**
     * Lists the scalar fields one per line as "label:value", with unset values printed as "null",
     * then appends the optional sections. The nested SSOTokenSet contributes its own framed block
     * through its toString. app_pkg_list, channel_data and access_token_set are left out entirely
     * when null rather than printed as null.
     */
    public String toString() {

        StringBuffer result = new StringBuffer();
        result.append("\nerror:").append(error).append("\n");
        result.append("error_description:").append(error_description).append("\n");
        result.append("token_type:").append(token_type).append("\n");
        result.append("id_token:").append(id_token).append("\n");
        result.append("state:").append(state).append("\n");
        result.append("nonce:").append(nonce).append("\n");
        result.append("sso_login_id:").append(sso_login_id).append("\n");
        result.append("sso_session_id:").append(sso_session_id).append("\n");
        result.append("sso_token:").append(sso_token).append("\n");
        result.append("sso_create_date:").append(sso_create_date).append("\n");
        result.append("kid:").append(kid).append("\n");
        result.append("expires_in:").append(expires_in).append("\n");
        result.append("secret_key:").append(secret_key).append("\n");
        result.append("e:").append(e).append("\n");
        result.append("n:").append(n).append("\n");
        result.append("validate_yn:").append(validate_yn).append("\n");
        result.append("visible_type:").append(visible_type).append("\n");
        result.append("sso_real_yn:").append(sso_real_yn).append("\n");
        result.append("local_auto_login_yn:").append(local_auto_login_yn).append("\n");
        result.append("sso_token_set:").append(sso_token_set).append("\n");
        result.append("unified_device_id:").append(unified_device_id).append("\n");

        // Each package name is followed by a newline, and the first one sits on the same line as
        // the opening "[" marker. For {"a","b"} the section reads "======================[a", then
        // "b", then "======================]"; an empty array prints just the two markers.
        if (app_pkg_list != null) {
            result.append("app_pkg_list:\n");
            result.append("======================[");
            for (int i=0; i<app_pkg_list.length; i++) {
                result.append(app_pkg_list[i]).append("\n");
            }
            result.append("======================]").append("\n");
        }

        if (channel_data != null) {
            result.append("channel_data:\n");
            result.append("======================\n");
            // Uses HashMap's own text form, so entries appear as {key=value, ...} in no fixed
            // order.
            result.append(channel_data).append("\n");
            result.append("======================\n");
        }

        // Appended last and without a trailing newline, because the nested toString ends with its
        // own separator line.
        if (access_token_set != null) {
            result.append("accessTokenSet:").append(access_token_set);
        }

        return result.toString();
    }
}
