/*
 * Handles the start button of the switch dialog shown while another kind is shared.
 * SCREEN_PROJECTION only requests consent, leaving the old share running until the result arrives.
 * WHITEBOARD goes straight to showSharePresenterLayout, which stops a running screen capture.
 */
package com.skt.prod.together.group;

import android.view.View;

class ShareSwitchConfirmListener implements View.OnClickListener {

    final ShareTypeClickListener owner;

    ShareSwitchConfirmListener(ShareTypeClickListener owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        switch (owner.type) {
            case FILE:
                // The current share is stopped before the picker opens, so cancelling the picker
                // leaves nothing shared.
                owner.presenter.stopSharingFromDialog();
                owner.presenter.openFilePicker();
                break;
            case SCREEN_PROJECTION:
                owner.startScreenCapture();
                break;
            default:
                owner.presenter.showSharePresenterLayout(owner.type, null);
                break;
        }
    }
}
