/*
 * Shows and edits the auto-accept setting, an on/off switch plus a choice between accepting with
 * or without guests. The session read in onCreateView decides whether the manager's in-call values
 * are used, and bindViews must run after it. Each redraw comes from RoomConfigManager. Each user
 * change goes to setAutoAccept, and the touched control stays disabled until resultListener
 * reports back and redraws.
 */
package app.groupcall;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;

import com.skt.prod.together.R;
import com.skt.prod.together.activity.view.BaseFragment;
import com.skt.prod.together.group.GroupSessionHandler;
import com.skt.prod.together.service.RoomConfigManager;
import com.skt.prod.together.utils.AndroidUtils;
import com.skt.trtc.TrtcLog;
import com.skt.trtc.session.GroupSession;
import com.skt.trtc.utils.ThreadUtils2;

public class AutoAcceptFragment extends BaseFragment {
    /**
     * Icon for the title bar's left button. It defaults to the close icon and can be replaced
     * through setLeftIconId before the screen is shown. It is saved and restored under the
     * titleLeftBtnIconId key, so a recreated fragment keeps it.
     */
    private int leftIconId = R.drawable.btn_groupcall_close_selector;
    private final RoomConfigManager autoAcceptManager = new RoomConfigManager();

    private SwitchCompat autoAcceptSwitch;
    private RadioGroup radioGroup;
    private RadioButton withGuestRadio;
    private RadioButton withoutGuestRadio;

    /**
     * Read once in onCreateView. Its nullness is the isInCall flag passed to every manager query,
     * and it is passed with each update.
     */
    private GroupSession currentSession;

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt("titleLeftBtnIconId", leftIconId);
    }

    @Override
    public void initView() {
        super.initView();

        setHeaderColor(getResources().getColor(R.color.light_blue));

        bindViews();
    }

    @Override
    protected void restoreState(Bundle bundle) {
        super.restoreState(bundle);

        leftIconId = bundle.getInt("titleLeftBtnIconId");
    }

    @Override
    public void applyTitle() {
        setTitleText(getString(R.string.auto_accept_entry));
    }

    @Override
    public void onBackClick(View view) {
        notifyActivity();
    }

    @Override
    public void applyLeftIcon() {
        setBackImage(leftIconId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // null when no group call is in progress
        currentSession = GroupSessionHandler.getInstance().getActiveSession();

        setContentViewView(inflater.inflate(R.layout.set_auto_accept_fragment, container, false));

        return rootView;
    }

    private void bindViews() {
        autoAcceptSwitch = rootView.findViewById(R.id.switchAutoAccept);
        radioGroup = rootView.findViewById(R.id.radioGroupAutoAccept);
        withGuestRadio = rootView.findViewById(R.id.radioBtnAutoAcceptWithGuest);
        withoutGuestRadio = rootView.findViewById(R.id.radioBtnAutoAcceptWithoutGuest);

        // Draws the values the manager already has, then asks it to reload. Only a successful
        // reload redraws, so on failure the first values stay.
        refreshAutoAcceptViews();

        autoAcceptManager.updateAutoAccept(currentSession, new RoomConfigManager.RoomConfigListener() {
            @Override
            public void onResult(boolean success, int errorCode) {
                if (success) {
                    refreshAutoAcceptViews();
                }
            }
        });
    }

    private void refreshAutoAcceptViews() {
        // This touches views and rewires listeners. resultListener and the reload callback both
        // call it, so their results must arrive on the main thread.
        ThreadUtils2.checkMainThread();

        final boolean isInCall = currentSession != null;
        TrtcLog.debug("LinkParticipantAutoAcceptFragment", "isAutoAcceptOn: " + autoAcceptManager.isAutoAccept(isInCall)
                + ", isAutoAcceptWithGuest: " + autoAcceptManager.isAutoAcceptWithGuest(isInCall));

        // Listeners are detached before setChecked and the radio selection below, so redrawing
        // from stored values does not fire setAutoAccept again.
        radioGroup.setOnCheckedChangeListener(null);
        autoAcceptSwitch.setOnCheckedChangeListener(null);
        autoAcceptSwitch.setChecked(autoAcceptManager.isAutoAccept(isInCall));

        // Guest options can be changed only while auto-accept is on.
        withGuestRadio.setEnabled(autoAcceptSwitch.isChecked());
        withoutGuestRadio.setEnabled(autoAcceptSwitch.isChecked());

        selectAutoAcceptOption(isInCall);

        // The radio listener is attached only when the switch is on, while the switch listener is
        // always reattached.
        if (autoAcceptSwitch.isChecked()) {
            radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    if (!autoAcceptSwitch.isChecked())
                        return;

                    // Picking the without-guest option sends setAutoAccept(true, false, ...). The
                    // group stays disabled until resultListener re-enables it.
                    radioGroup.setEnabled(false);

                    autoAcceptManager.setAutoAccept(true, checkedId == R.id.radioBtnAutoAcceptWithGuest, currentSession, resultListener);
                }
            });
        }

        autoAcceptSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Toggling keeps the current guest option and changes only the on/off flag.
                autoAcceptSwitch.setEnabled(false);

                autoAcceptManager.setAutoAccept(isChecked, autoAcceptManager.isAutoAcceptWithGuest(isInCall), currentSession, resultListener);
            }
        });
    }

    /**
     * Checking one button makes the RadioGroup uncheck the other, so exactly one option shows as
     * selected.
     */
    private void selectAutoAcceptOption(boolean isInCall) {
        boolean isAutoAcceptWithGuest = autoAcceptManager.isAutoAcceptWithGuest(isInCall);
        if (isAutoAcceptWithGuest) {
            withGuestRadio.setChecked(true);

        } else {
            withoutGuestRadio.setChecked(true);
        }
    }

    /**
     * Shared by both setAutoAccept paths. It re-enables both controls and redraws from the
     * manager's values. On failure it also shows a connection error dialog.
     */
    private final RoomConfigManager.RoomConfigListener resultListener = new RoomConfigManager.RoomConfigListener() {
        @Override
        public void onResult(boolean success, int errorCode) {
            radioGroup.setEnabled(true);
            autoAcceptSwitch.setEnabled(true);

            refreshAutoAcceptViews();

            if (!success) {
                AndroidUtils.showMessageDialog(getContext(), R.string.connection_error);
            }
        }
    };

    public void setLeftIconId(int leftIconId) {
        this.leftIconId = leftIconId;
    }
}
