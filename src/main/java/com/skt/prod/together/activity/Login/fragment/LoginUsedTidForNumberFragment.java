/*
 * Tells the user that the masked subscriber id from AuthManager is already in use for this number.
 * The confirm button reports start-login. The second button clears the stored subscriber id and
 * then notifies the activity without a message. onClick2 sends that same plain notification but
 * leaves the subscriber id in place.
 */
package com.skt.prod.together.activity.Login.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.skt.prod.together.R;
import com.skt.prod.together.service.AuthManager;
import com.skt.trtc.utils.CommonUtils;

public class LoginUsedTidForNumberFragment extends LoginBaseFragment {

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

        setContentViewView(inflater.inflate(R.layout.login_used_tid_for_number_fragment, container, false));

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

    }

    @Override
    public void onInitView() {

    }

    @Override
    protected void initView() {
        super.initView();

        // text info
        infoText = rootView.findViewById(R.id.login_used_tid_for_number_info1);

        // Masked with maskEmail before display, as on the account selection screen.
        String tid = AuthManager.getInstance().getSubsId();

        infoText.setText(getString(R.string.login_used_tid_for_number_info1, CommonUtils.maskEmail(tid)));

        // bottom button
        confirmButton = rootView.findViewById(R.id.llBottombutton);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (confirmButton.isEnabled()) {
                    // Not disabled after a tap, so repeated taps report start-login again.
                    notifyActivityWith(WelcomeTidFragment.MSG_START_LOGIN);
                }
            }
        });

        secondButton = rootView.findViewById(R.id.llBottombutton2);
        secondButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (secondButton.isEnabled()) {
                    // Cleared before notifying, so the subscriber id is already gone when the
                    // activity handles the notification.
                    AuthManager.getInstance().clearSubsId();
                    notifyActivity();
                }
            }
        });
    }

    @Override
    public void onRightClick(View view) {
    }

    @Override
    public void onClick2(View view) {
        // Same notification as the second button, but the subscriber id is kept.
        notifyActivity();
    }
}
