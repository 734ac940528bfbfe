/*
 * Handles the start button of the dialog shown when nothing is shared yet. FILE opens the picker
 * and SCREEN_PROJECTION asks for capture consent, so both wait for an activity result. WHITEBOARD
 * starts at once through showSharePresenterLayout.
 */
package com.skt.prod.together.group;

import android.view.View;

class ShareConfirmListener implements View.OnClickListener {

    final ShareTypeClickListener owner;

    ShareConfirmListener(ShareTypeClickListener owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        switch (owner.type) {
            case FILE:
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
