/*
 * Lets the user type a phone number and add the matching service subscribers as friends. Each edit
 * re-validates the text and enables the title bar's add button only for a valid number.
 * Submitting, from that button or the keyboard's Next action, goes through tryAddFriend (network
 * check), then submitNumber (normalize, reject own number, lock the UI), then requestSubscriber.
 * The lookup callback unlocks the input and either stores the subscribers or shows why nothing was
 * added.
 */
package app.addfriend;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.skt.prod.together.R;
import com.skt.prod.together.activity.view.BaseFragment;
import com.skt.prod.together.contact.provider.SeoroContactDB;
import com.skt.prod.together.service.AuthManager;
import com.skt.prod.together.service.ContactManager;
import com.skt.prod.together.service.api.Subscriber;
import com.skt.prod.together.utils.AndroidUtils;
import com.skt.prod.together.utils.PhoneNumberHelper;
import com.skt.trtc.TrtcLog;
import com.skt.trtc.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * @layout R.layout.add_friend_fragment
 */
public class AddFriendFragment extends BaseFragment {
    private final static String TAG = "AddFriendFragment";

    private EditText mMDNEditText;
    private TextView mAddInfoText;
    private ProgressBar mProgressBar;
    private ImageView clearButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // setContentViewView runs before the lookups below that go through findViewById and
        // rootView instead of v.
        View v = inflater.inflate(R.layout.add_friend_fragment, container, false);
        setContentViewView(v);

        mMDNEditText = (EditText) v.findViewById(R.id.edittext_input_number);
        AndroidUtils.fixImeOption(mMDNEditText);
        // textWatcher is a field initializer, so it already exists when onCreateView registers it.
        mMDNEditText.addTextChangedListener(textWatcher);
        mMDNEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;

                // Only Next submits, and returning true consumes it so focus does not move on.
                // Other actions return false and keep their default handling.
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    tryAddFriend();

