/*
 * Holds the device fields placed in the OIDC device_info value. It takes the device ID from its
 * constructor and reads manufacturer, model and OS version from Build when constructed. Every
 * field can be replaced through a setter, and toString is the only output.
 */
package com.skplanet.fido.uaf.tidclient.uafmessage.transport.common;

/**
 * OIDC의 device_info 값에 사용되는 데이터
 */

public class OIDCDeviceInfo {
  private String device_id;
  private String manufacturer = android.os.Build.MANUFACTURER;
  private String model = android.os.Build.MODEL;
  private String os = "Android";
  private String version = android.os.Build.VERSION.RELEASE;
  private String sdk_version = "1.1.0";

  /**
   * The device ID is stored as given, so null or empty passes through unchanged.
   */
  public OIDCDeviceInfo(String deviceId) {
    device_id = deviceId;
  }

  public String getDeviceID() {
    return device_id;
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

  public void setDeviceID(String deviceID) {
    this.device_id = deviceID;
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

  @Override
  public String toString() {
    return "OIDC DeviceInfo{" + "device_id='" + device_id + '\'' + ", manufacturer='" + manufacturer + '\'' + ", model='"
        + model + '\'' + ", os='" + os + '\'' + ", version='" + version + '\'' + ", sdk_version='" + sdk_version
        + '\'' + '}';
  }
}
