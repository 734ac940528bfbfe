/*
 * Shows the inactive-account notice, with two HTML-formatted texts and one bottom button. The
 * button stores an activation flag of 1 on AccessTokenManager and sends MSG_NEXT_STEP to the host
 * activity; in LoginActivity that result leads to next(). setupListeners hides the back control,
 * so the button is the only shown way forward.
 */
package com.skt.prod.together.activity.Login.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.text.HtmlCompat;

import com.skt.prod.together.R;
import com.skt.prod.together.activity.view.BaseFragment;
import com.skt.prod.together.service.AccessTokenManager;
import com.skt.prod.together.utils.OnClickNoDuplicateListener;

public class InactiveAccountFragment extends BaseFragment {

	@Override
	public void initView() {
		super.initView();

		TextView textViewCurrentlyDormant = (TextView)(rootView.findViewById(R.id.textViewCurrentlyDormant));
		// Flag 0 selects HtmlCompat's legacy mode for parsing the markup in the string.
		textViewCurrentlyDormant.setText(
				HtmlCompat.fromHtml(getString(com.skt.prod.together.R.string.currently_dormant), 0));

		TextView textViewActivateAccount = (TextView)(rootView.findViewById(R.id.textViewActivateAccount));
		textViewActivateAccount.setText(
				HtmlCompat.fromHtml(getString(com.skt.prod.together.R.string.please_activate_account), 0));

		TextView textViewActivateButton = (TextView)(rootView.findViewById(R.id.textViewLoginBottomButton));
		textViewActivateButton.setText(com.skt.prod.together.R.string.activate_account);

		FrameLayout layoutLoinBottomButton = (FrameLayout)(rootView.findViewById(R.id.layoutLoginBottomButton));
		layoutLoinBottomButton.setOnClickListener(new OnClickNoDuplicateListener() {
			@Override
			public void onSingleClick(View v) {
				// The flag is stored before the activity is notified, so it is already set when
				// the next step starts.
				AccessTokenManager.getInstance().setNextActiveAccount(1);
				notifyActivityWith(WelcomeTidFragment.MSG_NEXT_STEP);
			}
		});


	}

	@Override
	public void onInitView() {

	}

	@Override
	public void initViews() {

	}

	@Override
	public void setupListeners() {
		setBackVisibility(View.GONE);
	}

	@Override
	public void onClick2(View view) {

	}

	@Override
	public void onRightClick(View view) {

	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// The inflated layout becomes rootView, which initView reads its views from; it is not
		// attached to container here.
		setContentViewView(inflater.inflate(R.layout.inactive_account_fragment, container, false));
		return rootView;
	}
}