                    handled = true;
                }

                return handled;
            }
        });

        Context context = getContext();
        if (context != null) {
            // The soft keyboard is raised automatically except in desktop mode.
            if (!AndroidUtils.isDesktopMode(context)) {
                AndroidUtils.showSoftInput(context, mMDNEditText);
            }
        }

        mAddInfoText = (TextView) v.findViewById(R.id.tv_add_number_info);

        mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);

        clearButton = (ImageView) rootView.findViewById(R.id.et_add_friend_clearbt);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mMDNEditText.requestFocus();
                // Clearing the text fires textWatcher, which hides this button again and disables
                // the add button.
                mMDNEditText.setText("");
            }
        });
        // Starts hidden because the field starts empty; afterTextChanged toggles it from then on.
        clearButton.setVisibility(View.GONE);

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        TrtcLog.debug(TAG, "onDestroy " + this);

        // The keyboard was shown for the number field on creation, so it is closed when the
        // fragment goes away.
        AndroidUtils.hideKeyboard(getActivity());
    }

    @Override
    public void initViews() {
        setTitleText(getString(R.string.group_call_list_more_dialog_add_contact));
    }

    @Override
    public void setupListeners() {
        setBackImage(R.drawable.btn_titlebar_left_back_selector);
    }

    @Override
    public void onInitView() {
        setRightText(getString(R.string.add));
        // Disabled until textWatcher sees a valid number.
        setButtonsEnabled(false);
    }

    @Override
    public void onRightClick(View view) {
        tryAddFriend();
    }

    @Override
    public void onClick2(View v) {
        notifyActivity();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        TrtcLog.debug(TAG, "onWindowFocusChanged " + hasFocus);

        // Only losing focus hides the keyboard; gaining focus does not reopen it.
        if (!hasFocus) {
            AndroidUtils.hideKeyboard(getActivity());
        }
    }

    private final TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Disables first so that every branch, including a null Editable, leaves the button
            // off unless the new text passes validation.
            setButtonsEnabled(false);

            if (s != null) {
                String inputNumber = s.toString().trim();

                // The test uses trimmed text, so "   " counts as empty and hides the clear button.
                if (!inputNumber.isEmpty()) {
                    clearButton.setVisibility(View.VISIBLE);
                } else {
                    clearButton.setVisibility(View.GONE);
                }

                // Example: "  " trims to "" and stays disabled without calling the validator;
                // otherwise PhoneNumberHelper decides.
                setButtonsEnabled(inputNumber.length() > 0 && PhoneNumberHelper.getInstance().isValidNumber(inputNumber));
                // Any earlier result message is cleared as soon as the user edits.
                mAddInfoText.setText("");
            }
        }
    };

    /**
     * Entry point for both the Next key and the right title button.
     */
    private void tryAddFriend() {
        Context c = getContext();
        if (c == null) {
            // A detached fragment has no context, so the request is silently dropped.
            return;
        }

        int networkType = NetworkUtils.getActiveNetworkType(c);
        // 8 is reported when there is no network connection
        if (networkType != ConnectivityManager.TYPE_DUMMY) {
            submitNumber();
        } else {
            AndroidUtils.showShortToastRes(c, R.string.group_call_network_error);
        }
    }

    private void submitNumber() {
        // The trimmed input is normalized before comparison and lookup, so the own-number check
        // and the server query see the same form.
        String mdn164 = PhoneNumberHelper.getInstance().normalizeNumber(mMDNEditText.getText().toString().trim());

        // Case-insensitive match against the signed-in user's number; a match shows an inline
        // message and sends no request.
        if (AuthManager.getInstance().getMyMdn().equalsIgnoreCase(mdn164)) {
            mAddInfoText.setText(R.string.add_friend_can_not_add);
            TrtcLog.warning(TAG, "Rejected by self number. mdn164: " + mdn164);
            return;
        }

        TrtcLog.debug(TAG, "mdn164: " + mdn164);

        // Locks input while the request is in flight. The callback re-enables the text field but
        // not the button, which stays off until the next edit re-runs validation.
        setButtonsEnabled(false);
        mMDNEditText.setEnabled(false);
        mAddInfoText.setText("");
        mProgressBar.setVisibility(View.VISIBLE);

        requestSubscriber(mdn164);
    }

    private void requestSubscriber(String mdn164) {
        List<String> subs = new ArrayList<>();
        subs.add(mdn164);

        // The API takes a list, so the single number is wrapped in a one-element list.
        ContactManager.getInstance().getSubscriberListByNumbers(subs, new ContactManager.SubscriberListCallback() {
            @Override
            public void onResult(boolean succeed, List<Subscriber> subsList) {
                TrtcLog.error(TAG, "processGetSubscriber succeed: " + succeed + ", subsList: " + subsList);

                // Resets the in-flight UI before looking at the result, so every outcome leaves
                // the field editable and the spinner hidden.
                mAddInfoText.setText("");
                mProgressBar.setVisibility(View.GONE);
                mMDNEditText.setEnabled(true);

                if (succeed) {
                    // A successful call with no subscribers means the number is not a service
                    // user.
                    if (subsList == null || subsList.size() == 0) {
                        mAddInfoText.setText(R.string.add_friend_unknown_service_number);
                        return;
                    }

                    // Stops at the first subscriber whose userId is not yet in the service contact
                    // DAO; one new entry is enough.
                    boolean anyNew = false;
                    for (Subscriber subscriber: subsList) {
                        Object contact = SeoroContactDB.getInstance().getServiceContactDao().getByUid(subscriber.userId);
                        if (contact == null) {
                            anyNew = true;
                            break;
                        }
                    }

                    if (anyNew) {
                        // Passes the whole result list, including subscribers already stored, not
                        // just the new ones.
                        SeoroContactDB.getInstance().addFriends(subsList);
                        AndroidUtils.showShortToastRes(getActivity(), R.string.add_friend_new_service_number);

                        // Hands control back to the host activity after a successful add, the same
                        // path as onClick2.
                        notifyActivity();
                    } else {
                        // Every returned subscriber already exists locally, so nothing is written.
                        mAddInfoText.setText(R.string.add_friend_known_service_number);
                    }
                } else {
                    // A failed call shows a generic error toast and leaves the number in place for
                    // another try.
                    TrtcLog.error(TAG, "GetSubscriberList failed");
                    AndroidUtils.showShortToastRes(getContext(), R.string.common_error);
                }
            }
        });
    }
}
