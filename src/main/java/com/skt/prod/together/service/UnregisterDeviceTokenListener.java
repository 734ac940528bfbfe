/*
 * Once AccessTokenManager supplies a token, sends a device-unregistration request built from
 * AuthManager's identity values and hands the reply to UnregisterDeviceCallback.
 */
package com.skt.prod.together.service;

import com.skt.prod.together.service.api.UnRegisterDeviceInfoRequest;

class UnregisterDeviceTokenListener implements AccessTokenManager.TokenListener {

    /**
     * Read by UnregisterDeviceCallback to report the outcome.
     */
    final RegisterPushTokenManager.RegisterPushTokenListener listener;

    UnregisterDeviceTokenListener(RegisterPushTokenManager registerPushTokenManager, RegisterPushTokenManager.RegisterPushTokenListener listener) {
        this.listener = listener;
    }

    @Override
    public void onResult(boolean success, String accessToken, int errorCode, int retCode) {
        if (success) {
            // Carries the same mdn, device key, long device id and user id as registration, but no
            // push token.
            UnRegisterDeviceInfoRequest unRegisterDeviceInfoRequest = new UnRegisterDeviceInfoRequest();
            AuthManager.getInstance().fillAuthInfo(unRegisterDeviceInfoRequest, accessToken);
            unRegisterDeviceInfoRequest.body.mdn = AuthManager.getInstance().getMyMdn();
            unRegisterDeviceInfoRequest.body.deviceId = AuthManager.getInstance().buildDeviceKey(AuthManager.getInstance().getMyMdn());
            unRegisterDeviceInfoRequest.body.deviceIdLong = AuthManager.getInstance().getDeviceIdLong();
            unRegisterDeviceInfoRequest.body.userId = AuthManager.getInstance().getUserId();

            ApiManager.getInstance().getApi().unregisterDeviceInfo(unRegisterDeviceInfoRequest).enqueue(new UnregisterDeviceCallback(this));

        } else {
            // A failed token step reports false directly, without the retCode.
            listener.onResult(false);
        }
    }
}
