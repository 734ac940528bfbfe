/*
 * Tells the user that a phone number, the other MDN from TidInfoManager, is already linked, and
 * offers two actions. The number is formatted, then masked, then placed in the info text. Confirm
 * reports next-step once. The second button installs a sign-out callback that clears the cid and
 * reports start-login, or shows an error toast. setupListeners hides the back control, leaving the
 * two bottom buttons as the actions on this screen.
 */
package com.skt.prod.together.activity.Login.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.sso.tid.TidSsoManager;
import com.skt.prod.together.R;
import com.skt.prod.together.service.TidInfoManager;
import com.skt.prod.together.utils.AndroidUtils;
import com.skt.prod.together.utils.PhoneNumberHelper;
import com.skt.trtc.utils.CommonUtils;

public class LoginUsedNumberForTidFragment extends LoginBaseFragment {

    private TextView infoText;
    private LinearLayout confirmButton;
    private TextView secondButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        setContentViewView(inflater.inflate(R.layout.login_used_number_for_tid_fragment, container, false));

        return rootView;
    }

    @Override
    public void initViews() {
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void restoreState(Bundle savedInstanceState) {
        super.restoreState(savedInstanceState);
    }

    @Override
    public void setupListeners() {
        // Hidden through the base class for this screen only.
        setBackVisibility(View.GONE);
    }

    @Override
    public void onInitView() {

    }

    @Override
    protected void initView() {
        super.initView();

        // text info
        infoText = rootView.findViewById(R.id.login_used_number_for_tid_info1);
        // The number is formatted first and masked afterwards, so the mask applies to the
        // displayed form.
        String mdn = CommonUtils.maskDigits(PhoneNumberHelper.getInstance().formatNumber(TidInfoManager.getInstance().getOtherMdn()));

        // A null or blank result hides the info line instead of showing a template with nothing
        // filled in.
        if(mdn == null || mdn.trim().isEmpty()) {
            infoText.setVisibility(View.GONE);
        } else {
            infoText.setText(getString(R.string.login_used_number_for_tid_info1, mdn));
        }

        // bottom button
        confirmButton = rootView.findViewById(R.id.llBottombutton);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (confirmButton.isEnabled()) {
                    // Disabled before notifying so a second tap cannot send next-step again.
                    // Nothing in this class enables it again.
                    confirmButton.setEnabled(false);
                    notifyActivityWith(WelcomeTidFragment.MSG_NEXT_STEP);
                }
            }
        });

        secondButton = rootView.findViewById(R.id.llBottombutton2);
        secondButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This button stays enabled, so every tap calls setSignOutListener again.
                if (secondButton.isEnabled()) {
                    TidSsoManager.getInstance().setSignOutListener(new TidSsoManager.SignOutListener() {
                        @Override
                        public void onSignOut(boolean res) {
                            // The cid is cleared regardless of the sign-out result, just as on the
                            // account selection screen.
                            TidInfoManager.getInstance().setCid(null);
                            if (res) {
                                notifyActivityWith(WelcomeTidFragment.MSG_START_LOGIN);
                            } else {
                                AndroidUtils.showShortToastRes(getActivity(), R.string.common_error);
                            }
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onRightClick(View view) {
    }

    /**
     * Empty here, unlike the account selection screen, where it notifies the activity.
     */
    @Override
    public void onClick2(View view) {
    }
}
