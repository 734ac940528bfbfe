/*
 * Runs app startup as a singleton state machine. Each call to advance() takes the activity that is
 * currently showing and moves through permission check, login, terms re-agreement and wrap-up. A
 * step either opens that step's screen and returns with the state unchanged, or moves the state
 * forward and continues in the same call. The wrap-up opens an outgoing call or MainActivity.
 * State and savedBundle live in the singleton, so they carry over across activities.
 * resetAllAndRestart() puts the state back to STATE_PERMISSION, clears stored auth, push, contact
 * and terms data, and relaunches the intro. advance() must run on the main thread.
 */
package com.skt.prod.together.application;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.skt.prod.together.R;
import com.skt.prod.together.activity.Login.LoginActivity;
import com.skt.prod.together.activity.Main.MainActivity;
import com.skt.prod.together.activity.Permission.PermissionActivity;
import com.skt.prod.together.activity.TermsAgree.TermAgreeActivityForRestart;
import com.skt.prod.together.contact.provider.ContactDbManager;
import com.skt.prod.together.contact.provider.SeoroContactDB;
import com.skt.prod.together.group.ArContentsHelper;
import com.skt.prod.together.group.GroupSessionHandler;
import com.skt.prod.together.group.ReEnterManager;
import com.skt.prod.together.intro.IntroActivity;
import com.skt.prod.together.nugu.NuguManager;
import com.skt.prod.together.service.ZalviTiaClientManager;
import com.skt.prod.together.service.PcidManager;
import com.skt.prod.together.service.RegisterPushTokenManager;
import com.skt.prod.together.service.RoomConfigManager;
import com.skt.prod.together.service.TermsManager;
import com.skt.prod.together.service.TidAuthManager;
import com.skt.prod.together.service.TidInfoManager;
import com.skt.prod.together.telecom.ZalviTiaCallManager;
import com.skt.prod.together.utils.AndroidUtils;
import com.skt.prod.together.utils.TLifecycleObserver;
import com.skt.trtc.TrtcLog;
import com.skt.trtc.session.GroupSession;
import com.skt.trtc.utils.ThreadUtils2;

import app.sso.tid.TidSsoManager;

import java.util.ArrayList;

public class StartStateManager {
    /**
     * Extras handed to MainActivity in the wrap-up step; set to null after that one use so a later
     * pass does not reuse them. The outgoing-call path leaves them in place.
     */
    private Bundle savedBundle;
    /**
     * Only setState() writes this. Because the instance is process-wide, the value survives from
     * one activity to the next until reset.
     */
    private StartState state = StartState.STATE_PERMISSION;

    // region singleton
    private StartStateManager() {
    }

    public static StartStateManager getInstance() {
        return StartStateManager.InstanceHolder.instance;
    }

    /**
     * Holder idiom: the JVM creates the instance on the first getInstance() call, and class
     * initialisation makes that creation thread-safe.
     */
    private static class InstanceHolder {
        @SuppressLint("StaticFieldLeak")
        private static final StartStateManager instance = new StartStateManager();
    }
    // endregion singleton
    public enum StartState {
        /**
         * advance() acts only on PERMISSION, LOGIN, TERMS_REAGREE and END; with any other value it
         * does nothing beyond logging.
         */
        STATE_PERMISSION, STATE_SELECT_CLIENT, STATE_LOGIN, STATE_TERMS_AGREE,
        STATE_PROFILE, STATE_TERMS_REAGREE, STATE_END
    }

