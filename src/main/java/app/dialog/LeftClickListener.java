/*
 * Forwards a click on the dialog's left button to MessageDialog.onLeftClick, which dismisses the
 * dialog and then runs the left action.
 */
package app.dialog;

import android.view.View;

public final class LeftClickListener implements View.OnClickListener {
    public final MessageDialog dialog;

    public LeftClickListener(MessageDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        dialog.onLeftClick(view);
    }
}
