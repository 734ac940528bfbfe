/*
 * Settings screen for the meeting link. It shows the PCID, the entry password, a switch for
 * putting the password in the URL, and a summary label for auto-accept. Link data comes from the
 * PcidManager singleton, and the auto-accept label comes from a RoomConfigManager queried as if no
 * call were active. Rows open the password-change screen and AutoAcceptFragment. Each screen shows
 * cached values first and redraws when its fetch returns.
 */
package app.groupcall;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;

import com.skt.prod.together.R;
import com.skt.prod.together.activity.view.BaseFragment;
import com.skt.prod.together.service.PcidManager;
import com.skt.prod.together.service.RoomConfigManager;
import com.skt.prod.together.utils.AndroidUtils;
import com.skt.prod.together.utils.OnClickNoDuplicateListener;
import com.skt.prod.together.widget.InvitationInfoLayout;
import app.base.activity.BaseFragmentActivity;
import app.meldanix.MeldaNixPasswordFragment;

public class InvitationLinkFragment extends BaseFragment {

    private TextView pcidText;
    private TextView passwordTopText;
    private TextView passwordBottomText;
    private InvitationInfoLayout invitationInfoLayout;
    private TextView autoAcceptInfoText;
    private SwitchCompat useUrlPasswordSwitch;

    /**
     * Always used with a null session and isInCall false, matching how AutoAcceptFragment queries
     * when no call is active.
     */
    private final RoomConfigManager linkAutoAcceptManager = new RoomConfigManager();

    /**
     * Left empty, because all setup happens in initView.
     */
    @Override
    public void onInitView() {
    }

    @Override
    public void initView() {
        super.initView();

        setHeaderColor(getResources().getColor(R.color.light_blue));

        // Must run before refreshInvitationInfo below, which sets useUrlPasswordSwitch and would
        // otherwise meet a null field.
        bindUrlPasswordSwitch();

        rootView.findViewById(R.id.layoutPassword).setOnClickListener(new OnClickNoDuplicateListener() {
            @Override
            public void onSingleClick(View view) {
                // Opens the password screen in change mode on top of this one.
                MeldaNixPasswordFragment fragment = new MeldaNixPasswordFragment();
                fragment.setMode(MeldaNixPasswordFragment.PasswordMode.CHANGE_PASSWORD);
                BaseFragmentActivity.addStatic(getActivity(), fragment);
            }
        });

        pcidText = findViewById(R.id.textViewPcid);
        passwordTopText = findViewById(R.id.textViewPasswordTop);
        passwordBottomText = findViewById(R.id.textViewPasswordBottom);
        invitationInfoLayout = rootView.findViewById(R.id.layoutInvitationInfo);

        autoAcceptInfoText = findViewById(R.id.textViewAutoAcceptInfo);
        // Shows the stored label now, and the reload at the end redraws it on success.
        refreshAutoAcceptInfo();

        LinearLayout autoAcceptLayout = rootView.findViewById(R.id.layoutAutoAccept);
        autoAcceptLayout.setOnClickListener(new OnClickNoDuplicateListener() {
            @Override
            public void onSingleClick(View view) {
                AutoAcceptFragment fragment = new AutoAcceptFragment();
                fragment.setLeftIconId(R.drawable.btn_titlebar_left_back_selector);
                BaseFragmentActivity.addStatic(getActivity(), fragment);
            }
        });

        // With no PCID cached, a progress dialog stays up until the fetch completes. With one
        // cached, the cached values are shown at once.
        if (PcidManager.getInstance().getPcid().isEmpty()) {
            showProgressDialog();
        } else {
            refreshInvitationInfo();
        }

        // The fetch runs in both cases, and its callback dismisses the dialog and redraws whether
        // or not it succeeded.
        PcidManager.getInstance().fetchPcid(new PcidManager.ResultCallback() {
            @Override
            public void onComplete(boolean success, int errorCode) {
                dismissProgressDialog();

                // don't care for result
                refreshInvitationInfo();
            }
        });

        linkAutoAcceptManager.updateAutoAccept(null, new RoomConfigManager.RoomConfigListener() {
            @Override
            public void onResult(boolean success, int errorCode) {
                if (success) {
                    refreshAutoAcceptInfo();
                }
            }
        });
    }

