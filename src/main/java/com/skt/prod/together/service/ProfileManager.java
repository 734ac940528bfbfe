/*
 * Manages the user's CID. Lookups by user id, lookups by MDN and CID changes each start with an
 * access-token request and continue in UidCidCallback, MdnCidCallback or CidSaveCallback. The
 * saved CID lives under the key CID in AuthManager's encrypted preferences. A guest's CID is kept
 * only in memory, through setCidField.
 */
package com.skt.prod.together.service;

import com.skt.prod.together.application.EncryptedPreferenceManager;
import com.skt.trtc.TrtcLog;
import com.skt.trtc.utils.CommonUtils;

// --------------------------------------------------------------------------------------------
// Profile: CID, MDN 관리 및 조회
public class ProfileManager
{
    private static final String TAG = "ProfileManager";

    /**
     * Built once, on the first getInstance call. AuthManager must be able to supply its
     * preferences by then.
     */
    private static class InstanceHolder
    {
        private static final ProfileManager instance = new ProfileManager();
    }

    public static ProfileManager getInstance()
    {
        return ProfileManager.InstanceHolder.instance;
    }

    public static boolean isValidCid(String cid)
    {
        // null, "" and "   " are invalid, while " a " is valid.
        return cid != null && cid.trim().isEmpty() == false;
    }

    private String cid; // guest cid
    public interface CidInfoCallback
    {
        void onResult(boolean success, String cid, String name, int resultCode);
    }

    public interface CidValidCallback
    {
        void onResult(boolean valid);
    }

    EncryptedPreferenceManager prefs;

    private ProfileManager()
    {
        prefs = AuthManager.getInstance().getPrefs();
    }

    // --------------------------------------------------------------------------------------------
    // uid 로 cid 조회
    public void requestCidForUid(final String uId, final CidInfoCallback callback)
    {
        TrtcLog.debug(TAG, "uId: " + uId);
        AccessTokenManager.getInstance().requestAccessToken(new UidCidCallback(this, uId, callback));
    }

    // --------------------------------------------------------------------------------------------
    // MDN
    public void requestMdnCid(final ProfileManager.CidValidCallback callback)
    {
        TrtcLog.debug(TAG, "");
        AccessTokenManager.getInstance().requestAccessToken(new MdnCidCallback(this, callback));
    }

    // --------------------------------------------------------------------------------------------
    // CID
    public void checkCid(final String cid, final ProfileManager.CidValidCallback callback)
    {
        // An invalid CID is logged and asserted, and the callback is never called.
        if (ProfileManager.isValidCid(cid) == false)
        {
            TrtcLog.error(TAG, "cid is NOT valid. cid: " + cid);
            CommonUtils.assertCondition(false);
            return;
        }

        TrtcLog.debug(TAG, "cid: " + cid);
        AccessTokenManager.getInstance().requestAccessToken(new CidSaveCallback(this, cid, callback));
    }

    public String getSavedCid()
    {
        return prefs.getString2("CID", null);
    }

    public String getCid()
    {
        // A logged-in user gets the persisted CID, which may be null. Otherwise this returns the
        // guest name set by setCidField, which is null until set.
        if (AuthManager.getInstance().isLoggedIn())
        {
            return prefs.getString2("CID", null);
        }
        else
        {
            return getCidField();
        }
    }

    public String getMdn()
    {
        return AuthManager.getInstance().getMyMdn();
    }

    public String getCidField() {
        return cid;
    }

    void saveCid(String cid)
    {
        // A blank CID is not stored, and the previous value stays.
        if (ProfileManager.isValidCid(cid) == false)
        {
            CommonUtils.assertCondition(false);
            TrtcLog.error(TAG, "cid is null");
            return;
        }

        TrtcLog.debug(TAG, "cid: " + cid);
        prefs.putString2("CID", cid);
    }

    public void setCidField(String cid) {
        this.cid = cid;
    }

}
