/*
 * Runs the verification-code step of login: it shows a countdown, sends or resends the code, fills
 * the code from a received SMS when it can, and verifies what the user types. initView wires the
 * views, onCreateView starts the countdown, and the next button calls verifyCode. verifyCode's
 * callback branches on device type and account type: to WelcomeTidFragment, to a TID lookup
 * followed by an inactive-account check, or to a forced access-token request before next().
 * remainingSeconds is shared by the timer ticks, the code watcher and the saved state, so the
 * button stays disabled once it drops below zero. Both ways of sending a code report back through
 * authCodeCallback.
 */
package com.skt.prod.together.activity.Login.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import app.base.activity.BaseFragmentActivity;

import com.skt.prod.together.R;
import com.skt.prod.together.activity.view.AlertDialogHelper;
import com.skt.prod.together.application.StartStateManager;
import com.skt.prod.together.service.AccessTokenManager;
import com.skt.prod.together.service.AuthManager;
import com.skt.prod.together.service.ZalviTiaClientManager;
import com.skt.prod.together.service.TidInfoManager;
import com.skt.prod.together.utils.AndroidUtils;
import com.skt.prod.together.utils.OnClickNoDuplicateListener;
import com.skt.prod.together.utils.PhoneNumberHelper;
import com.skt.trtc.TrtcLog;
import com.skt.trtc.utils.CommonUtils;
import com.skt.trtc.utils.ThreadUtils2;

import java.util.Timer;
import java.util.TimerTask;

public class InputCodeFragment extends LoginBaseFragment {
    private static final String TAG = "InputCodeFragment";

    // Views
    private ScrollView scrollView;
    private TextView timerText;
    private TextView timeoutText;
    private TextView errorText;
    private EditText codeEditText;
    private FrameLayout nextButton;
    // Timer
    private Timer countdownTimer;
    /**
     * Countdown length in seconds: 3 * 60 = 180, which updateTimer shows as minutes and seconds.
     */
    private static final int TIMER_LIMIT = 3 * 60;
    /**
     * Goes down by one per tick, and a value below 0 means the code has expired. It is saved and
     * restored, so a recreated screen resumes the countdown instead of starting it over.
     */
    private int remainingSeconds = TIMER_LIMIT;

    private static final String SAVE_INSTANCE_KEY_FULL_NUMBER = "SAVE_INSTANCE_KEY_FULL_NUMBER";
    private static final String SAVE_INSTANCE_KEY_PHONE_NUMBER = "SAVE_INSTANCE_KEY_PHONE_NUMBER";
    private static final String SAVE_INSTANCE_KEY_COUNTRY_CODE = "SAVE_INSTANCE_KEY_COUNTRY_CODE";
    private static final String SAVE_INSTANCE_KEY_TIMER = "SAVE_INSTANCE_KEY_TIMER";

    /**
     * phoneNumber is the text shown in the label, fullNumber is the number requestCode sends to,
     * and countryCode goes with each auth request.
     */
    private String phoneNumber;
    private String fullNumber;
    private String countryCode;

    /**
     * Replaced in autoFillCode when it is absent or no longer registered.
     */
    private SmsCodeRetriever smsHelper;

