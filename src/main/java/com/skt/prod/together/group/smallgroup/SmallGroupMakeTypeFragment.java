/*
 * A screen offering three ways to start forming small groups: random split, manual, or reuse of
 * the session's last small-group list. Every path calls notifyActivity, prepares
 * SmallGroupDataManager as needed, then adds a SmallGroupStartFragment. The random path first
 * opens SmallGroupMakeRandomAlertDialog and acts only on its done button. onCreateView initialises
 * the data manager before the layout is set.
 */
package com.skt.prod.together.group.smallgroup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;

import com.skt.prod.together.R;
import com.skt.prod.together.activity.view.AlertDialogHelper;
import com.skt.prod.together.activity.view.BaseFragment;
import com.skt.prod.together.group.GroupSessionHandler;
import com.skt.prod.together.utils.OnClickNoDuplicateListener;
import com.skt.trtc.utils.CommonUtils;

import app.base.activity.BaseFragmentActivity;

public class SmallGroupMakeTypeFragment extends BaseFragment {

    LinearLayout makeRandomButton;
    LinearLayout makeManualButton;
    LinearLayout makeHistoryButton;

    @Override
    protected void initView() {
        super.initView();

        makeRandomButton = (LinearLayout) findViewById(R.id.grouping_make_random_botton);
        makeRandomButton.setOnClickListener(new OnClickNoDuplicateListener() {
            @Override
            public void onSingleClick(View v) {
                // Cancel gets a null listener. Only done builds the random groups and moves on.
                AlertDialogHelper dialog = new SmallGroupMakeRandomAlertDialog(getActivity());
                dialog.setTitleRes(R.string.grouping_random_divide_text);
                dialog.addButtonByResId(R.string.common_dialog_cancel, null);
                dialog.addButtonByResId(R.string.common_dialog_done, new OnClickNoDuplicateListener() {
                    @Override
                    public void onSingleClick(View v) {
                        notifyActivity();
                        // The groups are made before the start fragment is added, so that screen
                        // opens with the random subgroups already built.
                        SmallGroupDataManager.getInstance().makeRandomSubGroups();
                        BaseFragmentActivity.addStatic((FragmentActivity) getContext(), new SmallGroupStartFragment());
                    }
                });
                dialog.show();
            }
        });

        makeManualButton = (LinearLayout) findViewById(R.id.grouping_make_menual_botton);
        makeManualButton.setOnClickListener(new OnClickNoDuplicateListener() {
            @Override
            public void onSingleClick(View v) {
                notifyActivity();
                BaseFragmentActivity.addStatic((FragmentActivity) getContext(), new SmallGroupStartFragment());
            }
        });

        makeHistoryButton = (LinearLayout) findViewById(R.id.grouping_make_history_botton);
        // The history option is wired only when the session returns a non-blank last list.
        // Otherwise it is dimmed to 0.2 alpha and given no click listener.
        String lastSmallGroupList = GroupSessionHandler.getInstance().getActiveSession().getSmallGroupManagerInterface().getLastSmallGroupList();
        if (lastSmallGroupList != null && lastSmallGroupList.trim().isEmpty() == false) {
            makeHistoryButton.setOnClickListener(new OnClickNoDuplicateListener() {
                @Override
                public void onSingleClick(View v) {
                    notifyActivity();
                    // The stored subgroups are loaded into the data manager before the start
                    // fragment opens.
                    SmallGroupDataManager.getInstance().loadSubGroups();
                    BaseFragmentActivity.addStatic((FragmentActivity) getContext(), new SmallGroupStartFragment());
                }
            });
        } else {
            makeHistoryButton.setAlpha((float) 0.2);
        }
    }

    @Override
    public void onClick2(View v) {
        // Returns without notifying when CommonUtils.throttle(500) returns true.
        if (CommonUtils.throttle(500)) return;

        notifyActivity();
    }

    @Override
    public void initTitle() {
        setTitleText(getString(R.string.grouping_make_smallgroup_title));
    }

    @Override
    public void setupBackImage() {
        setBackImage(R.drawable.btn_groupcall_close_selector);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // The shared group data is reset each time this view is created, before the layout is set.
        SmallGroupDataManager.getInstance().init();

        setContentViewView(inflater.inflate(R.layout.smallgroup_select_maketype, container, false));

        new SmallGroupStartPresenter();

        return rootView;
    }
}
