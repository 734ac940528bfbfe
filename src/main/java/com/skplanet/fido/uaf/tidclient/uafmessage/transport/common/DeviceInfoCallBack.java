/*
 * Callback type whose default callback does nothing; subclasses override it.
 */
package com.skplanet.fido.uaf.tidclient.uafmessage.transport.common;

public abstract class DeviceInfoCallBack {
  public void callback(DeviceInfo deviceInfo) {
  };
}