    /**
     * Used by requestCode for both the tablet request and the SMS request. On success it
     * re-enables the code field, which showCodeMismatch disables. On failure, statusCode 30005
     * picks the request-limit message, 30017 or 30006 picks the one-day-limit message, and any
     * other code picks the send-failure message.
     */
    AuthManager.AuthResultListener authCodeCallback = (boolean succeed, int resultCode, int statusCode) -> {
        dismissProgressDialog();

        if (succeed) {
            AndroidUtils.showShortToastRes(getActivity(), R.string.login_resend_code_toast);
            codeEditText.setEnabled(true);
        } else {
            TrtcLog.error(TAG, "requestAuthCode failed code: " + resultCode + ", retCode: " + statusCode);
            if (statusCode == 30005) {
                errorText.setText(R.string.login_info_request_limit);
            } else if (statusCode == 30017 || statusCode == 30006) {
                errorText.setText(R.string.login_info_request_one_day_limit);
            } else {
                errorText.setText(R.string.login_send_code_fail);
            }
            errorText.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Sends the trimmed code with countryCode. The progress dialog shown by the next button is
     * dismissed first thing in the callback, whatever the outcome.
     */
    private void verifyCode() {
        AuthManager.getInstance().requestSubscription(getInputCode(), countryCode, (boolean succeed, int resultCode, int statusCode) -> {
            dismissProgressDialog();

            if (succeed) {
                // 성공
                if (AndroidUtils.isPhone()) {
                    FragmentActivity activity = getActivity();
                    // With no activity there is nowhere to add the next fragment, so the start
                    // state is reset instead.
                    if (activity == null) {
                        StartStateManager.getInstance().reset(false);
                        return;
                    }
                    errorText.setVisibility(View.GONE);
                    if (ZalviTiaClientManager.getInstance().isZalviTia()) {
                        // The welcome fragment reports back through onHostResult, because this
                        // fragment is set as its listener.
                        WelcomeTidFragment welcomeTidFragment = new WelcomeTidFragment();
                        welcomeTidFragment.setListener(InputCodeFragment.this);
                        welcomeTidFragment.setSavedSubsId(AuthManager.getInstance().getSubsId());
                        BaseFragmentActivity.addAndClearStatic(activity, welcomeTidFragment);
                    } else if (ZalviTiaClientManager.getInstance().isSchool()) {
                        // The client is set up before getTidInfo. The flow continues to the
                        // inactive-account check only when the lookup succeeds; otherwise the
                        // start state is reset.
                        ZalviTiaClientManager.getInstance().initGwangjuClient();
                        ZalviTiaClientManager.getInstance().getTidInfo(InputCodeFragment.this.getActivity() , (boolean isSucceess, String retCode, String errorMsg) -> {
                            TrtcLog.debug(TAG, "onFinishLogin success:" + isSucceess + ", resultCode:" + retCode + ", resultMsg:" + errorMsg);
                            if (isSucceess) {
                                doCheckInactiveAccount();
                            } else {
                                TrtcLog.error(TAG, "");
                                StartStateManager.getInstance().reset(false);
                            }
                        });
                    } else {
                        // Accounts that are neither ZalviTia nor school are not expected here. The
                        // start state is reset so login starts over.
                        CommonUtils.assertCondition(false);
                        StartStateManager.getInstance().reset(false);
                    }
                } else {
                    // When AndroidUtils.isPhone is false, a forced access-token request for the
                    // stored cid decides between next() and a generic error toast.
                    AccessTokenManager.getInstance().requestForcedAccessToken(TidInfoManager.getInstance().getCid(), (succeed2, accessToken, resultCode2, statusCode2) -> {
                        if (succeed2) {
                            InputCodeFragment.this.next();
                        } else {
                            // Error
                            AndroidUtils.showShortToastRes(InputCodeFragment.this.getActivity(), R.string.common_error);
                        }
                    });
                }
            } else {
                // 30014 shows a dialog naming the client, and its done button calls
                // showFatalErrorMessage(0).
                if (statusCode == 30014) {
                    // login on the mobile device is required first
                    Context context = getContext();
                    if (context != null) {
                        AlertDialogHelper lgDialog = new AlertDialogHelper(context);
                        lgDialog.setMessageText(getString(R.string.login_fail_need_to_login_on_mobile_first, getString(ZalviTiaClientManager.getInstance().getClientNameResId())));
                        lgDialog.addButtonByResId(R.string.common_dialog_done, (View v) -> {
                            AndroidUtils.showFatalErrorMessage(0);
                        });
                        lgDialog.show();
                    } else {
                        // Without a fragment context, the message is built from the error view's
                        // context and the app exits through showFatalErrorAndExit. Returning here
                        // skips the errorText visibility change below.
                        Context viewContext = errorText.getContext();
                        AndroidUtils.showFatalErrorAndExit(viewContext.getString(R.string.login_fail_need_to_login_on_mobile_first, viewContext.getString(ZalviTiaClientManager.getInstance().getClientNameResId())));
                        return;
                    }
                } else if (statusCode == 30005) {
                    // 인증요청 한도 초과
                    errorText.setText(R.string.login_info_request_limit);
                } else if (statusCode == 30017 || statusCode == 30006) {
                    errorText.setText(R.string.login_info_request_one_day_limit);
                } else {
                    // Any other failure is treated as a wrong code: input stays locked and the
                    // timer stays stopped until the user resends.
                    showCodeMismatch();
                }

                errorText.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Called only after a successful school TID lookup. A failed check returns with no UI change.
     * An active account goes to next(); an inactive one gets InactiveAccountFragment on a phone,
     * or a dialog otherwise.
     */
    private void doCheckInactiveAccount() {
        AuthManager.getInstance().checkInactiveAccount(getActivity(), (boolean succeed, boolean isActive) -> {
            TrtcLog.debug(TAG, "doCheckInactiveAccount succeed: " + succeed + ", isActive: " + isActive);
            if (!succeed) {
                return;
            }
            if (isActive) {
                InputCodeFragment.this.next();
            } else {
                if (AndroidUtils.isPhone()) {
                    InactiveAccountFragment inactiveAccountFragment = new InactiveAccountFragment();
                    BaseFragmentActivity.addStatic(InputCodeFragment.this.getActivity(), inactiveAccountFragment);
                } else {
                    AndroidUtils.showInactiveDialog(InputCodeFragment.this.getActivity());
                }
            }
        });
    }

    private String getInputCode() {
        // Trimmed so stray spaces do not reach the server; the field's LengthFilter already caps
        // the text at 6 characters.
        return codeEditText.getText().toString().trim();
    }

    /**
     * Reuses the retriever passed in by setLoginArgs while it is still registered. A code already
     * captured is written at once; otherwise the callback writes it when it arrives. Either way
     * setText fires codeWatcher, which enables the next button for a 6-character code while time
     * remains.
     */
    private void autoFillCode() {
        if (smsHelper == null || !smsHelper.isRegistered()) {
            smsHelper = new SmsCodeRetriever();
            smsHelper.register(getActivity());
        }

        TrtcLog.debug(TAG, "");
        String otp = smsHelper.getCode();
        if (otp != null && otp.length() > 0) {
            codeEditText.setText(otp);
        } else {
            smsHelper.setCallback((String code) -> {
                codeEditText.setText(code);
            });
        }
    }

    /**
     * Locks the screen after a wrong code. resendCode is the path that shows the timer again, and
     * authCodeCallback is what re-enables the field.
     */
    private void showCodeMismatch() {
        errorText.setText(R.string.login_intput_code_not_match);
        codeEditText.setText("");
        codeEditText.setEnabled(false);
        nextButton.setEnabled(false);
        timerText.setVisibility(View.GONE);
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
    }

    /**
     * Runs on the main thread from the timer task, and once directly after each scheduling. It
     * returns early when the activity is gone, so no view is touched after destruction. Example:
     * starting at 180, the first call makes it 179 and passes 2 and 59 to the timer string. After
     * the call that passes 0 and 0, the next call drops the count to -1 and switches to the
     * timeout state.
     */
    private void updateTimer() {
        Activity activity = getActivity();
        if (activity == null || activity.isDestroyed()) {
            return;
        }

        remainingSeconds--;
        if (remainingSeconds < 0) {
            timeoutText.setVisibility(View.VISIBLE);
            timerText.setVisibility(View.GONE);
            nextButton.setEnabled(false);
            // Cancelling stops further ticks, so remainingSeconds stays at -1 and codeWatcher
            // keeps the button disabled.
            countdownTimer.cancel();
        } else {
            timerText.setText(getString(R.string.login_timer, remainingSeconds / 60, remainingSeconds % 60));
        }
    }

    /**
     * Sends a new request to fullNumber, then restarts the countdown from the full 180 seconds.
     * Clearing the field fires codeWatcher, which disables the next button until a new code is
     * entered.
     */
    private void resendCode() {
        requestCode(fullNumber);

        if (countdownTimer != null) {
            countdownTimer.cancel();
        }

        codeEditText.setText("");
        remainingSeconds = TIMER_LIMIT;
        timeoutText.setVisibility(View.GONE);
        timerText.setVisibility(View.VISIBLE);
        timerText.setText(getString(R.string.login_timer, remainingSeconds / 60, remainingSeconds % 60));

        countdownTimer = new Timer();
        // Timer ticks on its own thread, so the update is posted to the main thread because it
        // touches views. Ticks are skipped while isDetached() returns true.
        countdownTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (!isDetached()) {
                    ThreadUtils2.runOnMainThread(() -> {
                        InputCodeFragment.this.updateTimer();
                    });
                }
            }
        }, 1000, 1000);

        // This immediate call drops the count to 179 at once instead of waiting a second for the
        // first tick.
        updateTimer();
    }

    /**
     * The number is formatted to E.164 again; an empty result shows a format-error toast and sends
     * nothing. Tablets verify with the stored auth key and the client access token, while other
     * devices request an SMS to the formatted number. Both answer through authCodeCallback.
     */
    private void requestCode(String number) {
        String e164Number = PhoneNumberHelper.getInstance().formatToE164(number);
        if (e164Number.isEmpty()) {
            AndroidUtils.showShortToastRes(getContext(), R.string.login_number_format_error);
            return;
        }

        // Clears any earlier error message before the new request.
        errorText.setText("");

        if (AndroidUtils.isTablet()) {
            AuthManager.getInstance().verifyAuthCode(TidInfoManager.getInstance().getAuthKey(), ZalviTiaClientManager.getInstance().getAccessToken(), authCodeCallback);
        } else {
            AuthManager.getInstance().requestSmsAuthCode(e164Number, countryCode, authCodeCallback);
        }
    }

    /**
     * Unlike resendCode, this keeps the current remainingSeconds, so a value restored by
     * restoreState continues from where it was. If the saved key was absent the value is 0, and
     * the first updateTimer call moves straight to the timeout state.
     */
    private void startCountdown() {
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }

        codeEditText.setText("");
        timeoutText.setVisibility(View.GONE);
        timerText.setVisibility(View.VISIBLE);
        timerText.setText(getString(R.string.login_timer, remainingSeconds / 60, remainingSeconds % 60));

        countdownTimer = new Timer();
        countdownTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Posted to the main thread because updateTimer touches views; updateTimer itself
                // checks that the activity still exists.
                ThreadUtils2.runOnMainThread(() -> {
                    InputCodeFragment.this.updateTimer();
                });
            }
        }, 1000, 1000);

