/*
 * Lets the user choose between two accounts. The first is the subscriber id from AuthManager,
 * shown as the one in use. The second is the SSO login id. initView builds a radio list in which
 * each button's view id equals its list index, and the checked-change listener copies that id into
 * selectedIndex. The bottom button branches on that index. Index 0 installs a sign-out callback
 * that reports start-login or shows an error. Any other index compares the local MDN with the SSO
 * session id and reports next-step or MDN-switch through notifyActivityWith.
 */
package com.skt.prod.together.activity.Login.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import app.sso.tid.TidSsoManager;
import com.skt.prod.together.R;
import com.skt.prod.together.service.AuthManager;
import com.skt.prod.together.service.TidInfoManager;
import com.skt.prod.together.utils.AndroidUtils;
import com.skt.trtc.TrtcLog;
import com.skt.trtc.utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;

public class LoginSelectTidFragment extends LoginBaseFragment {

    /**
     * Index 0 is the subscriber id and index 1 is the SSO login id. The list is rebuilt on every
     * initView.
     */
    List<String> tidList;
    /**
     * Index into tidList of the checked button. It starts at 0 to match the first item, which is
     * pre-checked.
     */
    private int selectedIndex;
    private TextView tidInfoText;
    private RadioGroup tidRadioGroup;
    private LinearLayout bottomButton;

    /**
     * Requires tidList to be filled and tidRadioGroup to be found first. initView does both before
     * calling this.
     */
    private void addTidRadioItems(LayoutInflater inflater) {
        for (int i = 0; i < tidList.size(); i++) {
            View view = inflater.inflate(R.layout.login_select_tid_list_item, null);
            RadioButton rbt = view.findViewById(R.id.rbt);
            // The view id is the list index, so onCheckedChanged can use checkedId directly. For
            // example, checking the second item gives checkedId 1, so selectedIndex becomes 1.
            rbt.setId(i);
            String text = CommonUtils.maskEmail(tidList.get(i));
            if (i == 0) {
                // text in box is a currently used account
                text += getString(R.string.login_select_tid_used);
                // Pre-checking here matches the selectedIndex of 0 that initView sets.
                rbt.setChecked(true);
            } else {
                // text in box is other account
                text += getString(R.string.login_select_tid_other);
            }
            rbt.setText(text);
            // The sizes are given in dp (8 for padding, 30 for minimum height) and converted to
            // pixels for the device density.
            rbt.setCompoundDrawablePadding(AndroidUtils.dpToPx(getContext(), 8.0F));
            view.setMinimumHeight(AndroidUtils.dpToPx(getContext(), 30.0F));
            tidRadioGroup.addView(view);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // initView later looks up all of its views inside rootView.
        setContentViewView(inflater.inflate(R.layout.login_select_tid_fragment, container, false));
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

        // Reset so each initialization agrees with the first item being checked.
        selectedIndex = 0;

        // Make list from subsId and the login id from sso
        tidList = new ArrayList<>();
        // The add order fixes the meaning of the indexes below: index 0 always takes the sign-out
        // branch.
        tidList.add(AuthManager.getInstance().getSubsId());
        tidList.add(TidSsoManager.getInstance().getLoginId());

        // text info
        tidInfoText = rootView.findViewById(R.id.login_select_tid_info1);
        String first = CommonUtils.maskEmail(tidList.get(0));
        // The masked first account is put into the formatted info string.
        tidInfoText.setText(getString(R.string.login_select_tid_info1, first));

        // Add list items
        tidRadioGroup = rootView.findViewById(R.id.login_tid_list);
        addTidRadioItems(getLayoutInflater());
        // Registered after the items are added, so pre-checking the first item does not fire it.
        tidRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                TrtcLog.debug("LoginSelectTidFragment", "checkedId : " + checkedId);
                selectedIndex = checkedId;
            }
        });

        // bottom button
        bottomButton = rootView.findViewById(R.id.llBottombutton);
        bottomButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bottomButton.isEnabled()) {
                    // If selectedIndex is 0, sign out of sso and start login
                    // Otherwise, check number
                    if (selectedIndex == 0) {
                        TidSsoManager.getInstance().setSignOutListener(new TidSsoManager.SignOutListener() {
                            @Override
                            public void onSignOut(boolean res) {
                                // The stored cid is cleared whether sign-out succeeds or fails.
                                TidInfoManager.getInstance().setCid(null);
                                if (res) {
                                    notifyActivityWith(WelcomeTidFragment.MSG_START_LOGIN);
                                } else {
                                    AndroidUtils.showShortToastRes(getActivity(), R.string.common_error);
                                }
                            }
                        });
                    } else {
                        String myMDN = AuthManager.getInstance().getMyMdn();
                        String otherMDN = TidSsoManager.getInstance().getSsoSessionId();

                        TrtcLog.debug("LoginSelectTidFragment", "myMDN : " + myMDN);
                        TrtcLog.debug("LoginSelectTidFragment", "otherMDN : " + otherMDN);

                        // A null or empty session id, or an exact string match, counts as the same
                        // number and goes to the next step. Any other value asks the activity to
                        // show the MDN switch screen.
                        if ((otherMDN == null || otherMDN.isEmpty()) || otherMDN.compareTo(myMDN) == 0) {
                            notifyActivityWith(WelcomeTidFragment.MSG_NEXT_STEP);
                        } else {
                            notifyActivityWith(WelcomeTidFragment.MSG_SHOW_MDN_SWITCH);
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onClick2(View view) {
        // Notifies the activity without a message constant.
        notifyActivity();
    }

    @Override
    public void onRightClick(View view) {
    }
}
