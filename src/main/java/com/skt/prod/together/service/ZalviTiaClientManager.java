/*
 * Keeps the app's current service type and routes login, identity and logout calls to the matching
 * backend: the Gwangju school client, the OIDC corporate client, or TID SSO for ZalviTia. The type
 * is cached in a field and persisted by ordinal in encrypted preferences; while the field is NONE,
 * getServiceType rebuilds it from stored keys or from a saved TID session. Only initGwangjuClient
 * and initCorporateClient create the school and corporate clients, so they must run before that
 * type's calls. One instance is created lazily through the holder class, and building it
 * initializes the face detector that the school recognition tasks use.
 */
package com.skt.prod.together.service;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.skt.prod.together.R;
import com.skt.prod.together.application.EncryptedPreferenceManager;
import com.skt.prod.together.application.StartStateManager;
import com.skt.prod.together.application.TRTCGroupApplication;
import com.skt.prod.together.group.GroupSessionHandler;
import com.skt.prod.together.nugu.NuguManager;
import com.skt.prod.together.service.corporate.OidcLoginManager;
import com.skt.trtc.TrtcLog;
import com.skt.trtc.utils.CommonUtils;

import face.detection.FaceDetector2;
import app.sso.tid.TidSsoManager;

import java.util.ArrayList;

public class ZalviTiaClientManager {
  private static final String TAG = "ZalviTiaClientManager";

  public interface LoginListener {
    void onLoginResult(boolean isSuccess, String code, String texts);
  }

  public interface AuthResultCallback {
    void onAuthResult(boolean isSuccess, String code, String texts);
  }

  public interface DoneCallback {
    public void onDone();
  }

  public interface ListCallback {
    public void onResult(boolean isSuccess, ArrayList<String> texts);
  }

  public interface MessageCallback {
    public void onMessage(String message);
  }

  public static enum ServiceType {
    NONE,
    ZALVITIA,
    SCHOOL_GWANGJU,
    CORPORATE_DOUZONE
  }

  public static ZalviTiaClientManager getInstance() {
    return InstanceHolder.instance;
  }

  private static class InstanceHolder {
    /**
     * The JVM builds this on the first getInstance call, when it initializes the holder class.
     */
    static ZalviTiaClientManager instance = new ZalviTiaClientManager();
  }

  /**
   * NONE means not yet known; getServiceType reloads from preferences for as long as it stays
   * NONE.
   */
  private ServiceType serviceType = ServiceType.NONE;
  private final EncryptedPreferenceManager settings = new EncryptedPreferenceManager("ZalviTiaClientManager");

  private GwangjuClientManager gwangjuClient;
  private OidcLoginManager corporateClient;

  private ZalviTiaClientManager() {
    // init ar context
    FaceDetector2.init(TRTCGroupApplication.getInstance2(), 4);
  }

  public void login(final Context context, final LoginListener callback) {
    if (isSchool()) {
      if (gwangjuClient == null) {
        CommonUtils.assertCondition(false);
        // A missing client is reported to the listener as SM002 rather than thrown.
        callback.onLoginResult(false, "SM002", "client is null");
        return;
      }

      gwangjuClient.requestLogin(context, callback);
    } else if (isCorporate()) {
      if (corporateClient == null) {
        CommonUtils.assertCondition(false);
        callback.onLoginResult(false, "SM002", "client is null");
        return;
      }

      corporateClient.refreshLogin(callback);
    } else {
      // With no known type only the assertion runs, and callback is never called.
      CommonUtils.assertCondition(false);
    }
  }

  public void initGwangjuClient() {
    if (gwangjuClient == null) {
      gwangjuClient = new GwangjuClientManager();
    }
  }

  public void initCorporateClient() {
    if (corporateClient == null) {
      corporateClient = new OidcLoginManager();
    }
  }

  public String getUserName() {
    if (isCorporate()) {
      // The corporate auth key is returned as the user name; every other type, school included,
      // uses the TID auth key.
      return corporateClient.getAuthKey();
    } else {
      return TidInfoManager.getInstance().getAuthKey();
    }
  }

