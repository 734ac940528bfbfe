/*
 * Shows a withdraw screen with one bottom button. Tapping it opens a confirm dialog, and
 * confirming calls AuthManager.registerDevice(false) behind a progress dialog. On success the
 * hosting activity is finished and StartStateManager is reset with false; on failure an error
 * dialog appears and the screen stays.
 */
package app.serviceinfo;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.skt.prod.together.R;
import com.skt.prod.together.activity.view.AlertDialogHelper;
import com.skt.prod.together.activity.view.BaseFragment;
import com.skt.prod.together.application.StartStateManager;
import com.skt.prod.together.service.AuthManager;
import com.skt.prod.together.utils.AndroidUtils;
import com.skt.prod.together.utils.OnClickNoDuplicateListener;
import com.skt.trtc.TrtcLog;

public class WithdrawFragment extends BaseFragment
{
    public WithdrawFragment()
    {
        super();
    }

    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.withdraw_fragment, container, false);

        setContentViewView(view);

        return rootView;
    }

    /**
     * The progress dialog is dismissed in the callback before either outcome is handled. finish()
     * is skipped when no activity is attached, but the start-state reset still runs.
     */
    private void doWithdraw()
    {
        showProgressDialog();

        AuthManager.getInstance().registerDevice(false, new AuthManager.AuthResultListener() {
            @Override
            public void onResult(boolean success, int result, int subResult)
            {
                TrtcLog.info("WithdrawFragment", "doWithDraw succeed: " + success);
                dismissProgressDialog();
                if (success) {
                    Activity activity = getActivity();
                    if (activity != null) {
                        activity.finish();
                    }
                    StartStateManager.getInstance().reset(false);
                }
                else {
                    AndroidUtils.showMessageDialog(getContext(), R.string.common_error);
                }
            }
        });
    }

    /**
     * Returns without a dialog when the fragment has no activity. The cancel button gets a null
     * listener; only the confirm button leads to doWithdraw.
     */
    private void showWithdrawConfirm()
    {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        AlertDialogHelper dialog = new AlertDialogHelper(activity);
        dialog.setMessageText(getString(R.string.withdraw_fragment_withdraw_confirm));
        dialog.addButtonByResId(R.string.common_dialog_cancel, null);
        dialog.addButtonByResId(R.string.withdraw_fragment_do_withdraw, new OnClickNoDuplicateListener() {
            @Override
            public void onSingleClick(View v)
            {
                doWithdraw();
            }
        });
        dialog.show();
    }

    /**
     * Reuses the login bottom-button layout ids and relabels the button with the withdraw text.
     * The button opens the confirm dialog rather than withdrawing directly.
     */
    @Override
    protected void initView()
    {
        super.initView();

        // button
        TextView textBtn = (TextView) rootView.findViewById(R.id.textViewLoginBottomButton);
        textBtn.setText(R.string.withdraw_fragment_do_withdraw);

        FrameLayout layoutBtn = (FrameLayout) rootView.findViewById(R.id.layoutLoginBottomButton);
        layoutBtn.setOnClickListener(new OnClickNoDuplicateListener() {
            @Override
            public void onSingleClick(View v)
            {
                showWithdrawConfirm();
            }
        });
    }


    @Override
    public void onRightClick(View view)
    {
    }

    @Override
    public void initViews()
    {
        // Title comes from the service_withdraw resource.
        setTitleText(getString(R.string.service_withdraw));
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onInitView()
    {
    }

    @Override
    public void onClick2(View v)
    {
        notifyActivity();
    }

    @Override
    public void setupListeners()
    {
        setBackImage(R.drawable.btn_titlebar_left_back_selector);
    }
}
