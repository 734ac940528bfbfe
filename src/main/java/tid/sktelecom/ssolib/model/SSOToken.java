/*
 * Holds one stored sign-on token with its login and session identifiers, creation date and several
 * Y/N flags, and is Serializable so it can be written out whole. Most setters turn a null or empty
 * argument into "", while the varargs constructor copies its arguments as given. compareTo orders
 * tokens newest date string first.
 */
package tid.sktelecom.ssolib.model;

import android.text.TextUtils;

import java.io.Serializable;

public class SSOToken implements Serializable, Comparable<SSOToken> {

    private String mType;
    private String mLoginID;
    private String mSessionID;
    private String mSSOToken;
    private String mRealYN;
    private String mCreateDate;
    private String mLocalAutoLoginYn;
    private String mVisibleType;
    private String mTokenRefreshYn;

    private String ssoMdnId;

    private String emailVerifiedYn;
    private String mdnVerifiedYn;


    public SSOToken() {

    }

    /**
     * Needs at least nine arguments in a fixed order: login ID, session ID, token, real flag,
     * local auto-login flag, MDN ID, email flag, MDN flag, creation date. Fewer arguments throw
     * ArrayIndexOutOfBoundsException. Type, visible type and refresh flag stay null.
     */
    public SSOToken(String... args) {
        mLoginID = args[0];
        mSessionID = args[1];
        mSSOToken = args[2];
        mRealYN = args[3];
        mLocalAutoLoginYn = args[4];

        ssoMdnId = args[5];
        emailVerifiedYn = args[6];
        mdnVerifiedYn = args[7];
        mCreateDate = args[8];
    }

    /**
     * Sorts by create date in descending string order, with a null date ahead of any non-null one.
     * For this "2021" against "2020" the result is negative, so the later date comes first. The
     * identity check catches the same object or two nulls; equal but distinct strings reach
     * compareTo, which also gives 0.
     */
    @Override
    public int compareTo(SSOToken another) {
        if (mCreateDate == another.mCreateDate) {
            return 0;
        } else if (mCreateDate == null) {
            return -1;
        } else if (another.mCreateDate == null) {
            return 1;
        }
        return another.mCreateDate.compareTo(mCreateDate);
    }

    public String getCreateDate() {
        return mCreateDate;
    }

    public String getEmailVerifiedYn() {
        return emailVerifiedYn;
    }
    public String getLocalAutoLoginYn() {
        return mLocalAutoLoginYn;
    }

    public String getLoginID() {
        return mLoginID;
    }

    public String getMdnVerifiedYn() {
        return mdnVerifiedYn;
    }


    public String getRealYN() {
        return mRealYN;
    }

    public String getSSOToken() {
        return mSSOToken;
    }

    public String getSessionID() {
        return mSessionID;
    }


    public String getSsoMdnId(){
        return  ssoMdnId;
    }
    public String getTokenRefreshYn() {
        return mTokenRefreshYn;
    }

    public String getType() {
        return mType;
    }

    public String getVisibleType() {
        return mVisibleType;
    }


    /**
     * Maps null and "" to "", so after this setter runs the null branches of compareTo no longer
     * apply to this token.
     */
    public void setCreateDate(String createDate) {
        this.mCreateDate = TextUtils.isEmpty(createDate) ? "" : createDate;
    }


    /**
     * Unlike most setters here, stores null or empty values as given.
     */
    public void setEmailVerifiedYn(String emailVerifiedYn) {
        this.emailVerifiedYn = emailVerifiedYn;
    }
    public void setLocalAutoLoginYn(String localAutoLoginYn) {
        this.mLocalAutoLoginYn = TextUtils.isEmpty(localAutoLoginYn) ? "" : localAutoLoginYn;
    }

    public void setLoginID(String loginID) {
        this.mLoginID = TextUtils.isEmpty(loginID) ? "" : loginID;
    }

    public void setMdnVerifiedYn(String mdnVerifiedYn) {
        this.mdnVerifiedYn = mdnVerifiedYn;
    }

    public void setRealYN(String realYN) {
        this.mRealYN = TextUtils.isEmpty(realYN) ? "" : realYN;
    }

    public void setSSOToken(String SSOToken) {
        this.mSSOToken = TextUtils.isEmpty(SSOToken) ? "" : SSOToken;
    }

    public void setSessionID(String sessionID) {
        this.mSessionID = TextUtils.isEmpty(sessionID) ? "" : sessionID;
    }

    public void setSsoMdnId(String ssoMdnId) {
        this.ssoMdnId = ssoMdnId;
    }

    public void setTokenRefreshYn(String tokenRefreshYn) {
        this.mTokenRefreshYn = TextUtils.isEmpty(tokenRefreshYn) ? "" : tokenRefreshYn;
    }

    public void setType(String type) {
        this.mType = type;
    }

    public void setVisibleType(String visibleType) {
        this.mVisibleType = TextUtils.isEmpty(visibleType) ? "" : visibleType;
    }
}
