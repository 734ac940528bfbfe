/*
 * Runs the welcome step of sign-in through a shared single sign-on manager. The manager is
 * initialised when the view is created, the login button is enabled once it is ready, and a click
 * starts a fresh login after two short main-thread delays. When login finishes, the shared
 * listener sends phones through a subscription check and other devices straight to the
 * inactive-account check. Subscriber or number mismatches open follow-up fragments, which report
 * back through onHostResult with integer message codes. The listener is added before each login
 * and removed after a result, on reset and in onDestroy, and a saved subscriber id survives
 * recreation to reopen one follow-up fragment.
 */
package com.skt.prod.together.activity.Login.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.base.activity.BaseFragmentActivity;
import app.sso.tid.TidSsoManager;
import com.skt.prod.together.R;
import com.skt.prod.together.service.AuthManager;
import com.skt.prod.together.service.TidInfoManager;
import com.skt.prod.together.service.AccessTokenManager;
import com.skt.prod.together.service.ZalviTiaClientManager;
import com.skt.prod.together.utils.AndroidUtils;
import com.skt.prod.together.utils.OnClickNoDuplicateListener;
import com.skt.prod.together.utils.PhoneNumberHelper;
import com.skt.prod.together.activity.view.AlertDialogHelper;
import com.skt.prod.together.nugu.NuguManager;
import com.skt.trtc.TrtcLog;
import com.skt.trtc.EngineFactory;
import com.skt.trtc.utils.ThreadUtils2;

import java.util.Objects;

public class WelcomeTidFragment extends LoginBaseFragment {

    /**
     * Set in initView but also touched by the init callback registered in onCreateView, which can
     * fire while this is still null, hence the null checks there.
     */
    private LinearLayout loginButton;

    /**
     * Singleton shared beyond this fragment, so the listener and init callback placed on it are
     * detached in onDestroy.
     */
    private final TidSsoManager loginManager = TidSsoManager.getInstance();

    /**
     * Codes that child fragments pass back to onHostResult; they are boxed Integers, so they are
     * compared with equals rather than ==.
     */
    static final Integer MSG_START_LOGIN = 1;
    static final Integer MSG_SHOW_MDN_SWITCH = 2;
    public static final Integer MSG_NEXT_STEP = 3;

    /**
     * Non-null at onCreateView means the used-TID-for-number fragment must be shown; it is cleared
     * right after so it opens only once, and it is written into saved state so it survives
     * recreation.
     */
    private String savedSubsId = null;

    /**
     * A failed request (succeed false) returns silently and leaves the user on this screen. Active
     * accounts move on: phones advance and unregister, and other devices continue to auth-code
     * verification. Inactive accounts get a fragment on phones or a dialog elsewhere.
     */
    private void checkInactiveAccount() {
        AuthManager.getInstance().checkInactiveAccount(getActivity(), new AuthManager.InactiveAccountListener() {
            @Override
            public void onResult(boolean succeed, boolean isActive) {
                TrtcLog.debug("WelcomeTIDFragment", "doCheckInactiveAccount succeed: " + succeed + ", isActive: " + isActive);

                if (!succeed) {
                    return;
                }

                if (isActive) {
                    if (AndroidUtils.isPhone()) {
                        next();
                        unregisterFromActivity();
                    } else {
                        requestAuthCodeForPc();
                    }
                } else {
                    if (AndroidUtils.isPhone()) {
                        InactiveAccountFragment fragment = new InactiveAccountFragment();
                        BaseFragmentActivity.addStatic(getActivity(), fragment);
                    } else {
                        AndroidUtils.showInactiveDialog(getActivity());
                    }
                }
            }
        });
    }

