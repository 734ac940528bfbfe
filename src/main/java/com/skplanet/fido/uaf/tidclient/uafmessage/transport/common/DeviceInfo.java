/*
 * Holds the device description sent to the server and turns it into JSON with two spellings of the
 * device ID key. initialize asks AdidHelper for an ADID, and its callback stores one shared
 * instance built from that ADID. getDeviceInfo() returns that shared instance, or a new one with
 * no device ID if none is stored yet. Manufacturer, model and OS version are read from Build when
 * an instance is created, and sdk_version stays fixed unless set.
 */
package com.skplanet.fido.uaf.tidclient.uafmessage.transport.common;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.skplanet.fido.uaf.tidclient.util.AdidHelper;
import com.skplanet.fido.uaf.tidclient.util.PrefStore;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfo {
  private String appID;
  private String deviceID;
  private String manufacturer = Build.MANUFACTURER;
  private String model = Build.MODEL;
  private String os = "Android";
  private String version = Build.VERSION.RELEASE;
  private String sdk_version = "1.1.0";

  private static DeviceInfo deviceInfo;
  private static boolean isSuccessAdid = false;

  private DeviceInfo() {
  }

  /**
   * Sets only deviceID; appID stays null, and the other fields keep their Build-based or fixed
   * defaults.
   */
  DeviceInfo(Context context, String _adid) {
    // Fall back to the stored ADID when none is given
    if (TextUtils.isEmpty(_adid)) {
      deviceID = PrefStore.getInstance(context).getAdid();
    } else {
      deviceID = _adid;
    }
  }

  /**
   * The fallback is not cached, so each call made before initialize's callback has run returns a
   * separate object whose deviceID is null.
   */
  public static DeviceInfo getDeviceInfo() {
    if (deviceInfo != null) {
      return deviceInfo;
    } else {
      return new DeviceInfo();
    }
  }

  public static DeviceInfo getDeviceInfo(Context context, String _adid) {
    return new DeviceInfo(context, _adid);
  }

  /**
   * The lock covers only the null check and the fetch request. deviceInfo is assigned inside the
   * callback, so if AdidHelper calls back later, deviceInfo is still null when this returns, and a
   * second call made before then starts another fetch.
   */
  public static synchronized void initialize(final Context context) {
    if (deviceInfo == null) {
      AdidHelper.fetchAdid(context, new AdidHelper.AdidCallback() {
        @Override
        public void onAdidReceived(final String adid) {
          deviceInfo = new DeviceInfo(context, adid);
        }
      });
    }
  }

  /**
   * Is true only after initialize's callback has stored an instance and that instance has a
   * non-empty deviceID.
   */
  public static boolean isUseAdid() {
    return (deviceInfo != null && !TextUtils.isEmpty(deviceInfo.getDeviceID()));
  }

  public String getAppID() {
    return appID;
  }

  public String getDeviceID() {
    return deviceID;
  }

  public String getManufacturer() {
    return manufacturer;
  }

  public String getModel() {
    return model;
  }

  public String getOs() {
    return os;
  }

  public String getSdkVersion() {
    return sdk_version;
  }

  public String getVersion() {
    return version;
  }

  public void setAppID(String appID) {
    this.appID = appID;
  }

  public void setDeviceID(String deviceID) {
    this.deviceID = deviceID;
  }

  public void setManufacturer(String manufacturer) {
    this.manufacturer = manufacturer;
  }

  public void setModel(String model) {
    this.model = model;
  }

  public void setOs(String os) {
    this.os = os;
  }

  public void setSdkVersion(String sdk_version) {
    this.sdk_version = sdk_version;
  }

  public void setVersion(String version) {
    this.version = version;
  }

  /**
   * Writes AdidHelper.packageName under appID, not this object's appID field. A JSONException
   * gives null instead of being thrown.
   */
  public String toJson() {
    JSONObject jsonObject = new JSONObject();
    try {
      jsonObject.put("deviceId", getDeviceID());
      jsonObject.put("manufacturer", getManufacturer());
      jsonObject.put("model", getModel());
      jsonObject.put("os", getOs());
      jsonObject.put("version", getVersion());
      jsonObject.put("sdk_version", getSdkVersion());
      jsonObject.put("appID", AdidHelper.packageName);
    } catch (JSONException e) {
      return null;
    }
    return jsonObject.toString();
  }

  /**
   * Has the same content as toJson except that the device ID key is device_id, not deviceId.
   */
  public String toOIDCJson() {
    JSONObject jsonObject = new JSONObject();
    try {
      jsonObject.put("device_id", getDeviceID());
      jsonObject.put("manufacturer", getManufacturer());
      jsonObject.put("model", getModel());
      jsonObject.put("os", getOs());
      jsonObject.put("version", getVersion());
      jsonObject.put("sdk_version", getSdkVersion());
      jsonObject.put("appID", AdidHelper.packageName);
    } catch (JSONException e) {
      return null;
    }
    return jsonObject.toString();
  }

  @Override
  public String toString() {
    return "DeviceInfo{" + "deviceID='" + deviceID + '\'' + ", manufacturer='" + manufacturer + '\'' + ", model='"
        + model + '\'' + ", os='" + os + '\'' + ", version='" + version + '\'' + ", sdk_version='" + sdk_version
        + '\'' + '}';
  }
}