        updateTimer();
    }

    /**
     * Call this before the view is built, because initView puts phoneNumber into the label. The
     * retriever is shared with InputNumberFragment, and this fragment unregisters it in onDestroyView.
     */
    public void setLoginArgs(String fullNumber, String phoneNumber, String countryCode, SmsCodeRetriever smsHelper) {
        this.fullNumber = fullNumber;
        this.phoneNumber = phoneNumber;
        this.countryCode = countryCode;
        this.smsHelper = smsHelper;
    }

    @Override
    public void onInitView() {
    }

    @Override
    public void onResume() {
        super.onResume();

        // Focuses the code field each time the screen comes back to the foreground.
        codeEditText.requestFocus();
    }

    @Override
    public void initViews() {
    }

    @Override
    public void setupListeners() {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        TrtcLog.debug(TAG, "");

        outState.putString(SAVE_INSTANCE_KEY_FULL_NUMBER, fullNumber);
        outState.putString(SAVE_INSTANCE_KEY_COUNTRY_CODE, countryCode);
        outState.putString(SAVE_INSTANCE_KEY_PHONE_NUMBER, phoneNumber);
        outState.putInt(SAVE_INSTANCE_KEY_TIMER, remainingSeconds);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        setContentViewView(inflater.inflate(R.layout.login_input_code, container, false));

        startCountdown();

        // startCountdown clears the field, so a code already received is filled in again.
        if (AndroidUtils.isNotNuguActive()) {
            autoFillCode();
        }

        return rootView;
    }

    @Override
    protected void initView() {
        super.initView();

        scrollView = (ScrollView) findViewById(R.id.sv_content);
        // Posted so the scroll runs after layout, when the content height is known, moving to the
        // bottom where the field and button are.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(ScrollView.FOCUS_DOWN);
            }
        });

        TextView phoneNumberText = rootView.findViewById(R.id.tv_login_input_code1);
        // phoneNumber must already be set, by setLoginArgs or by restoreState, because it is
        // placed into the label here.
        phoneNumberText.setText(getString(R.string.login_input_code1, phoneNumber));

        TextView infoText = rootView.findViewById(R.id.tv_login_input_code2);
        infoText.setText(androidx.core.text.HtmlCompat.fromHtml(getString(R.string.login_input_code21), 0));

        codeEditText = (EditText) findViewById(R.id.et_login_code);
        // A numeric keyboard and a 6-character cap, matching the 6-character check in codeWatcher.
        codeEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
        codeEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
        codeEditText.addTextChangedListener(codeWatcher);

        timerText = rootView.findViewById(R.id.tv_timer);
        timeoutText = rootView.findViewById(R.id.tv_info_timeout);

        TextView replaySMSButton = rootView.findViewById(R.id.btn_resend_code);
        replaySMSButton.setOnClickListener(new OnClickNoDuplicateListener(500) {
            @Override
            public void onSingleClick(View v) {
                resendCode();
            }
        });

        errorText = rootView.findViewById(R.id.tv_info_error);

        TextView textView = rootView.findViewById(R.id.textViewLoginBottomButton);
        textView.setText(R.string.login_auth_number);

        nextButton = rootView.findViewById(R.id.layoutLoginBottomButton);
        // The starting state comes from whatever text the field holds when the view is built;
        // later edits go through codeWatcher.
        nextButton.setEnabled(codeEditText.getText().toString().trim().length() >= 4);

        nextButton.setOnClickListener(new OnClickNoDuplicateListener() {
            @Override
            public void onSingleClick(View v) {
                // The progress dialog shown here is dismissed in verifyCode's callback.
                if (nextButton.isEnabled()) {
                    showProgressDialog();

                    AndroidUtils.hideKeyboard(getActivity());

                    verifyCode();
                }
            }
        });

        if (AndroidUtils.isNotNuguActive()) {
            autoFillCode();
        }
    }

    /**
     * Enables the next button only for exactly 6 characters after trimming, and only while
     * remainingSeconds is 0 or more. For example, "12345", or any code after expiry, leaves it
     * disabled.
     */
    private final TextWatcher codeWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            if (editable != null) {
                String inputCode = editable.toString();
                nextButton.setEnabled(inputCode.trim().length() == 6 && remainingSeconds >= 0);
            }
        }
    };

    @Override
    protected void restoreState(Bundle savedInstanceState) {
        super.restoreState(savedInstanceState);

        // Missing strings come back as null, and a missing timer value comes back as 0.
        if (savedInstanceState != null) {
            countryCode = savedInstanceState.getString(SAVE_INSTANCE_KEY_COUNTRY_CODE, null);
            phoneNumber = savedInstanceState.getString(SAVE_INSTANCE_KEY_PHONE_NUMBER, null);
            fullNumber = savedInstanceState.getString(SAVE_INSTANCE_KEY_FULL_NUMBER, null);
            remainingSeconds = savedInstanceState.getInt(SAVE_INSTANCE_KEY_TIMER, 0);
        }
    }

    /**
     * Stops the countdown and unregisters the shared retriever before super.onDestroyView(), so no tick or
     * SMS callback touches the views afterwards.
     */
    @Override
    public void onDestroyView() {
        TrtcLog.debug(TAG, "");

        if (countdownTimer != null) {
            countdownTimer.cancel();
        }

        if (smsHelper != null) {
            smsHelper.unregister();
        }

        super.onDestroyView();
    }

    @Override
    public void onClick2(View v) {
        notifyActivity();
    }

    @Override
    public void onRightClick(View v) {
    }

    /**
     * Receives the result from WelcomeTidFragment. Only an Integer equal to MSG_NEXT_STEP advances
     * the flow. Null is ignored, and a value of another type raises a ClassCastException that is
     * caught and only printed.
     */
    @Override
    public void onHostResult(Object breakResult) {
        TrtcLog.debug(TAG, "newValue: " + breakResult);
        if (breakResult == null) {
            return;
        }
        try {
            Integer nextStep = (Integer) breakResult;
            if (WelcomeTidFragment.MSG_NEXT_STEP.equals(nextStep)) {
                notifyActivity();
                next();
            }
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }
}
