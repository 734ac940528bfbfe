/*
 * Account screen that shows the signed-in ID and offers copy, logout and withdrawal. Every part is
 * chosen from the ZalviTiaClientManager singleton: the service type picks the ID title and logout
 * description, and the presence of an access token picks between a sync prompt and the token text.
 * Withdrawal is opened as a new fragment. Logout asks for confirmation, waits for the manager to
 * finish, then finishes the activity. All values are read in initView; no other member rereads
 * them.
 */
package app.groupcall;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.skt.prod.together.R;
import com.skt.prod.together.activity.Main.MainActivity;
import com.skt.prod.together.activity.view.AlertDialogHelper;
import com.skt.prod.together.activity.view.BaseFragment;
import com.skt.prod.together.service.ZalviTiaClientManager;
import com.skt.prod.together.utils.AndroidUtils;
import com.skt.prod.together.utils.OnClickNoDuplicateListener;
import com.skt.trtc.TrtcLog;
import com.skt.trtc.utils.CommonUtils;
import app.base.activity.BaseFragmentActivity;
import app.serviceinfo.WithdrawFragment;

public class LoginInfoFragment extends BaseFragment {

    private LinearLayout idInformationLayout;
    private TextView idTitleText;
    private TextView accountText;
    private ImageView accountArrow;
    private LinearLayout logoutLayout;
    private LinearLayout withdrawalLayout;

    /**
     * Left empty, because views are bound in initView.
     */
    @Override
    public void onInitView() {

    }

    /**
     * Only defers to the base class, so nothing here is redrawn on resume.
     */
    @Override
    public void onResume2() {
        super.onResume2();
    }

    @Override
    protected void initView() {
        super.initView();

        // ID information
        idInformationLayout = findViewById(R.id.login_info_id_information);
        idTitleText = findViewById(R.id.login_info_id_title);
        accountText = findViewById(R.id.login_info_id_account);
        accountArrow = findViewById(R.id.login_info_id_account_arrow);
        updateIdTitle();
        // A null access token makes the row show a sync prompt and its arrow, and a click sends
        // LoginTid to the activity. Otherwise the row shows the token text with no arrow and gets
        // no click listener.
        if (ZalviTiaClientManager.getInstance().getAccessToken() == null) {
            accountText.setText(getString(R.string.login_information_Sync_TID));
            idInformationLayout.setOnClickListener(new OnClickNoDuplicateListener() {
                @Override
                public void onSingleClick(View view) {
                    notifyActivityWith("LoginTid");
                }
            });
            accountArrow.setVisibility(View.VISIBLE);
        } else {
            accountText.setText(ZalviTiaClientManager.getInstance().getAccessToken());
            accountArrow.setVisibility(View.GONE);
        }

        bindCopyButton();

        // Logout
        logoutLayout = findViewById(R.id.login_info_logout);
        logoutLayout.setOnClickListener(new OnClickNoDuplicateListener() {
            @Override
            public void onSingleClick(View view) {
                // The activity is read at click time, and a null result skips the dialog when the
                // fragment has no activity.
                final MainActivity activity = (MainActivity) getActivity();
                if (activity == null)
                    return;

                AlertDialogHelper helper = new AlertDialogHelper(activity);
                helper.setMessageRes(R.string.login_information_logout_dlg_message);
                // Cancel has no listener, so it only closes the dialog.
                helper.addButtonByResId(R.string.common_dialog_cancel, null);
                helper.addButtonByResId(R.string.logout, new OnClickNoDuplicateListener() {
                    @Override
                    public void onSingleClick(View view) {
                        showProgressDialog();

                        TrtcLog.debug("LoginInfoFragment", "mLoginInfoLogout start logout");
                        // The progress dialog stays until logout reports done. Then the activity
                        // captured above is finished.
                        ZalviTiaClientManager.getInstance().logout(null, new ZalviTiaClientManager.DoneCallback() {
                            @Override
                            public void onDone() {
                                dismissProgressDialog();

                                activity.finish();

                            }
                        });
                    }
                });
                helper.show();
            }
        });

        updateLogoutDescription();

        // Logout is hidden for ZalviTia-only accounts.
        if (ZalviTiaClientManager.getInstance().isZalviTiaOnly()) {
            logoutLayout.setVisibility(View.GONE);
        } else {
            logoutLayout.setVisibility(View.VISIBLE);
        }

        // Withdrawal
        withdrawalLayout = findViewById(R.id.login_info_withdrawal);
        // Withdrawal is hidden on non-phone devices and for corporate accounts. Otherwise its row
        // opens WithdrawFragment.
        if (!AndroidUtils.isPhone() || ZalviTiaClientManager.getInstance().isCorporate()) {
            withdrawalLayout.setVisibility(View.GONE);
        } else {
            withdrawalLayout.setOnClickListener(new OnClickNoDuplicateListener() {
                @Override
                public void onSingleClick(View view) {
                    BaseFragmentActivity.addStatic(getActivity(), new WithdrawFragment());
                }
            });
        }
    }

