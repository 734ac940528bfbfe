/*
 * Builds and shows the action menu for one small-group row when its more button is tapped. The
 * dialog title carries the group name and the count of members not marked as leaving. Four entries
 * follow: open the detail fragment in EDIT mode, open it in ADD mode, rename through a
 * ChangeGroupNameDialog, and a red entry whose confirmation calls inviteToMainSession. Context and
 * presenter come from the owning SmallGroupProgressAdapter's package-private fields, so each
 * action runs against that adapter's presenter.
 */
package com.skt.prod.together.group.smallgroup;

import android.view.Gravity;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import app.base.activity.BaseFragmentActivity;

import com.skt.prod.together.R;
import com.skt.prod.together.activity.view.AlertDialogHelper;
import com.skt.prod.together.activity.view.ListDialog;
import com.skt.prod.together.utils.OnClickNoDuplicateListener;
import com.skt.trtc.session.Participant;
import com.skt.trtc.session.SmallGroupManager.SubGroup;

/**
 * Holds one adapter and one SubGroup per instance. SmallGroupProgressAdapter creates a fresh
 * listener on each bind, so the captured group is the one shown in that row.
 */
class GroupMenuListener extends OnClickNoDuplicateListener {

    final SmallGroupProgressAdapter adapter;
    final SubGroup subGroup;

    GroupMenuListener(SmallGroupProgressAdapter adapter, SubGroup subGroup) {
        this.adapter = adapter;
        this.subGroup = subGroup;
    }

    @Override
    public void onSingleClick(View v) {
        // A new dialog is built on each tap, so the count and entries reflect the members at tap
        // time, not at bind time.
        ListDialog listDlg = new ListDialog(adapter.context);

        int groupCountExceptLeave = 0;
        for (int groupItemIndex = 0; groupItemIndex < subGroup.members.size(); groupItemIndex++) {
            Participant participant = subGroup.members.get(groupItemIndex);
            // Only extra data exactly equal to "Leave" is excluded. For example, five members with
            // one marked "Leave" give the title "Name (4)".
            if (!participant.getExtraData().equals("Leave")) {
                groupCountExceptLeave++;
            }
        }

        listDlg.setTitleText(subGroup.name + " (" + groupCountExceptLeave + ")");
        listDlg.addTextItem(R.string.grouping_move_member_text, new OnClickNoDuplicateListener() {
            @Override
            public void onSingleClick(View v) {
                final SmallGroupProgressDetailFragment detailFragment = new SmallGroupProgressDetailFragment();
                // Both member entries open the same fragment on the same group and presenter. Only
                // the DetailMode differs: EDIT here and ADD in the next entry.
                detailFragment.initGroup(subGroup, adapter.provider, SmallGroupProgressDetailFragment.DetailMode.EDIT);
                BaseFragmentActivity.addStatic((FragmentActivity) adapter.context, detailFragment);
            }
        });
        listDlg.addTextItem(R.string.grouping_add_smallgroup_member, new OnClickNoDuplicateListener() {
            @Override
            public void onSingleClick(View v) {
                final SmallGroupProgressDetailFragment detailFragment = new SmallGroupProgressDetailFragment();
                detailFragment.initGroup(subGroup, adapter.provider, SmallGroupProgressDetailFragment.DetailMode.ADD);
                BaseFragmentActivity.addStatic((FragmentActivity) adapter.context, detailFragment);
            }
        });
        listDlg.addTextItem(R.string.grouping_rename_groupname_text, new OnClickNoDuplicateListener() {
            @Override
            public void onSingleClick(View v) {
                final ChangeGroupNameDialog renameDialog = new ChangeGroupNameDialog(adapter.context);
                renameDialog.setTitleRes(R.string.grouping_rename_groupname_text);
                renameDialog.setTitleGravity(Gravity.LEFT);
                renameDialog.appendUserName(subGroup);
                renameDialog.addButtonByResId(R.string.cancel, null);
                renameDialog.addButtonByResId(R.string.common_dialog_save, new OnClickNoDuplicateListener() {
                    @Override
                    public void onSingleClick(View view) {
                        // The new name is sent with the group id through relayMessage. The text is
                        // read when Save is tapped, not when the dialog opens.
                        adapter.provider.relayMessage(subGroup.id, renameDialog.getGroupName());
                    }
                });
                renameDialog.show();
            }
        });
        listDlg.addItem(R.string.grouping_delete_group_text, R.color.common_listdlg_text_red_color, new OnClickNoDuplicateListener() {
            @Override
            public void onSingleClick(View v) {
                AlertDialogHelper dlg = new AlertDialogHelper(adapter.context);
                // The warning text depends on the raw member count, which includes members marked
                // "Leave". A group holding only leaving members still gets the has-members
                // message.
                if(subGroup.members.size() > 0)
                    dlg.setMessageRes(R.string.grouping_delete_group_alert_message);
                else
                    dlg.setMessageRes(R.string.grouping_delete_group_alert_message_notexist_member);
                dlg.addButtonByResId(R.string.common_dialog_cancel, null);
                dlg.addButtonByResId(R.string.alertdlg_dlelte, new OnClickNoDuplicateListener() {
                    @Override
                    public void onSingleClick(View view) {
                        adapter.provider.inviteToMainSession(subGroup);
                    }
                });
                dlg.show();
            }
        });
        listDlg.setMessageAction(R.string.contact_type_cancel, null);

        listDlg.show();
    }
}
