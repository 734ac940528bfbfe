/*
 * Collects a nickname (cid) during first start and creates the account with it. The shared text
 * watcher enables the submit button. A tap disables the button and requests a forced access token
 * for the cid; on success, the cid is confirmed with ProfileManager before host.next() is called.
 * A token failure re-enables the button and shows a toast, while a failed cid check resets the
 * start state instead. host comes from the constructor, or from the activity after recreation.
 */
package com.skt.prod.together.activity.Profile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.skt.prod.together.activity.view.BaseFragment;
import com.skt.prod.together.application.NextStep;
import com.skt.prod.together.application.StartStateManager;
import com.skt.prod.together.service.AccessTokenManager;
import com.skt.prod.together.service.ProfileManager;
import com.skt.prod.together.utils.AndroidUtils;
import com.skt.prod.together.utils.OnClickNoDuplicateListener;
import com.skt.trtc.TrtcLog;

public class ProfileFragment extends BaseFragment {
    private FrameLayout submitButton;
    /**
     * Null after the no-arg constructor until restoreState finds a ProfileActivity.
     */
    private NextStep host;
    private ProfileTextHelper textHelper = new ProfileTextHelper();
    private EditText nicknameEditText;

    /**
     * ProfileActivity passes itself here when it first adds the fragment.
     */
    ProfileFragment(NextStep next) {
        host = next;
    }

    /**
     * Used when the framework re-creates the fragment; host is then set in restoreState.
     */
    public ProfileFragment() {
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        setContentViewView(inflater.inflate(com.skt.prod.together.R.layout.profile_fragment, container, false));
        return rootView;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        TrtcLog.debug("ProfileFragment", "");
    }

    @Override
    public void onLeftClick(View v) {
    }

    @Override
    public void initTitle() {
    }

    @Override
    public void initBackButton() {
        // No back navigation is offered from this screen's title bar.
        setBackVisibility(View.GONE);
    }

    @Override
    public void onInitView() {
    }

    @Override
    public void onRightClick(View v) {
    }


    @Override
    protected void initView() {
        super.initView();
        nicknameEditText = (EditText) rootView.findViewById(com.skt.prod.together.R.id.et_nickname);
        textHelper.setupInput(nicknameEditText);

        ImageView clearButton = (ImageView) findViewById(com.skt.prod.together.R.id.btn_profile_clear);
        textHelper.setupClearButton(clearButton, nicknameEditText);

        TextView tvLoginBottomButton = rootView.findViewById(com.skt.prod.together.R.id.textViewLoginBottomButton);
        tvLoginBottomButton.setText(com.skt.prod.together.R.string.common_dialog_complete);

        submitButton = rootView.findViewById(com.skt.prod.together.R.id.layoutLoginBottomButton);
        // Stays disabled until the watcher sees valid text; the prefilled cid does not count,
        // because the watcher is added last.
        submitButton.setEnabled(false);
        submitButton.setOnClickListener(new OnClickNoDuplicateListener() {
            @Override
            public void onSingleClick(View v) {
                // The enabled check, together with disabling the button before the request, stops
                // a second tap from sending another request while one is in flight.
                if (submitButton.isEnabled()) {
                    submitButton.setEnabled(false);
                    createAccountWithCid(nicknameEditText.getText().toString());
                }
            }
        });
        textHelper.addTextWatcher(clearButton, submitButton, nicknameEditText);
    }

    /**
     * Runs in two steps, in order: the forced token request for the cid must succeed before
     * checkCid runs. For example, token ok and cid ok calls host.next(). Token ok but cid rejected
     * resets the start state with true and leaves the button disabled. A token failure re-enables
     * the button for another try.
     */
    private void createAccountWithCid(final String cid) {
        AccessTokenManager.getInstance().requestForcedAccessToken(cid, new AccessTokenManager.TokenListener() {
            @Override
            public void onResult(boolean succeed, String errMessage, int httpStatusCode, int statusCode) {
                if (succeed) {
                    ProfileManager.getInstance().checkCid(cid, new ProfileManager.CidValidCallback() {
                        @Override
                        public void onResult(boolean succeeded) {
                            if (succeeded) {
                                TrtcLog.debug("ProfileFragment", "success changeCID after createAccount ");
                                host.next();
                            } else {
                                TrtcLog.error("ProfileFragment", "fail changeCID after createAccount ");
                                StartStateManager.getInstance().reset(true);
                            }
                        }
                    });

                } else {
                  submitButton.setEnabled(true);
                  AndroidUtils.showShortToastRes(getContext(), com.skt.prod.together.R.string.common_error);
                }
            }
        });
    }

    @Override
    protected void restoreState(Bundle savedInstanceState) {
        super.restoreState(savedInstanceState);
        // Only a non-null bundle, meaning the fragment was rebuilt, re-attaches host; a host
        // activity of another type leaves it null.
        if (savedInstanceState != null) {
            // Re-attach the host after the fragment was restored
            FragmentActivity activity = getActivity();
            if (activity instanceof ProfileActivity) {
                host = (ProfileActivity) activity;
            }
        }
    }
}
