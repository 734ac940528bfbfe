/*
 * Collects a country code and a phone number for login, enables the send button only for a number
 * that PhoneNumberHelper accepts, and requests an SMS code for its E.164 form. On success it opens
 * InputCodeFragment with the formatted number, the typed number, the country code and the
 * SmsCodeRetriever registered in initView, so an SMS that arrives in between can be picked up on
 * the next screen. When no number is restored, initView asks Google Play services for a
 * phone-number hint, and onActivityResult splits the picked number into the two fields. Both text
 * watchers keep the phoneNumber and countryCode fields in step with the inputs and refresh the
 * button.
 */
package com.skt.prod.together.activity.Login.fragment;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import app.base.activity.BaseFragmentActivity;

import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.Credentials;
import com.google.android.gms.auth.api.credentials.HintRequest;
import com.skt.prod.together.R;
import com.skt.prod.together.application.TRTCGroupApplication;
import com.skt.prod.together.service.AuthManager;
import com.skt.prod.together.utils.PhoneNumberHelper;
import com.skt.trtc.TrtcLog;
import com.skt.trtc.utils.CommonUtils;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

public class InputNumberFragment extends LoginBaseFragment {
    private static final String TAG = "InputNumberFragment";
    /**
     * Request code that routes the hint picker's result to onActivityResult.
     */
    private final static int REQUEST_PHONE_HINT = 998;
    private static final String SAVE_INSTANCE_KEY_PHONE_NUMBER = "SAVE_INSTANCE_KEY_PHONE_NUMBER";
    private static final String SAVE_INSTANCE_KEY_COUNTRY_CODE = "SAVE_INSTANCE_KEY_COUNTRY_CODE";
    private ScrollView scrollView;
    private TextView errorText;
    private FrameLayout nextButton;
    private EditText countryCodeEditText;
    private EditText phoneEditText;
    private ImageView clearButton;
    /**
     * Both start as empty strings so updateNextButton can call length() and join them before any
     * text is entered.
     */
    private String phoneNumber = "";
    private String countryCode = "";
    private SmsCodeRetriever smsHelper;
    private View.OnClickListener clearListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            phoneEditText.requestFocus();
            phoneEditText.setText("");
        }
    };
    private TextWatcher countryCodeWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // A non-empty code is also passed to PhoneNumberHelper as an int, so the helper's
            // country setting follows the field.
            if (editable == null) {
                countryCode = "";
            } else {
                countryCode = editable.toString().trim();
                if (!countryCode.isEmpty()) {
                    PhoneNumberHelper.getInstance().setCountryCode(Integer.parseInt(countryCode));
                }
            }
            updateNextButton();
        }
    };

    private TextWatcher phoneWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            if (editable == null) {
                phoneNumber = "";
            } else {
                // The text may include separators added by PhoneNumberFormattingTextWatcher; only
                // the ends are trimmed.
                phoneNumber = editable.toString().trim();
            }
            updateNextButton();
        }
    };

    /**
     * The button needs a non-empty country code that does not start with 0, and a valid number
     * formed by joining the two strings. For example, a country code of "0" keeps the button
     * disabled whatever the number. The clear button shows only while the phone field has text.
     */
    private void updateNextButton() {
        nextButton.setEnabled(countryCode.length() >= 1 && !countryCode.startsWith("0")
                && PhoneNumberHelper.getInstance().isValidNumber(countryCode + phoneNumber));
        clearButton.setVisibility(phoneNumber.length() > 0 ? View.VISIBLE : View.GONE);
    }

    private String getFullNumber() {
        // An empty result means the number could not be formatted, and requestAuthCode checks for
        // this.
        return PhoneNumberHelper.getInstance().formatToE164(countryCode + phoneNumber);
    }

    /**
     * Called from the send button after the progress dialog is shown, so every exit dismisses the
     * dialog. On failure, retCode 30005 picks the request-limit message, 30017 or 30006 picks the
     * one-day-limit message, and anything else picks the send-failure message.
     */
    private void requestAuthCode() {
        String fullNumber = getFullNumber();
        if (fullNumber == null || fullNumber.isEmpty()) {
            dismissProgressDialog();
            Toast.makeText(getContext(), R.string.login_number_format_error, Toast.LENGTH_LONG).show();
            return;
        }

        AuthManager.getInstance().requestSmsAuthCode(getFullNumber(), countryCode, (boolean succeed, int resultCode, int retCode) -> {
            dismissProgressDialog();

            if (succeed) {
                // The arguments are set before addStatic, so they are in place when the new
                // fragment's view is created; the retriever is handed over rather than created
                // again.
                InputCodeFragment fragment = new InputCodeFragment();
                fragment.setListener(InputNumberFragment.this);
                fragment.setLoginArgs(InputNumberFragment.this.getFullNumber(), InputNumberFragment.this.phoneNumber, InputNumberFragment.this.countryCode, smsHelper);
                BaseFragmentActivity.addStatic(InputNumberFragment.this.getActivity(), fragment);
            } else {
                TrtcLog.error(TAG, "requestAuthCode failed");
                if (retCode == 30005) {
                    errorText.setText(R.string.login_info_request_limit);
                } else if (retCode == 30017 || retCode == 30006) {
                    errorText.setText(R.string.login_info_request_one_day_limit);
                } else {
                    errorText.setText(R.string.login_send_code_fail);
                }
                errorText.setVisibility(View.VISIBLE);
            }
        });
    }

    private void requestPhoneHint() {
        // A result other than 0 (ConnectionResult.SUCCESS) means Play services cannot be used, so
        // no hint is offered.
        if (com.google.android.gms.common.GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(TRTCGroupApplication.getInstance2()) != 0) {
            TrtcLog.warning(TAG, "Device not support Google Play Service");
            return;
        }

        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        HintRequest.Builder builder = new HintRequest.Builder();
        builder.setPhoneNumberIdentifierSupported(true);

        HintRequest hintRequest = builder.build();

        // The picker is launched with REQUEST_PHONE_HINT; a send failure or a missing activity to
        // handle it is only logged.
        PendingIntent intent = Credentials.getClient(activity).getHintPickerIntent(hintRequest);
        try {
            startIntentSenderForResult(intent.getIntentSender(), REQUEST_PHONE_HINT, null, 0, 0, 0, null);
        } catch (IntentSender.SendIntentException | ActivityNotFoundException e) {
            e.printStackTrace();
            TrtcLog.error(TAG, e.toString());
        }
    }

    @Override
    public void onInitView() {
    }

    @Override
    public void onResume() {
        super.onResume();

        phoneEditText.requestFocus();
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

        outState.putString(SAVE_INSTANCE_KEY_COUNTRY_CODE, countryCode);
        outState.putString(SAVE_INSTANCE_KEY_PHONE_NUMBER, phoneNumber);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        setContentViewView(inflater.inflate(R.layout.input_number_fragment, container, false));

        return rootView;
    }

    @Override
    protected void initView() {
        super.initView();

        View headerView = rootView.findViewById(R.id.layout_base_header);
        headerView.setVisibility(View.GONE);

        TextView editText = (TextView) findViewById(R.id.textViewLoginWelcome2);
        editText.setText(androidx.core.text.HtmlCompat.fromHtml(getString(R.string.login_welcome2), 0));

        scrollView = rootView.findViewById(R.id.sv_content);
        // Posted so the scroll runs after layout, when getHeight returns the measured height.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.scrollBy(0, scrollView.getHeight());
            }
        });

        FragmentActivity activity = getActivity();

        errorText = rootView.findViewById(R.id.tv_info_error_msg);

        TextView textView = rootView.findViewById(R.id.textViewLoginBottomButton);
        textView.setText(R.string.login_send_code);

        // nextButton and clearButton are assigned before the watchers are attached, because
        // setting the text below fires the watchers and updateNextButton uses both views.
        nextButton = rootView.findViewById(R.id.layoutLoginBottomButton);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When CommonUtils.throttle(500) returns true, this click is dropped.
                if (CommonUtils.throttle(500)) {
                    return;
                }
                if (nextButton.isEnabled()) {
                    showProgressDialog();

                    requestAuthCode();
                }
            }
        });

        clearButton = rootView.findViewById(R.id.et_login_number_clearbt);
        clearButton.setOnClickListener(clearListener);
        clearButton.setVisibility(View.GONE);

        countryCodeEditText = rootView.findViewById(R.id.et_login_country_code);
        countryCodeEditText.addTextChangedListener(countryCodeWatcher);
        // Filling the field from PhoneNumberHelper fires countryCodeWatcher, which sets
        // countryCode and refreshes the button.
        countryCodeEditText.setText("" + PhoneNumberHelper.getInstance().getCountryCode());

        phoneEditText = rootView.findViewById(R.id.et_login_number);
        phoneEditText.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
        String phoneNumText = phoneEditText.getText().toString();
        phoneEditText.setSelection(phoneNumText.length());
        phoneEditText.addTextChangedListener(phoneWatcher);

        // A restored number is put back; otherwise the field starts empty and the hint picker is
        // offered.
        if (phoneNumber != null && !phoneNumber.trim().isEmpty()) {
            phoneEditText.setText(phoneNumber);
        } else {
            phoneEditText.setText("");
            requestPhoneHint();
        }

        // Registered here, before any code is requested, so an SMS that arrives before
        // InputCodeFragment exists can still be captured.
        smsHelper = new SmsCodeRetriever();
        smsHelper.register(activity);
    }

    @Override
    protected void restoreState(Bundle savedInstanceState) {
        super.restoreState(savedInstanceState);

        if (savedInstanceState != null) {
            // Missing values fall back to empty strings, keeping the non-null values that
            // updateNextButton relies on.
            countryCode = savedInstanceState.getString(SAVE_INSTANCE_KEY_COUNTRY_CODE, "");
            phoneNumber = savedInstanceState.getString(SAVE_INSTANCE_KEY_PHONE_NUMBER, "");
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        smsHelper.unregister();
    }

    @Override
    public void onClick2(View v) {
        notifyActivity();
    }

    @Override
    public void onRightClick(View v) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_PHONE_HINT:
                if (resultCode == Activity.RESULT_OK) {
                    // The picked credential's id holds the phone number.
                    Credential cred = data.getParcelableExtra("com.google.android.gms.credentials.Credential");
                    if (cred != null) {
                        String phone = cred.getId();
                        TrtcLog.debug(TAG, "phoneNumber: " + phone);

                        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                        try {
                            // The local phoneNumber shadows the field; the field is updated
                            // through phoneWatcher when the text is set. With an empty default
                            // region, libphonenumber parses only numbers in international form, so
                            // a number without a leading plus ends in the NumberParseException
                            // branch.
                            Phonenumber.PhoneNumber phoneNumber = phoneUtil.parse(phone, "");
                            if (phoneNumber.hasCountryCode()) {
                                // Setting the country field fires countryCodeWatcher; the national
                                // number then goes into the phone field without the country
                                // prefix.
                                countryCodeEditText.setText("" + phoneNumber.getCountryCode());
                                phoneNumber.clearCountryCode();
                            }
                            phoneEditText.setText("" + phoneNumber.getNationalNumber());
                        } catch (NumberParseException e) {
                            TrtcLog.error(TAG, "NumberParseException was thrown: " + e.toString());
                        }
                    }
                } else {
                    TrtcLog.error(TAG, "resultCode: " + resultCode);
                }
                break;

            default:
                break;
        }
    }
}