    public void advance(Activity prevActivity) {
        // Checked here because the method starts activities and writes state that has no
        // synchronisation.
        ThreadUtils2.checkMainThread();

        TrtcLog.debug("StartStateManager", "mState:" + state + ", prevActivity: " + prevActivity);
        // Activity is null.
        if (prevActivity == null) {
            TrtcLog.error("StartStateManager", "Activity is null");
            return;
        }

        // 1. 권한
        if (state == StartState.STATE_PERMISSION) {
            TrtcLog.debug("StartStateManager", "StartStateManager STATE_PERMISSION ");

            /*== 퍼미션 체크 및 요청 ==*/
            if (PermissionActivity.isPermissionMissing()) {
                PermissionActivity.launch(prevActivity);
                prevActivity.finish();
            } else {
                setState(StartState.STATE_LOGIN);
            }
        }

        // 2. 로그인
        if (state == StartState.STATE_LOGIN) {
            TrtcLog.debug("StartStateManager", "StartStateManager STATE_LOGIN " + "hasAuthorized: " + TidAuthManager.getInstance().hasAuthorized());
            // When not authorised, LoginActivity is shown and the state stays LOGIN.
            if (!TidAuthManager.getInstance().hasAuthorized()) {
                LoginActivity.start(prevActivity);
                prevActivity.finish();
            } else {
                // When already authorised, the work item's callback carries the flow on. Success
                // or skip moves to TERMS_REAGREE and calls advance() again with the same activity.
                // Failure goes to reset(true), which shows the invalid-auth toast and restarts
                // from the intro.
                LoginActivity.startWorkItem(prevActivity, new LoginActivity.WorkItemCallback() {
                    @Override
                    public void onSkipped() {
                        TrtcLog.debug("StartStateManager", "");
                        setState(StartState.STATE_TERMS_REAGREE);
                        advance(prevActivity);
                    }

                    @Override
                    public void onFinished(boolean success) {
                        TrtcLog.debug("StartStateManager", "result: " + success);
                        if (success) {
                            setState(StartState.STATE_TERMS_REAGREE);
                            advance(prevActivity);
                        } else {
                            StartStateManager.getInstance().reset(true);
                        }
                    }
                });
            }
            // This frame never reaches the wrap-up from the login step; the flow continues only
            // through the callback's nested advance() or through LoginActivity.
            return;
        } else if (state == StartState.STATE_TERMS_REAGREE) {
            // 3. 재동의
            if (TermAgreeActivityForRestart.isNotConnected()) {
                TermAgreeActivityForRestart.startForRestart(prevActivity, null);
            } else {
                setState(StartState.STATE_END);
                advance(prevActivity);
                prevActivity.finish();
                // The inner advance() ran the wrap-up already; falling through would run it twice.
                return;
            }
        }

        // 4. wrap up 비즈니스 로직 처리
        if (state == StartState.STATE_END) {

            TrtcLog.debug("StartStateManager", "StartStateManager STATE_END, prevActivity: " + prevActivity);

            // Contact observers are registered only here, once every startup step has passed.
            SeoroContactDB.getInstance().registerContactsObservers();

            // If isZalviTiaIntent accepts prevActivity, an outgoing call is started and its
            // outcome arrives in callListener. Otherwise MainActivity opens with the saved extras.
            if (ZalviTiaCallManager.getInstance().isZalviTiaIntent(prevActivity)) {
                ZalviTiaCallManager.getInstance().startOutgoingCall(prevActivity, callListener);
            } else {
                MainActivity.start(prevActivity, savedBundle);
                savedBundle = null;
            }
            prevActivity.finish();
        }
    }

