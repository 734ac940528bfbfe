/*
 * Carries the result of choosing a user ID: the chosen login ID, a result code, two login-mode
 * flags and a set of optional link fields for merged, linked-channel and multi-app logins. All
 * fields are plain values read and written through accessors with no checks. The strings start as
 * null and the booleans as false until a setter runs.
 */
package tid.sktelecom.ssolib.model;

public class SelectUserIdParam {
    private String loginID;
    private String resultCode;
    private boolean isTransferLogin = false;
    private boolean isIDPWLogin = false;

    private String mergeLoginID = null;
    private String tmapID = null;
    private String linkChannelName = null;
    private String linkChannelID = null;
    private boolean linkIsRealName = false;

    private String multiAppLinkCode = null;

    public String getLinkChannelID() {
        return linkChannelID;
    }

    public String getLinkChannelName() {
        return linkChannelName;
    }

    public String getLoginID() {
        return loginID;
    }

    public String getMergeLoginID() {
        return mergeLoginID;
    }

    public String getMultiAppLinkCode() {
        return multiAppLinkCode;
    }

    public String getResultCode() {
        return resultCode;
    }

    public String getTmapID() {
        return tmapID;
    }

    public boolean isIDPWLogin() {
        return isIDPWLogin;
    }

    public boolean isLinkIsRealName() {
        return linkIsRealName;
    }

    public boolean isTransferLogin() {
        return isTransferLogin;
    }

    /**
     * Sets the flag that isIDPWLogin() reads. Nothing here keeps it exclusive of isTransferLogin,
     * so both can be true at once.
     */
    public void setIDPWLogin(boolean IDPWLogin) {
        isIDPWLogin = IDPWLogin;
    }

    public void setLinkChannelID(String linkChannelID) {
        this.linkChannelID = linkChannelID;
    }

    public void setLinkChannelName(String linkChannelName) {
        this.linkChannelName = linkChannelName;
    }

    public void setLinkIsRealName(boolean linkIsRealName) {
        this.linkIsRealName = linkIsRealName;
    }

    /**
     * Stores the value as given, with no conversion of null or empty strings to "".
     */
    public void setLoginID(String loginID) {
        this.loginID = loginID;
    }

    public void setMergeLoginID(String mergeLoginID) {
        this.mergeLoginID = mergeLoginID;
    }

    public void setMultiAppLinkCode(String multiAppLinkCode) {
        this.multiAppLinkCode = multiAppLinkCode;
    }

    public void setResultCode(String resultCode) {
        this.resultCode = resultCode;
    }

    public void setTmapID(String tmapID) {
        this.tmapID = tmapID;
    }

    public void setTransferLogin(boolean transferLogin) {
        isTransferLogin = transferLogin;
    }
}
