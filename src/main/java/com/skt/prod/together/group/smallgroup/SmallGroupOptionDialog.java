/*
 * A bottom-anchored dialog with two switches, each editing one bit of a small-group option mask.
 * The value 2 means move to the main call, and 1 means move to the same small group. The mask
 * starts from the presenter's value. Each toggle updates the local copy and sends the whole mask
 * to the active session's small-group manager. The done text only dismisses the dialog.
 */
package com.skt.prod.together.group.smallgroup;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.skt.prod.together.R;
import com.skt.prod.together.group.GroupSessionHandler;
import com.skt.prod.together.utils.OnClickNoDuplicateListener;
import com.skt.trtc.session.GroupSession;

public class SmallGroupOptionDialog extends Dialog {
    // bit 2: move to main call, bit 1: move to the same small group
    private int flags = 0;
    SmallGroupPresenter presenter;

    public SmallGroupOptionDialog(Context context, SmallGroupPresenter presenter) {
        super(context);
        this.presenter = presenter;
        setupViews();
    }

    private void setupViews() {
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.smallgroup_option_list_dialog);

        // Anchors the dialog to the bottom edge at full width, with height fitted to its content.
        WindowManager.LayoutParams params = this.getWindow().getAttributes();
        params.gravity = Gravity.BOTTOM;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        this.getWindow().setAttributes(params);

        Window window = getWindow();
        // A transparent window background lets the layout's own background shape show.
        window.setBackgroundDrawable(new ColorDrawable(0));

        TextView okText=(TextView)findViewById(R.id.textViewDone);
        okText.setOnClickListener(new OnClickNoDuplicateListener() {
            @Override
            public void onSingleClick(View v) {
                dismiss();
            }
        });

        // Seeds the local mask before the switches are wired, so the first toggle keeps the other
        // bit as the presenter reported it.
        flags = presenter.getSubGroupOption();

        SwitchCompat moveToMainSwitch = (SwitchCompat)findViewById(R.id.switch_smallgroup_option_moveto_main);
        // The switch is checked before its listener is attached, so setting the initial state
        // sends nothing to the session.
        moveToMainSwitch.setChecked((presenter.getSubGroupOption() & 2) != 0);
        moveToMainSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                GroupSession session = GroupSessionHandler.getInstance().getActiveSession();
                // With no active session, the switch still flips on screen, but flags stays as it
                // was and nothing is sent.
                if (session == null) return;
                if (isChecked) {
                    flags |= 2;
                } else {
                    flags &= ~2;
                }
                session.getSmallGroupManagerInterface().setSubGroupOption(flags);
            }
        });

        SwitchCompat moveToGroupSwitch = (SwitchCompat)findViewById(R.id.switch_smallgroup_option_moveto_group);
        // Bit 1 is read and written the same way as bit 2 above.
        moveToGroupSwitch.setChecked((presenter.getSubGroupOption() & 1) != 0);
        moveToGroupSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                GroupSession session = GroupSessionHandler.getInstance().getActiveSession();
                if (session == null) return;
                if (isChecked) {
                    flags |= 1;
                } else {
                    flags &= ~1;
                }
                session.getSmallGroupManagerInterface().setSubGroupOption(flags);
            }
        });
    }
}
