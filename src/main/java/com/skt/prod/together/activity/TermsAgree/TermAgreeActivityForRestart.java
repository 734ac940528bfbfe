/*
 * Handles re-agreement when the service terms change for a user who has already been set up.
 * startForRestart checks the terms and opens this activity with the caller's action and data
 * copied over. refreshTermsState checks only when TermsManager has no agree data, and then only
 * posts a notification; onCreate cancels that notification. After the fragment confirms, it calls
 * next(), which refreshes the access token with the saved cid. Depending on the isGoHome extra
 * that startRestart set, the flow then either advances StartStateManager or opens MainActivity.
 */
package com.skt.prod.together.activity.TermsAgree;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.skt.prod.together.R;
import com.skt.prod.together.activity.Main.MainActivity;
import com.skt.prod.together.application.NextStep;
import com.skt.prod.together.application.StartStateManager;
import com.skt.prod.together.group.TRTCGroupSessionService;
import com.skt.prod.together.service.AccessTokenManager;
import com.skt.prod.together.service.ProfileManager;
import com.skt.prod.together.service.TermsManager;
import com.skt.prod.together.utils.AndroidUtils;
import com.skt.trtc.TrtcLog;
import com.skt.trtc.utils.CommonUtils;

public class TermAgreeActivityForRestart extends TermAgreeActivity implements NextStep {

    /**
     * Read once from the isGoHome extra in onCreate. True sends a successful update to
     * MainActivity and finishes; false hands control back to StartStateManager.
     */
    private boolean goHome = false;
    public static void startForRestart(final Activity activity, final TermAgreeActivityForRestart.OnCompleteListener listener) {
        TermsManager.getInstance().checkServiceTerms(new TermsManager.TermsCallback() {
            @Override
            public void onResult(boolean success, int result) {
                if (success) {
                    // A non-zero success result means new terms need agreement. The flag passed to
                    // startRestart is true exactly when a listener was given, so only listener
                    // callers get the isGoHome extra; those callers stay open and are told through
                    // onComplete.
                    if(result != 0) {
                        startRestart(activity, listener == null ? false : true);
                        if(listener != null) {
                            listener.onComplete();
                        } else {
                            activity.finish();
                        }
                    } else {
                        // Result 0 without a listener marks start-up as ended, advances it from
                        // the caller and finishes the caller. With a listener nothing happens, and
                        // onComplete is not called.
                        if( listener == null ) {
                            StartStateManager.getInstance().setState(StartStateManager.StartState.STATE_END);
                            StartStateManager.getInstance().advance(activity);
                            activity.finish();
                        }
                    }
                } else {
                    // Same mapping as TermAgreeActivity.checkAndStart: 1 is the network error
                    // bound to the activity, 2 and any other code show a message only.
                    if (result == 1) {
                        AndroidUtils.showFatalError(activity, R.string.check_network_status);
                    } else if (result == 2) {
                        AndroidUtils.showFatalErrorMessage(R.string.need_more_data);
                    } else {
                        AndroidUtils.showFatalErrorMessage(R.string.unknown_failed);
                    }
                }
            }
        });
    }

    public static void refreshTermsState() {
        // Queries the server only when TermsManager.checkAgreeData returns false; otherwise the
        // method does nothing.
        if( isNotConnected() ) {
            TermsManager.getInstance().checkServiceTerms(new TermsManager.TermsCallback() {
                @Override
                public void onResult(boolean success, int result) {
                    if (success) {
                        // A pending agreement here only posts a notification instead of opening
                        // the screen. Failures show a message without any activity.
                        if (result != 0) {
                            TRTCGroupSessionService.getInstance().showTermsNotification();
                        }
                    }
                    else {
                        if (result == 1) {
                            AndroidUtils.showFatalErrorMessage(R.string.check_network_status);
                        } else if (result == 2) {
                            AndroidUtils.showFatalErrorMessage(R.string.need_more_data);
                        } else {
                            AndroidUtils.showFatalErrorMessage(R.string.unknown_failed);
                        }
                    }
                }
            });
        }
    }

    // 콜백 인터페이스 정의
    public interface OnCompleteListener {
        void onComplete();
    }

    /**
     * Returns the negation of TermsManager.checkAgreeData.
     */
    public static boolean isNotConnected() {
        return !TermsManager.getInstance().checkAgreeData();
    }

    public static void startRestart(Activity activity, boolean finishWhenSuccess) {
        Intent intent = new Intent(activity, TermAgreeActivityForRestart.class);
        // The caller's action is copied only when non-null, and its data whenever it has an
        // intent, so both travel with the new launch.
        Intent srcIntent = activity.getIntent();
        if (srcIntent != null && srcIntent.getAction() != null) {
            intent.setAction(srcIntent.getAction());
        }
        if (activity.getIntent() != null) {
            intent.setData(activity.getIntent().getData());
        }

        // Only a true flag adds the extra; when the extra is absent, onCreate reads it back as
        // false.
        if(finishWhenSuccess == true){
            intent.putExtra("isGoHome", true);
        }

        activity.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Opening the screen clears the notification that refreshTermsState may have posted.
        TRTCGroupSessionService.getInstance().cancelTermsNotification();
        goHome = getIntent().getBooleanExtra("isGoHome", false);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Later getIntent calls see the newest launch. goHome is read only in onCreate, so it
        // keeps the value from the first launch.
        setIntent(intent);
    }

    @Override
    public void next() {
        TrtcLog.debug("TermAgreeActivityForRestart", "");
        updateTerms();
    }

    private void updateTerms() {
        String savedCid = ProfileManager.getInstance().getSavedCid();
        // next() depends on a saved cid; the assertion rejects a null or empty one.
        CommonUtils.assertCondition(savedCid != null && savedCid.length() > 0);

        AccessTokenManager.getInstance().requestAccessTokenWithOptions(true, true, savedCid, new AccessTokenManager.TokenListener() {
            @Override
            public void onResult(boolean success, String cid, int statusCode, int code) {
                if (success) {
                    TrtcLog.debug("TermAgreeActivityForRestart", "updateTerms 변경된 약관 업데이트 완료 하였습니다. ");
                    AndroidUtils.showShortToastRes(TermAgreeActivityForRestart.this, R.string.terms_agree_restart_updated_terms);
                    // false: start-up is marked ended and advanced without finishing here. true:
                    // MainActivity opens and this activity finishes.
                    if(goHome == false) {
                        StartStateManager.getInstance().setState(StartStateManager.StartState.STATE_END);
                        StartStateManager.getInstance().advance(TermAgreeActivityForRestart.this);
                    } else {
                        MainActivity.start(TermAgreeActivityForRestart.this, null);
                        finish();
                    }
                } else {
                    // On failure only a toast is shown, and the user stays on the agreement
                    // screen.
                    AndroidUtils.showShortToastRes(TermAgreeActivityForRestart.this, R.string.common_error);
                }
            }
        });

    }

}
