/*
 * Gets the Firebase messaging token and registers it with the service's device-info API, retrying
 * on failure and remembering what was last registered. requestPushToken asks Firebase for the
 * token. checkAndRegister compares the token, the user id and the API base URL with the encrypted
 * copies from the last successful upload, and calls uploadPushKey only when any of them is missing
 * or differs. uploadPushKey fetches an access token and sends the registration; on success,
 * saveRegistrationInfo stores the three values. Every failure goes through scheduleRetry, which
 * asks for the token again after one second and calls showFatalErrorAndExit once the retry count
 * passes ten.
 */
package com.skt.prod.together.service;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.skt.prod.together.R;
import com.skt.prod.together.activity.view.AlertDialogHelper;
import com.skt.prod.together.application.EncryptedPreferenceManager;
import com.skt.prod.together.application.TRTCGroupApplication;
import com.skt.prod.together.service.api.BaseResponse;
import com.skt.prod.together.service.api.RegisterDeviceInfoRequest;
import com.skt.prod.together.utils.AndroidUtils;
import com.skt.trtc.TrtcLog;
import com.skt.trtc.utils.ThreadUtils2;

public class RegisterPushTokenManager {
    private final static String TAG = "RegisterPushTokenManager";
    /**
     * Counts retries over this instance's life; a successful upload does not reset it.
     */
    private int retryCount;
    /**
     * Holds the token last passed to checkAndRegister, and this field is what saveRegistrationInfo
     * stores.
     */
    private String gcmToken;
    /**
     * Set by each requestPushToken call. Retries pass null, so only the first attempt can show the
     * Play services dialog.
     */
    private Activity activity;
    private final Context context;
    private final static String PREFERENCE_NAME = TAG;

    private final static String KEY_GCM_TOKEN = "GCM_TOKEN";
    private final static String KEY_USER_ID = "KEY_USER_ID";
    private final static String KEY_PUSH_HOST_NAME = "KEY_PUSH_HOST_NAME";

    public RegisterPushTokenManager() {

        context = TRTCGroupApplication.getInstance2().getApplicationContext();

    }

    /**
     * Wiping the stored token, host and user id makes the next checkAndRegister upload again,
     * whatever the token is.
     */
    public static void clearStoredPushData() {
        TrtcLog.warning(TAG,"");
        EncryptedPreferenceManager prefs = new EncryptedPreferenceManager(PREFERENCE_NAME);
        prefs.clearAll();
    }


    /**
     * These three values are what checkAndRegister compares against when deciding whether an
     * upload is needed.
     */
    private void saveRegistrationInfo() {
        EncryptedPreferenceManager prefs = new EncryptedPreferenceManager(PREFERENCE_NAME);
        prefs.putString2(KEY_GCM_TOKEN, gcmToken);
        prefs.putString2(KEY_PUSH_HOST_NAME, TRTCGroupApplication.getApiBaseUrl());
        prefs.putString2(KEY_USER_ID, AuthManager.getInstance().getUserId());
    }

    /**
     * A failed token request, a transport or HTTP error and a non-zero header code all lead to
     * scheduleRetry. Only a zero code stores the registration.
     */
    private void uploadPushKey(final String gcmToken) {

        TrtcLog.info(TAG, "pushKey: " + gcmToken);
        AccessTokenManager.getInstance().requestAccessToken(new AccessTokenManager.TokenListener() {

            @Override
            public void onResult(boolean success, String accessToken, int errorCode, int retCode) {
                if (success) {
                    RegisterDeviceInfoRequest registerDeviceInfoRequest = new RegisterDeviceInfoRequest();
                    AuthManager.getInstance().fillAuthInfo(registerDeviceInfoRequest, accessToken);
                    registerDeviceInfoRequest.body.mdn = AuthManager.getInstance().getMyMdn();
                    registerDeviceInfoRequest.body.deviceId = AuthManager.getInstance().buildDeviceKey(AuthManager.getInstance().getMyMdn());
                    registerDeviceInfoRequest.body.deviceIdLong = AuthManager.getInstance().getDeviceIdLong();
                    registerDeviceInfoRequest.body.userId = AuthManager.getInstance().getUserId();
                    registerDeviceInfoRequest.body.pushToken = gcmToken;

                    ApiManager.getInstance().getApi().registerDeviceInfo(registerDeviceInfoRequest).enqueue(new TServiceCallback<BaseResponse>() {

                        @Override
                        public void handleError(retrofit2.Call<BaseResponse> call, int code) {
                            scheduleRetry();
                        }

                        @Override
                        public void handleSuccess(retrofit2.Call<BaseResponse> call, retrofit2.Response<BaseResponse> response) {
                            // Runs before the code check, so either code that handleSessionError
                            // watches resets the start state before the retry is scheduled.
                            TServiceCallback.handleSessionError(response.body().header.retCode);

                            if (response.body().header.retCode != 0) {
                                scheduleRetry();
                                return;
                            }
                            saveRegistrationInfo();
                        }
                    });
                } else {
                    scheduleRetry();
                }
            }
        });
    }

