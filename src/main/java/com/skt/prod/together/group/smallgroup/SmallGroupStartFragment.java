/*
 * Screen for setting up small groups before they start. onCreateView creates a
 * SmallGroupStartPresenter and loads its groups. initViews wires the add-group and start buttons,
 * the group list and the participant counts, and a presenter listener keeps counts and buttons in
 * step with each onGroupChanged. Starting checks the network, shows a progress dialog and calls
 * createSmallGroups; success notifies the host activity with 1 and shows a toast, while failure
 * shows the error code. The right button labelled Edit opens SmallGroupMakeTypeFragment, and back
 * asks before abandoning the setup.
 */
package com.skt.prod.together.group.smallgroup;

import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import app.base.activity.BaseFragmentActivity;
import com.skt.prod.together.R;
import com.skt.prod.together.activity.view.AlertDialogHelper;
import com.skt.prod.together.activity.view.BaseFragment;
import com.skt.prod.together.utils.AndroidUtils;
import com.skt.prod.together.utils.OnClickNoDuplicateListener;
import com.skt.trtc.session.SmallGroupManager;
import com.skt.trtc.utils.CommonUtils;
import com.skt.trtc.utils.NetworkUtils;

public class SmallGroupStartFragment extends BaseFragment {
	private SmallGroupStartPresenter presenter;
	private SmallGroupStartAdapter adapter;
	private View increaseButton;
	private LinearLayout startButton;
	private TextView totalParticipantText, notAssignText;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		findViewById(R.id.layout_base_activity)
				.setBackgroundColor(Color.parseColor("#f6f6f6"));
		// Each fragment builds its own presenter, which onDestroyView disposes. Groups are loaded
		// at once because refreshCounts and the adapter read them.
		presenter = new SmallGroupStartPresenter();
		presenter.refreshGroups();
		View view = inflater.inflate(R.layout.small_group_start_fragment, container, false);
		setContentViewView(view);
		return rootView;
	}

	@Override
	public void initTitle() {
		setTitleText(getString(R.string.grouping_make_smallgroup_title));
	}

	@Override
	public void initBackButton() {
		setBackImage(R.drawable.btn_groupcall_close_selector);
	}

	@Override
	public void initRightButton() {
		setRightText(getString(R.string.edit));
	}

	@Override
	public void initViews() {
		super.initViews();
		increaseButton = rootView.findViewById(R.id.increase_group);
		// Adds a group; whether this button is enabled is decided in refreshCounts.
		increaseButton.setOnClickListener(new OnClickNoDuplicateListener(100L) {
			@Override
			public void onSingleClick(View v) {
				presenter.addGroup();
			}
		});

		TextView buttonText = (TextView) rootView.findViewById(R.id.textView_start_smallgroup);
		buttonText.setText(R.string.group_fragment_btn_start_call);
		startButton = (LinearLayout) rootView.findViewById(R.id.linearlayout_start_smallgroup);
        startButton.setOnClickListener(new OnClickNoDuplicateListener() {
			@Override
			public void onSingleClick(View v) {
				startSmallGroup();
			}
		});

		ListView groupList = (ListView) findViewById(R.id.group_list);
		adapter = new SmallGroupStartAdapter(getActivity(), getLayoutInflater(), presenter, false);
		groupList.setAdapter(adapter);
		totalParticipantText = (TextView) rootView.findViewById(R.id.textViewTotalParticipant);
		notAssignText = (TextView) rootView.findViewById(R.id.textViewNotAssign);
		refreshCounts();
		presenter.addListener(new SmallGroupStartPresenter.PresenterListener() {
			@Override
			public void onSelectionChanged() {}

			@Override
			public void onFilterChanged() {}

			@Override
			public void onGroupChanged() {
				refreshCounts();
			}
		});
	}

	private void startSmallGroup() {
		// network type 8 means no network is available
		if (NetworkUtils.getActiveNetworkType(this.getContext()) == ConnectivityManager.TYPE_DUMMY) {
			AndroidUtils.showShortToastRes(getContext(), R.string.group_call_network_error);
		} else {
			// The progress dialog stays up until createSmallGroups calls back. A result of 0
			// counts as success; any other value is shown in parentheses after the failure text,
			// for example "(3)".
			showCustomDialog(R.string.grouping_creating_smallgroup);
			presenter.createSmallGroups(new SmallGroupManager.SplitCallback() {
				@Override
				public void onResult(int ret) {
					dismissCustomDialog();
					if (ret == 0) {
						notifyActivityWith(1);
						AndroidUtils.showShortToast(SmallGroupStartFragment.this.getContext(), getString(R.string.grouping_started_smallgroup));
					} else {
						AlertDialogHelper alertDialog = new AlertDialogHelper(getActivity());
						alertDialog.setMessageText(getString(R.string.small_group_start_failed) + " (" + ret + ")");
						alertDialog.show();
					}
				}
			});
		}
	}

	@Override
	protected void restoreState(Bundle inState) {
		super.restoreState(inState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * Updates the counts and button states and redraws the list. It reads views assigned in
	 * initViews, so it must not run before them. Edit needs at least one group; the add button
	 * stays enabled while the count is up to and including maxGroupSize; start needs at least
	 * minGroupSize groups.
	 */
	private void refreshCounts() {
		int groupCount = presenter.getGroups().size();
		int allMemberCount = presenter.getParticipantCount();
		int notAssignCount = presenter.getNotAssignedCount();
		totalParticipantText.setText(getString(R.string.group_fragment_list_item_info_total, allMemberCount));
		notAssignText.setText(getString(R.string.group_fragment_list_item_info_not_assign, notAssignCount));
		rightButton.setEnabled(presenter.getGroups().size() > 0);
		increaseButton.setEnabled(groupCount <= SmallGroupDataManager.maxGroupSize);
		startButton.setEnabled(groupCount >= SmallGroupDataManager.minGroupSize);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onDestroyView() {
		// This fragment created the presenter in onCreateView, so it disposes it here.
		presenter.dispose();
		super.onDestroyView();
	}

	@Override
	public void onUpdate(Object info) {
		super.onUpdate(info);
		refreshCounts();
	}

	@Override
	public void onRightButtonClick(View v) {
		if (CommonUtils.throttle(500L)) {
			return;
		}
		BaseFragmentActivity.addStatic((FragmentActivity) getContext(),
				new SmallGroupMakeTypeFragment());
	}

	@Override
	public boolean handleBackPressed() {
		// Returning true consumes the back press, so the screen is left only through the dialog's
		// end button, which calls notifyActivity.
		showTerminateDialog(null);
		return true;
	}

	@Override
	public void showTerminateDialog(View v) {
		if (CommonUtils.throttle(500L)) {
			return;
		}
		AlertDialogHelper alertDialog = new AlertDialogHelper(getContext());
		alertDialog.setMessageRes(R.string.grouping_terminate_making_smallgroup);
		alertDialog.addButtonByResId(R.string.common_dialog_cancel, null);
		alertDialog.addButtonByResId(R.string.end_call, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				notifyActivity();
			}
		});
		alertDialog.show();
	}
}