    private void refreshInvitationInfo() {
        Context context = getContext();
        // Returns without drawing when there is no context or pcidText is not bound yet.
        if (context == null)
            return;
        if (pcidText == null)
            return;

        pcidText.setText(PcidManager.getInstance().getFormattedPcid());
        // Both password texts show the decrypted password, and the top one is prefixed with the
        // entry_password label and a colon.
        passwordTopText.setText(context.getString(R.string.entry_password) + ": " + PcidManager.getInstance().decryptPassword());
        passwordBottomText.setText(PcidManager.getInstance().decryptPassword());
        // Mirrors the stored flag onto the switch. The switch's own guard ignores this change, so
        // no request is sent.
        useUrlPasswordSwitch.setChecked(PcidManager.getInstance().usesPassword());
        invitationInfoLayout.updateUrl();
        invitationInfoLayout.hidePassword();
    }

    private void refreshAutoAcceptInfo() {
        if (autoAcceptInfoText == null)
            return;

        // The manager returns a string resource id, resolved here. The false argument is the
        // not-in-call flag.
        String autoAcceptLabel = getString(linkAutoAcceptManager.getAutoAcceptLabel(false));
        autoAcceptInfoText.setText(autoAcceptLabel);
    }

    @Override
    public void onHostResult(Object data) {
        super.onHostResult(data);

        // Re-reads both sections from their managers.
        refreshInvitationInfo();
        refreshAutoAcceptInfo();
    }

    @Override
    public void onRightClick(View view) {
    }

    @Override
    public void applyTitle() {
        setTitleText(getString(R.string.set_meeting_link));
    }

    @Override
    public void onBackClick(View view) {
        notifyActivity();
    }

    @Override
    public void applyLeftIcon() {
        // Always the back arrow, unlike AutoAcceptFragment, whose icon can be set.
        setBackImage(R.drawable.btn_titlebar_left_back_selector);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        setContentViewView(inflater.inflate(R.layout.set_invitation_link_fragment, container, false));

        return rootView;
    }

    private void bindUrlPasswordSwitch() {
        useUrlPasswordSwitch = rootView.findViewById(R.id.switchUseUrlPassword);
        useUrlPasswordSwitch.setChecked(PcidManager.getInstance().usesPassword());
        useUrlPasswordSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // A refresh that only mirrors the stored state sends nothing.
                if (isChecked == PcidManager.getInstance().usesPassword())
                    return;
                // Turning the switch on sends 1 to fetchRoomUrl and turning it off sends 0. The
                // switch stays disabled until the callback.
                useUrlPasswordSwitch.setEnabled(false);
                PcidManager.getInstance().fetchRoomUrl(null, isChecked ? 1 : 0, new PcidManager.ResultCallback() {
                    @Override
                    public void onComplete(boolean success, int errorCode) {
                        useUrlPasswordSwitch.setEnabled(true);

                        if (success) {
                            AndroidUtils.showShortToastRes(getContext(), R.string.changes_reflected_link);
                        } else {
                            // change refused while a meeting is in progress
                            if (errorCode == 30031) {
                                AndroidUtils.showLongToastRes(getContext(), R.string.settings_cannot_changed_during_meeting);
                            } else {
                                AndroidUtils.showMessageDialog(getContext(), R.string.connection_error);
                            }
                        }

                        // Redraws from PcidManager. If the change failed and the stored flag
                        // stayed the same, this flips the switch back, and the guard above stops a
                        // second request.
                        refreshInvitationInfo();
                    }
                });
            }
        });
    }
}