    private void checkAndRegister(String gcmToken) {

        // Without a logged-in user, nothing is stored or uploaded and no retry is scheduled.
        if (!AuthManager.getInstance().isLoggedIn()) {
            TrtcLog.error(TAG,"NOT Authorized");
            return;
        }

        this.gcmToken = gcmToken;

                EncryptedPreferenceManager prefs = new EncryptedPreferenceManager(PREFERENCE_NAME);
                String storedGcmToken = prefs.getString2(KEY_GCM_TOKEN, null);
                String storedPushHostName = prefs.getString2(KEY_PUSH_HOST_NAME, null);
                String storedUserId = prefs.getString2(KEY_USER_ID, null);
                TrtcLog.debug(TAG, "storedUserId: " + storedUserId);
                TrtcLog.debug(TAG, "gcmToken: " + RegisterPushTokenManager.this.gcmToken);
                TrtcLog.debug(TAG, "storedGcmToken: " + storedGcmToken);

                // Uploads when any stored value is missing or differs from the current one. For
                // example, the same token and user id with a different API base URL still triggers
                // an upload.
                if (storedGcmToken == null || storedPushHostName == null || storedUserId == null
                        || !storedGcmToken.equals(RegisterPushTokenManager.this.gcmToken)
                        || !storedUserId.equals(AuthManager.getInstance().getUserId())
                        || !storedPushHostName.equals(TRTCGroupApplication.getApiBaseUrl())) {
                    RegisterPushTokenManager.this.uploadPushKey(RegisterPushTokenManager.this.gcmToken);
                }


                FirebaseCrashlytics.getInstance().setUserId(AuthManager.getInstance().getMyMdn()); // Crash 발생시 사용자의 전화번호를 설정한다.

    }

    /**
     * Runs on the main thread after 1000 ms. The log prints the count before it is incremented:
     * the first retry logs 0, and the eleventh logs 10 and raises the count to 11. That eleventh
     * run shows the fatal error instead of asking again, so at most ten further token requests are
     * made.
     */
    private void scheduleRetry() {

        ThreadUtils2.postToMainDelayed(new Runnable() {

            @Override
            public void run() {

                TrtcLog.error(TAG, "retryRegisterPushToken retryCount: " + retryCount++);
                if (retryCount > 10) {
                    AndroidUtils.showFatalErrorAndExit(context.getResources().getString(R.string.server_registration_failed));
                } else {
                    requestPushToken(null);
                }
            }
        }, 1000);
    }


    /**
     * Pass an Activity to allow the Play services dialog on failure; with null, a failure goes
     * straight to retry.
     */
    public void requestPushToken(Activity activity) {

        this.activity = activity;

        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<String>() {

            // When an activity is set and Play services are not available, shows a dialog that
            // cannot be dismissed and schedules no retry. The dialog's one button opens the store
            // page and kills the process. Any other failure retries.
            private void handleTokenFailure(com.google.android.gms.tasks.Task<String> task) {

              TrtcLog.error(TAG, "getInstanceId task has failed " + task.getException());

                if (RegisterPushTokenManager.this.activity != null) {
                    final int isGooglePlayServicesAvailable = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);

                    if (isGooglePlayServicesAvailable != ConnectionResult.SUCCESS) {
                        TrtcLog.error(TAG, "isGooglePlayServicesAvailable. resultCode: " + isGooglePlayServicesAvailable);

                        AlertDialogHelper alertBuilder = new AlertDialogHelper((RegisterPushTokenManager.this.activity));
                        alertBuilder.setMessageRes(R.string.need_play_service);
                        alertBuilder.setCancelable(false);
                        alertBuilder.setCanceledOnTouchOutside(false);
                        alertBuilder.addButtonByResId(R.string.common_dialog_done, new View.OnClickListener() {

                            @Override
                            public void onClick(View view) {

                                AndroidUtils.openStoreForPackage(context, "com.google.android.gms");
                                android.os.Process.killProcess(android.os.Process.myPid());
                            }
                        });
                        alertBuilder.show();
                        return;
                    }
                }
                scheduleRetry();
            }

            @Override
            public void onComplete(com.google.android.gms.tasks.Task<String> task) {
                // A successful task with a null token is handled as a failure.
                if (task.isSuccessful() && task.getResult() != null) {
                    String gcmToken = task.getResult();

                    checkAndRegister(gcmToken);
                    return;
                }
                handleTokenFailure(task);
            }
        });
    }

    public interface RegisterPushTokenListener {
        void onResult(boolean result);
    }

    /**
     * listener is called without a null check in UnregisterDeviceTokenListener and
     * UnregisterDeviceCallback, so it must not be null. Stored registration data is not cleared
     * here.
     */
    public void unregisterDevice(final RegisterPushTokenListener listener) {
        TrtcLog.info(TAG,"");

        AccessTokenManager.getInstance().requestAccessToken(new UnregisterDeviceTokenListener(this, listener));
    }
}