  public String getClientName() {
    if (isZalviTia() || isCorporate()) {
      return ProfileManager.getInstance().getSavedCid();
    } else if (isSchool()) {
      // Calls gwangjuClient without a null check, so initGwangjuClient must have run for the
      // school type.
      return gwangjuClient.getUserName();
    } else {
      CommonUtils.assertCondition(false);
      return null;
    }
  }

  public int getClientNameResId() {
    if (isSchool()) {
      return R.string.client_name_gj_mec;
    } else {
      return R.string.client_name_tid;
    }
  }

  public GwangjuClientManager getGwangjuClient() {
    return gwangjuClient;
  }

  public String getUserId() {
    if (isZalviTia()) {
      return TidSsoManager.getInstance().getIdToken();
    } else if (isSchool()) {
      return gwangjuClient.getUserToken();
    } else if (isCorporate()) {
      return corporateClient.getIdToken();
    } else {
      CommonUtils.assertCondition(false);
      return null;
    }
  }

  /**
   * @return access token of the current service type, or null
   */
  public String getAccessToken() {
    String result = null;
    if (isZalviTia()) {
      // For ZalviTia the TID login id is returned only while a session is saved, otherwise null; a
      // NONE type also gives null.
      if (TidSsoManager.getInstance().hasSavedSession()) {
        result = TidSsoManager.getInstance().getLoginId();
      }
    } else if (isSchool()) {
      result = gwangjuClient.getMemberId();
    } else if (isCorporate()) {
      result = corporateClient.getLoginId();
    }

    return result;
  }

  /**
   * User Type
   * 0 : logout
   * 1 : zalvitia only
   * 2 : zalvitia + tid
   * 3 : MEC
   * 4 : Corporate
   * -1 : error
   */
  public int getUserType() {
    // isZalviTiaOnly must be checked before isZalviTia, because a ZALVITIA user without a TID session
    // matches both.
    if (!AuthManager.getInstance().isLoggedIn()) {
      return 0;
    } else if (isZalviTiaOnly()) {
      return 1;
    } else if (isZalviTia()) {
      return 2;
    } else if (isSchool()) {
      return 3;
    } else if (isCorporate()) {
      return 4;
    } else {
      CommonUtils.assertCondition(false);
      return -1;
    }
  }

  public OidcLoginManager getCorporateClient() {
    return corporateClient;
  }

  public ServiceType getServiceType() {
    if (serviceType != ServiceType.NONE) {
      return serviceType;
    }

    // A missing key reads as 0, which is NONE's ordinal, and a stored 2 gives SCHOOL_GWANGJU.
    // Stored values follow declaration order, so reordering ServiceType changes what the stored
    // numbers mean.
    int code = (int) settings.getLong("SERVICE_TYPE", 0);
    serviceType = ServiceType.values()[code];
    if (serviceType != ServiceType.NONE) {
      return serviceType;
    }

    // Older string key; a match is saved through setServiceType, so the next load takes the
    // SERVICE_TYPE path, while an unknown string leaves the type NONE.
    final String code2 = settings.getString2("B_2_B_TYPE", null);
    if (code2 != null) {
      switch (code2) {
        case "B_2_B_TYPE_NORMAL":
          setServiceType(ServiceType.ZALVITIA);
          break;
        case "B_2_B_TYPE_SCHOOL_GJ":
          setServiceType(ServiceType.SCHOOL_GWANGJU);
          break;
      }
    }

    // A saved TID session alone implies ZALVITIA.
    if (serviceType == ServiceType.NONE && TidSsoManager.getInstance().hasSavedSession()) {
      setServiceType(ServiceType.ZALVITIA);
    }

    TrtcLog.info(TAG, "serviceType: " + serviceType);
    return serviceType;
  }

  public String getAuthKey() {
    if (isZalviTia() || isCorporate()) {
      // ZalviTia and corporate both use the access token's sub, while school uses the member id.
      return AccessTokenManager.getInstance().getSub();
    } else if (isSchool()) {
      if (gwangjuClient == null) {
        CommonUtils.assertCondition(false);
        return null;
      }

      return gwangjuClient.getMemberId();
    } else {
      CommonUtils.assertCondition(false);
      return null;
    }
  }

  public boolean isNotZalviTiaUser() {
    return !isZalviTiaOnly();
  }

  public boolean isCorporate() {
    return getServiceType() == ServiceType.CORPORATE_DOUZONE;
  }

