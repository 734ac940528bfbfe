/*
 * Forwards a click on the dialog's right button to MessageDialog.onRightClick, which dismisses the
 * dialog and then runs the right action.
 */
package app.dialog;

import android.view.View;

public final class RightClickListener implements View.OnClickListener {
    public final MessageDialog dialog;

    public RightClickListener(MessageDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        dialog.onRightClick(view);
    }
}
