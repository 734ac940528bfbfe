/*
 * Handles a click on one share-menu row and carries that row's kind and start-confirmation
 * message. onSingleClick compares the kind with the presenter's current kind. The same kind opens
 * the stop dialog, no share opens the start dialog with ShareConfirmListener, and any other kind
 * opens a switch dialog with ShareSwitchConfirmListener. Both confirm listeners read type and
 * presenter from this object.
 */
package com.skt.prod.together.group;

import android.view.View;

import com.skt.prod.together.R;
import com.skt.prod.together.activity.view.SplitAlertDialog;
import com.skt.prod.together.utils.OnClickNoDuplicateListener;

class ShareTypeClickListener extends OnClickNoDuplicateListener {
    final GroupSessionScreenSharePresenter.SharedContentType type;
    final GroupSessionScreenSharePresenter presenter;
    final int confirmMsgRes;

    ShareTypeClickListener(GroupSessionScreenSharePresenter presenter, GroupSessionScreenSharePresenter.SharedContentType type, int confirmMsgRes) {
        this.presenter = presenter;
        this.type = type;
        this.confirmMsgRes = confirmMsgRes;
    }

    private void showSwitchConfirm(GroupSessionScreenSharePresenter.SharedContentType previousType) {
        String previousContent = presenter.getShareTitle(previousType);
        String nextContent = presenter.getShareTitle(type);
        // The format string takes the current share title as its first argument and the new one as
        // its second.
        String message = presenter.activity.getString(R.string.group_call_share_dlg_msg_switching, previousContent, nextContent);

        SplitAlertDialog dialog = new SplitAlertDialog(presenter.activity);
        dialog.setMessageText(message);
        dialog.addButtonByResId(R.string.common_dialog_cancel, null);
        dialog.addButtonByResId(R.string.common_dialog_start, new ShareSwitchConfirmListener(this));
        dialog.show();
    }

    /**
     * Gives both confirm listeners one shared path to the consent request.
     */
    final void startScreenCapture() {
        presenter.requestScreenCapture();
    }

    @Override
    public void onSingleClick(View v) {
        if (presenter.sharedContentType == type) {
            presenter.onClickStopScreenShare();
        } else if (presenter.sharedContentType == GroupSessionScreenSharePresenter.SharedContentType.NONE) {
            presenter.showStartDialog(confirmMsgRes, new ShareConfirmListener(this));
        } else {
            showSwitchConfirm(presenter.sharedContentType);
        }
    }
}