    /**
     * Phone path after a successful login: fetches TID info, then compares the manager's ids with
     * the app's own. The subscriber-id check runs first, so if both the subscriber id and the
     * number differ, only the TID selection fragment opens. Null or empty values on the manager
     * side skip their check, and the flow falls through to the inactive-account check.
     */
    private void checkSubscriptionAndProceed() {
        TidInfoManager.getInstance().requestTidInfo(new TidInfoManager.AuthCallback() {
            @Override
            public void onResult(boolean succeed) {
                // The login result has been handled at this point, so the listener is dropped
                // before branching.
                loginManager.removeListener(loginListener);

                if (succeed) {
                    String myMdn = AuthManager.getInstance().getMyMdn();
                    String otherMdn = TidSsoManager.getInstance().getSsoSessionId();
                    String subsId = TidSsoManager.getInstance().getLoginId();
                    String otherSubsId = TidSsoManager.getInstance().getSubsId();

                    TrtcLog.debug("WelcomeTIDFragment", "onFinishLogin myMDN " + myMdn + ", otherMDN: " + otherMdn + ", SubsId " + subsId +
                            ", otherSubsId: " + otherSubsId);

                    if (otherSubsId != null && !otherSubsId.isEmpty() &&
                            otherSubsId.compareTo(subsId) != 0) {
                        LoginBaseFragment fragment = new LoginSelectTidFragment();
                        fragment.setListener(WelcomeTidFragment.this);
                        BaseFragmentActivity.addStatic(getActivity(), fragment);
                    } else if (otherMdn != null && !otherMdn.isEmpty() && otherMdn.compareTo(myMdn) != 0) {
                        LoginBaseFragment fragment = new LoginUsedNumberForTidFragment();
                        fragment.setListener(WelcomeTidFragment.this);
                        BaseFragmentActivity.addStatic(getActivity(), fragment);
                    } else {
                        checkInactiveAccount();
                    }
                } else {
                    AndroidUtils.showFatalError(getActivity(), R.string.common_error);
                }
            }
        });
    }