    private void bindCopyButton() {
        TextView copyBtn = findViewById(R.id.login_info_id_copy_btn);
        // Only school accounts get the copy button. It puts the access token on the clipboard as
        // plain text and confirms with a long toast, and every other type has the button hidden.
        if (ZalviTiaClientManager.getInstance().isSchool()) {
            copyBtn.setOnClickListener(new OnClickNoDuplicateListener() {
                @Override
                public void onSingleClick(View view) {
                    ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("label", ZalviTiaClientManager.getInstance().getAccessToken());
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(getActivity(), R.string.copied_to_clipboard, Toast.LENGTH_LONG).show();
                }
            });
        } else {
            copyBtn.setVisibility(View.GONE);
        }
    }

    /**
     * The description depends on the service type. A type outside ZalviTia, school and corporate
     * hits the assertion and leaves the view unchanged.
     */
    private void updateLogoutDescription() {
        TextView logoutDescription = findViewById(R.id.login_info_logout_description);
        // For ZalviTia the text depends on the login path: a null token gives the SIM text, a
        // present token gives the TID text.
        if (ZalviTiaClientManager.getInstance().isZalviTia()) {
            if (ZalviTiaClientManager.getInstance().getAccessToken() == null) {
                logoutDescription.setText(getString(R.string.login_information_logout_description_for_sim));
            } else {
                logoutDescription.setText(getString(R.string.login_information_logout_description_for_tid));
            }
        } else if (ZalviTiaClientManager.getInstance().isSchool()) {
            logoutDescription.setText(getString(R.string.login_information_logout_description_gj));
        } else if (ZalviTiaClientManager.getInstance().isCorporate()) {
            // Corporate accounts get no description, so the view is hidden instead of filled.
            logoutDescription.setVisibility(View.GONE);
        } else {
            CommonUtils.assertCondition(false);
        }
    }

    private void updateIdTitle() {
        // Each of the three known service types picks a title resource. Any other type reaches the
        // assertion and leaves the title as it was.
        switch (ZalviTiaClientManager.getInstance().getServiceType()) {
            case ZALVITIA:
                idTitleText.setText(R.string.group_settingst_tid_title);
                break;
            case SCHOOL_GWANGJU:
                idTitleText.setText(R.string.group_settings_item_b2b_id);
                break;
            case CORPORATE_DOUZONE:
                idTitleText.setText(R.string.amaranth_login);
                break;
            default:
                CommonUtils.assertCondition(false);
                break;
        }
    }

    @Override
    public void onRightClick(View view) {
    }

    @Override
    public void applyTitle() {
        setTitleText(getString(R.string.group_settings_item_title1));
    }

    @Override
    public void applyLeftIcon() {
        setBackImage(R.drawable.btn_titlebar_left_back_selector);
    }

    /**
     * Adds nothing to the base class.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onBackClick(View view) {
        notifyActivity();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        setContentViewView(inflater.inflate(R.layout.login_information_fragment, container, false));

        return rootView;
    }
}