    /**
     * Maps each call failure code to a toast. The two codes EMPTY_UID_ID_LIST and
     * CANNOT_CALL_RESUSER instead reopen MainActivity with the unknown numbers. The given activity
     * is finished for every result.
     */
    public ZalviTiaCallManager.CallResultListener callListener = new ZalviTiaCallManager.CallResultListener() {
        @Override
        public void onResult(Activity activity, int result, ArrayList<String> unknownNumberList) {

            switch (result) {
                case ZalviTiaCallManager.RESULT_FAILED_INTERNET_DISCONNECT:
                    AndroidUtils.showShortToastRes(activity, R.string.check_network_status);
                    break;
                case ZalviTiaCallManager.RESULT_FAILED_MEET_US_MANAGER:
                case ZalviTiaCallManager.RESULT_FAILED_B2B_BASED_TM:
                case ZalviTiaCallManager.RESULT_FAILED_B2B_AUTH_KEY:
                case ZalviTiaCallManager.RESULT_FAILED_B2B_ARR_COUNT:
                case ZalviTiaCallManager.RESULT_FAILED_EMPTY_B2B_PARAM:
                    AndroidUtils.showLongToastRes(activity, R.string.setup_rejected_by_invalid_data);
                    break;
                case ZalviTiaCallManager.RESULT_FAILED_B2B_GROUP_KEY:
                    AndroidUtils.showLongToastRes(activity, R.string.setup_rejected_by_no_group);
                    break;
                case ZalviTiaCallManager.RESULT_FAILED_EMPTY_MEC_ID_FROM_SERVER:
                case ZalviTiaCallManager.RESULT_FAILED_EMPTY_MEC_ID:
                    AndroidUtils.showLongToastRes(activity, R.string.setup_rejected_by_no_member);
                    break;
                case ZalviTiaCallManager.RESULT_FAILED_ALREADY_HAVE_CALL:
                    AndroidUtils.showLongToastRes(activity, R.string.setup_rejected_by_zalvitia_call);
                    break;
                case ZalviTiaCallManager.RESULT_FAILED_INVALID_NETWORK_RESULT:
                    AndroidUtils.showShortToastRes(activity, R.string.common_error);
                    break;
                case ZalviTiaCallManager.RESULT_FAILED_EMPTY_UID_ID_LIST:
                case ZalviTiaCallManager.RESULT_FAILED_CANNOT_CALL_RESUSER:
                    // MainActivity receives the numbers under the key "UNKNOWN_NUMBERLIST".
                    Bundle bundle = new Bundle();
                    bundle.putStringArrayList("UNKNOWN_NUMBERLIST", unknownNumberList);
                    MainActivity.start(activity, bundle);
                    break;
                case ZalviTiaCallManager.RESULT_FAILED_EMPTY_INTENT:
                case ZalviTiaCallManager.RESULT_FAILED_INVALID_NUMBER:
                    AndroidUtils.showLongToastRes(activity, R.string.incorrect_outgoing_call_numbers);
                    break;
                // Any code not listed above, success included, shows nothing and only reaches
                // finish().
                default:
                    break;
            }

            activity.finish();
        }
    };

    /**
     * Full reset with no intent passed to the intro; isInvalidAuth only decides whether the logout
     * toast is shown.
     */
    public void reset(boolean isInvalidAuth) {
        resetAllAndRestart(isInvalidAuth, null);
    }

    /**
     * Order matters: the state goes back first, then stored data is cleared, the intro is started,
     * and the active group session is released last.
     */
    public void resetAllAndRestart(boolean isInvalidAuth, Intent intent) {
        TrtcLog.error("StartStateManager", "");

        if (isInvalidAuth) {
            // Uses the application context because no activity is passed in.
            AndroidUtils.showLongToastRes(TRTCGroupApplication.getInstance2(), R.string.logout_by_invalid_auth);
        }

        // Resetting the state first means the next advance() from the intro starts again at the
        // permission check.
        setState(StartState.STATE_PERMISSION);
        ReEnterManager.getInstance().reset();
        TidAuthManager.getInstance().clearAuthData();
        RegisterPushTokenManager.clearStoredPushData();
        TidSsoManager.getInstance().reset();
        ContactDbManager.getInstance().reset();
        TidInfoManager.getInstance().clearCid();
        ZalviTiaClientManager.getInstance().reset();
        new ArContentsHelper(TRTCGroupApplication.getInstance2()).resetSelectedItem();
        PcidManager.getInstance().clear();

        // 약관 정보값 리셋.
        TermsManager.getInstance().reset();

        new RoomConfigManager().clearAutoAccept();

        // On a Nugu device the intro is relaunched only while the app is in the foreground; in the
        // background the data is cleared but no screen opens. Other devices relaunch every time.
        if (NuguManager.getInstance().isNuguDevice()) {
            boolean visible = TLifecycleObserver.getInstance().isInForeground();
            TrtcLog.debug("NuguLog", "resetAllAndRestartApplication " + visible);
            if (visible) {
                IntroActivity.startIntroActivity(intent);
            }
        } else {
            IntroActivity.startIntroActivity(intent);
        }

        // Ends any active group session with the normal-clearing reason after all stored data is
        // gone.
        GroupSessionHandler.getInstance().releaseSession(GroupSession.CallEndReason.NORMAL_CALL_CLEARING, false);
    }

    // region getter/setter
    public void setSavedBundle(Bundle savedBundle) {
        this.savedBundle = savedBundle;
    }

    /**
     * The single place the state changes, logged so each transition can be traced.
     */
    public void setState(StartState startState) {
        TrtcLog.info("StartStateManager", "state: " + startState);
        this.state = startState;
    }
    // endregion getter/setter

}