    /**
     * Non-phone path: sends the manager's auth key and ID token for verification. On success it
     * opens the code-entry fragment with both the normalised and the raw own number. Result code
     * 30014 shows the log-in-on-mobile-first message, and any other failure shows the
     * network-status error.
     */
    private void requestAuthCodeForPc() {
        AuthManager.getInstance().verifyAuthCode(TidSsoManager.getInstance().getAuthKey(),
                TidSsoManager.getInstance().getIdToken(),
                new AuthManager.AuthResultListener() {
                    @Override
                    public void onResult(boolean succeed, int s_ret, int retCode) {
                        TrtcLog.debug("WelcomeTIDFragment", "doRequestAuthCodeForPC succeed: " + succeed + ", retCode: " + retCode);
                        loginManager.removeListener(loginListener); // don't need anymore

                        if (succeed) {
                            String myMdn = AuthManager.getInstance().getMyMdn();
                            String normalizedMdn = PhoneNumberHelper.getInstance().normalizeNumber("" + myMdn);

                            InputCodeFragment fragment = new InputCodeFragment();
                            fragment.setListener(WelcomeTidFragment.this);
                            fragment.setLoginArgs(normalizedMdn, myMdn, "", null);
                            BaseFragmentActivity.addStatic(getActivity(), fragment);
                        } else if (retCode == 30014) {
                            // A dialog needs a context; if the fragment is detached, the same
                            // message goes out through showFatalErrorAndExit instead.
                            Context context = getContext();
                            if (context != null) {
                                AlertDialogHelper dlg = new AlertDialogHelper(context);
                                dlg.setMessageText(getString(R.string.login_fail_need_to_login_on_mobile_first, getString(ZalviTiaClientManager.getInstance().getClientNameResId())));
                                dlg.addButtonByResId(R.string.common_dialog_done, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        AndroidUtils.showFatalErrorMessage(0);
                                    }
                                });
                                dlg.show();
                            } else {
                                AndroidUtils.showFatalErrorAndExit(getString(R.string.login_fail_need_to_login_on_mobile_first, getString(ZalviTiaClientManager.getInstance().getClientNameResId())));
                            }
                        } else {
                            AndroidUtils.showFatalError(WelcomeTidFragment.this.getActivity(), R.string.check_network_status);
                        }
                    }
                });
    }

    /**
     * Pairs with restoreState under the same key, so a pending subscriber id is not lost when the
     * fragment is recreated.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        TrtcLog.debug("WelcomeTIDFragment", "");

        outState.putString("SAVE_INSTANCE_KEY_SUBS_ID", savedSubsId);
    }

    /**
     * Clears the SSO session and stops listening before advancing, so a late onFinishLogin cannot
     * pull the user back into the TID flow.
     */
    private void resetLoginAndNext() {
        TidSsoManager.getInstance().clearSession();
        TidSsoManager.getInstance().removeListener(loginListener);

        next();
    }

    /**
     * The message depends on whether the app already holds a subscriber id: a non-empty id gets
     * the clear warning, and otherwise the normal warning. Cancel has no handler and only closes
     * the dialog, while done resets and advances.
     */
    private void showResetTidDialog() {
        Context ctx = getContext();
        if (ctx == null)
            return;

        AlertDialogHelper warningDlg = new AlertDialogHelper(ctx);

        warningDlg.addButtonByResId(R.string.common_dialog_cancel, null);

        String subsId = AuthManager.getInstance().getSubsId();
        if (subsId != null && subsId.length() > 0) {
            warningDlg.setMessageText(getString(R.string.login_tid_clear_warning));
        } else {
            warningDlg.setMessageText(getString(R.string.login_tid_normal_warning));
        }

        warningDlg.addButtonByResId(R.string.common_dialog_done, v -> {
            resetLoginAndNext();
        });

        warningDlg.show();
    }

    /**
     * Two nested 20 ms main-thread posts: the first shows the progress dialog and the second
     * starts login, so the dialog is queued before the login call runs. The listener is added just
     * before resetAndLogin so that onFinishLogin has a receiver.
     */
    private void startLogin() {
        ThreadUtils2.postToMainDelayed(new Runnable() {
            @Override
            public void run() {
                showProgressDialog();
                ThreadUtils2.postToMainDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loginManager.addListener(loginListener);
                        loginManager.resetAndLogin();
                    }
                }, 20);
            }
        }, 20);
    }

    @Override
    public void onInitView() {}

    /**
     * A null bundle leaves savedSubsId as it is, including any value set through setSavedSubsId.
     */
    @Override
    protected void restoreState(Bundle state) {
        super.restoreState(state);

        if (state != null) {
            savedSubsId = state.getString("SAVE_INSTANCE_KEY_SUBS_ID", null);
        }
    }

    @Override
    protected void initView() {
        super.initView();

        // The shared header from the base layout is not used on this screen.
        rootView.findViewById(R.id.layout_base_header).setVisibility(View.GONE);

        // for tablet
        if (AndroidUtils.isTablet()) {
            LinearLayout mobile = (LinearLayout) findViewById(R.id.layout_for_mobile);
            // requireNonNull makes a layout that lacks this container fail right away with an
            // exception.
            Objects.requireNonNull(mobile).setVisibility(View.GONE);

            TextView textView = rootView.findViewById(R.id.tv_login_tid_welcome_pad);
            // The string resource holds HTML markup; flag 0 selects legacy parsing mode.
            textView.setText(androidx.core.text.HtmlCompat.fromHtml(getString(R.string.login_tid_welcome_pad2), 0));
        } else {
            LinearLayout tablet = (LinearLayout) findViewById(R.id.layout_for_tablet);
            Objects.requireNonNull(tablet).setVisibility(View.GONE);

            TextView textView = rootView.findViewById(R.id.tv_login_tid_welcome);
            textView.setText(androidx.core.text.HtmlCompat.fromHtml(getString(R.string.login_tid_welcome11), 0));
            textView = rootView.findViewById(R.id.tv_login_tid_welcome_info2);
            textView.setText(androidx.core.text.HtmlCompat.fromHtml(getString(R.string.login_tid_welcome_info21), 0));
        }

        loginButton = (LinearLayout) rootView.findViewById(R.id.llBottomButtonLoginTid);
        // Starts enabled only if the manager was already initialised; otherwise the init callback
        // enables it later, or keeps it disabled on failure.
        loginButton.setEnabled(loginManager.isInited());
        loginButton.setOnClickListener(new OnClickNoDuplicateListener() {
            @Override
            public void onSingleClick(View v) {
                startLogin();
            }
        });

        TextView btnNotLogin = (TextView) rootView.findViewById(R.id.llBottomButtonWithoutLogin);
        // Skipping TID login is offered only on non-tablet devices when no user is logged in yet.
        if (AndroidUtils.isTablet() || AuthManager.getInstance().isLoggedIn()) {
            btnNotLogin.setVisibility(View.GONE);
        } else {
            btnNotLogin.setOnClickListener(new OnClickNoDuplicateListener() {
                @Override
                public void onSingleClick(View v) {
                    showResetTidDialog();
                }
            });
        }

        // Home button shown only on Nugu devices.
        if (NuguManager.getInstance().isNuguDevice()) {
            ImageView home = (ImageView) findViewById(R.id.btn_nugu_home);
            home.setVisibility(View.VISIBLE);
            home.setOnClickListener(new OnClickNoDuplicateListener() {
                @Override
                public void onSingleClick(View v) {
                    NuguManager.getInstance().goHome();
                }
            });
        }
    }

    /**
     * Any other click is only forwarded to the host activity.
     */
    @Override
    public void onClick2(View v) {
        notifyActivity();
    }

    /**
     * Handles codes sent by child fragments. A null result is ignored, a non-Integer result raises
     * a ClassCastException that is caught and only printed, and unknown integers fall through with
     * no action. NEXT_STEP notifies the activity before advancing.
     */
    @Override
    public void onHostResult(Object result) {
        if (result == null) {
            return;
        }

        try {
            Integer msg = (Integer) result;

            if (MSG_START_LOGIN.equals(msg)) {
                startLogin();
            } else if (MSG_SHOW_MDN_SWITCH.equals(msg)) {
                LoginBaseFragment fragment = new LoginUsedNumberForTidFragment();
                fragment.setListener(this);
                BaseFragmentActivity.addStatic(getActivity(), fragment);
            } else if (MSG_NEXT_STEP.equals(msg)) {
                notifyActivity();
                next();
            }
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRightClick(View v) {
    }

    @Override
    public void initViews() {
    }

    @Override
    public void setupListeners() {
        // Back is hidden, so this step cannot be left through the header back control.
        setBackVisibility(View.GONE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * The init callback is set before initTid is called, so the init result has a receiver.
     * initTid runs only when the manager is not yet initialised. If the fragment was already
     * created, the listener is re-added so a login that is still running can report back to it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        TrtcLog.debug("WelcomeTIDFragment", "WelcomeTIDFragment isInit " + loginManager.isInited());
        loginManager.setInitCallback(new TidSsoManager.InitCallback() {
            @Override
            public void onInitResult(boolean succeed) {
                // On failure, phones get a toast and a disabled button. Other devices finish every
                // activity in the task and show a fatal message.
                if (succeed) {
                    if (loginButton != null) {
                        loginButton.setEnabled(true);
                    }
                } else {
                    if (AndroidUtils.isPhone()) {
                        AndroidUtils.showShortToastRes(getActivity(), R.string.common_error);

                        if (loginButton != null) {
                            loginButton.setEnabled(false);
                        }
                    } else {
                        Objects.requireNonNull(getActivity()).finishAffinity();
                        AndroidUtils.showFatalErrorMessage(R.string.unknown_failed);
                    }
                }
            }
        });
        if (!loginManager.isInited()) {
            loginManager.initTid(getActivity());
        }

        if (isAlreadyCreated()) {
            loginManager.addListener(loginListener);
        }

        setContentViewView(inflater.inflate(R.layout.welcome_tid_fragment, container, false));

        TrtcLog.debug("WelcomeTIDFragment", "WelcomeTIDFragment check mSubsId " + savedSubsId);
        // Consumes the id set by restoreState or setSavedSubsId, opening the follow-up fragment
        // once.
        if (savedSubsId != null) {
            LoginBaseFragment fragment = new LoginUsedTidForNumberFragment();
            fragment.setListener(this);
            BaseFragmentActivity.addStatic(getActivity(), fragment);
            savedSubsId = null;
        }

        return rootView;
    }

    /**
     * Detaches both hooks from the singleton so it holds no reference to this destroyed fragment.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        TrtcLog.debug("WelcomeTIDFragment", "");

        loginManager.removeListener(loginListener);
        loginManager.setInitCallback(null);
    }

    /**
     * Shared by every login attempt started here; session changes are ignored.
     */
    private final TidSsoManager.SsoListener loginListener = new TidSsoManager.SsoListener() {
        @Override
        public void onSessionChanged() {
        }

        @Override
        public void onFinishLogin(boolean result, String errorCode, String errorDesc) {
            // Runs first, so the progress dialog shown by startLogin closes on both success and
            // failure.
            dismissProgressDialog();
            TrtcLog.debug("WelcomeTIDFragment", "onFinishLogin result: " + result + ", errorCode: " + errorCode + ", errorDesc: " + errorDesc);

            if (result) {
                // Marks a TID login as in progress with the value 1 before the account checks
                // start.
                AccessTokenManager.getInstance().setTidLoginInProgress(1);

                if (AndroidUtils.isPhone()) {
                    checkSubscriptionAndProceed();
                } else {
                    checkInactiveAccount();
                }
            } else {
                // Only codes 1003 and 1004 show the network-status dialog. Other failures show
                // nothing to the user apart from the debug-mode toast.
                if (errorCode.equals("1003") || errorCode.equals("1004")) {
                    AndroidUtils.showErrorDialog(WelcomeTidFragment.this.getActivity(), R.string.check_network_status, false);
                }
                if (EngineFactory.debugMode) {
                    AndroidUtils.showShortToast(getActivity(), "DEBUG. errorCode: " + errorCode + ", errorDesc: " + errorDesc);
                }
            }
        }
    };

    /**
     * Set before the view is created to make onCreateView open the used-TID-for-number fragment.
     */
    public void setSavedSubsId(String subsId) {
        this.savedSubsId = subsId;
    }

    /**
     * Closes any progress dialog when the fragment pauses, so it does not stay on screen while the
     * fragment is in the background.
     */
    @Override
    public void onPause2() {
        super.onPause2();
        TrtcLog.debug("WelcomeTIDFragment", "onPause()");

        dismissProgressDialog();
    }

}
