/*
 * Bottom-anchored settings sheet for the active group session's sub-host options, with a Done
 * button that closes it. When a session exists, a switch both mirrors and writes the sub-host
 * detail value through the session's SubHostManager. Without a session the switch keeps whatever
 * state the layout gives it.
 */
package app.contact.list;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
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

public class SubHostSettingsDialog extends Dialog {

    public SubHostSettingsDialog(Context context) {
        super(context);
        setupViews();
    }

    private void setupViews() {
        // Android requires the title feature to be removed before setContentView, so the order of
        // these two calls matters.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.sub_host_management_fragment_settings_dialog);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // The sheet is full width, sized to its content and pinned to the bottom. The transparent
        // window background means only the layout's own background shows.
        params.gravity = Gravity.BOTTOM;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes((params));
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        TextView done = findViewById(R.id.textViewDone);
        done.setOnClickListener(new OnClickNoDuplicateListener() {
            @Override
            public void onSingleClick(View v) {
                dismiss();
            }
        });

        final GroupSession session = GroupSessionHandler.getInstance().getActiveSession();

        if (session == null) {
            return;
        }

        // flag 2 backs the sub-host force-release switch
        SwitchCompat switchAllowCanForceRelease = findViewById(R.id.switchSetSubHostCanForceRelease);
        // The switch is checked when bit value 2 is set in the current detail value.
        switchAllowCanForceRelease.setChecked((session.getSubHostManager().getSubHostDetail() & 2) != 0);
        switchAllowCanForceRelease.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Writes the whole detail value: 2 when the switch is on, 0 when it is off.
                session.getSubHostManager().setSubHostDetail(isChecked ? 2 : 0);
            }
        });
    }
}