  public boolean isLoggedOut() {
    // True for every type except 3 (MEC) and 4 (corporate), so a logged-in ZalviTia user with a
    // TID session has type 2 and counts as logged out; getUserType may run up to four times here.
    return getUserType() == 0 || getUserType() == 1 || getUserType() == 2 || getUserType() == -1;
  }

  public boolean isSchool() {
    return getServiceType() == ServiceType.SCHOOL_GWANGJU;
  }

  public boolean isZalviTia() {
    return getServiceType() == ServiceType.ZALVITIA;
  }

  public boolean isZalviTiaOnly() {
    return isZalviTia() && !TidSsoManager.getInstance().hasSavedSession();
  }

  public boolean isZalviTiaWithTid() {
    return isZalviTia() && TidSsoManager.getInstance().hasSavedSession();
  }

  public void getTidInfo(final Activity activity, final AuthResultCallback callback) {
    // Requires the Gwangju client; without it the callback gets SM002, and a failed TID request
    // gives SM001.
    if (gwangjuClient == null) {
      CommonUtils.assertCondition(false);
      callback.onAuthResult(false, "SM002", "getTIDInfo fail");
      return;
    }

    TidInfoManager.getInstance().requestAuthKey(0, new TidInfoManager.AuthCallback() {
      @Override
      public void onResult(boolean successful) {
        TrtcLog.debug(TAG, "getTidInfo onResult " + successful);

        if (successful) {
          TidInfoManager tidInfo = TidInfoManager.getInstance();
          String authKey = tidInfo.getAuthKey();
          String nonce = tidInfo.getNonce();
          String state = tidInfo.getState();
          String timestamp = tidInfo.getTimestamp();

          // Joins the four TID values with "|", so k, n, s and t give "k|n|s|t", and passes that
          // as the school login auth key.
          String targetAuthKey = authKey + "|" + nonce + "|" + state + "|" + timestamp;
          TrtcLog.debug(TAG, "getAuthKey " + targetAuthKey);

          gwangjuClient.loginWithActivity(activity, callback, targetAuthKey);
        } else {
          callback.onAuthResult(false, "SM001", "getTIDInfo fail");
        }
      }
    });
  }

  /**
   * On every path onDone runs after resetAllAndRestart. Non-NUGU devices clear the TID session
   * whether or not the device unregister succeeded.
   */
  public void logout(Intent intent, ZalviTiaClientManager.DoneCallback callback) {
    // ZalviTia-only users skip the device unregister and restart at once.
    if (isZalviTiaOnly()) {
      StartStateManager.getInstance().resetAllAndRestart(false, intent);
      callback.onDone();
    } else if (!NuguManager.getInstance().isNuguDevice()) {
      final RegisterPushTokenManager registerPushTokenManager = new RegisterPushTokenManager();
      registerPushTokenManager.unregisterDevice(new RegisterPushTokenManager.RegisterPushTokenListener() {
        @Override
        public void onResult(boolean isSuccess) {
          if (TidSsoManager.getInstance().hasSavedSession()) {
            TidSsoManager.getInstance().clearSession();
          }
          StartStateManager.getInstance().resetAllAndRestart(false, intent);
          callback.onDone();
        }
      });
    } else {
      // NUGU devices update the server session instead of unregistering the device.
      GroupSessionHandler.getInstance().updateServerSession();
      StartStateManager.getInstance().resetAllAndRestart(false, intent);
      callback.onDone();
    }
  }

  public void reset() {
    TrtcLog.info(TAG, "");

    // Checked before serviceType is cleared, because isSchool reads it; the Gwangju background
    // work stops before the settings are cleared.
    if (isSchool()) {
      getGwangjuClient().stopWorking();
    }

    // With the field back at NONE, the next getServiceType reads the preferences again.
    serviceType = ServiceType.NONE;
    settings.clearAll();
  }

  public void setServiceType(final ServiceType serviceType) {
    TrtcLog.info(TAG, "type: " + serviceType);

    // Setting the same type does nothing, so nothing is written.
    if (this.serviceType == serviceType) {
      return;
    }

    this.serviceType = serviceType;

    // Stored by ordinal, which getServiceType maps back through values(); NONE stores 0.
    settings.putLong("SERVICE_TYPE", serviceType.ordinal());
  }
}
