/*
 * Customizes AlertDialogHelper with its own layout, a fixed width of 420 and at most two
 * equal-width buttons. The first added button inflates the cancel-item layout and the second the
 * done-item layout. addButtonByResId and addButtonWithText both go through the static addButton
 * and then attach a click handler.
 */
package com.skt.prod.together.nugu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.skt.prod.together.R;
import com.skt.prod.together.activity.view.AlertDialogHelper;

public class NuguAlertDialog extends AlertDialogHelper {
    public NuguAlertDialog(Context context) {
        super(context);
        width = 420;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.nugu_alert_dialog;
    }

    /**
     * The button style depends only on how many children buttonLayout already holds: 0 gives the
     * cancel item and 1 the done item. With 2 or more, nothing is inflated and null is returned
     * without adding a view.
     */
    public static TextView addButton(Context context, LinearLayout buttonLayout, String text) {
        TextView button = null;
        final int numChildren = buttonLayout.getChildCount();
        if (numChildren == 0) {
            button = (TextView) LayoutInflater.from(context).inflate(R.layout.nugu_alert_dialog_cancel_item, null);
        } else if (numChildren == 1) {
            button = (TextView) LayoutInflater.from(context).inflate(R.layout.nugu_alert_dialog_done_item, null);
        }
        if (button != null) {
            button.setText(text);
            // Weight 1 with a wrap-content width makes the two buttons split the row's spare width
            // equally.
            final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 1
            );
            button.setLayoutParams(params);
            buttonLayout.addView(button);
        }
        return button;
    }

    @Override
    public TextView addButtonByResId(int resId, final View.OnClickListener clickListener) {
        return addButtonWithText(activity.getString(resId), clickListener);
    }

    @Override
    public TextView addButtonWithText(String text, final View.OnClickListener clickListener) {
        final TextView button = addButton(activity, buttonLayout, text);
        // A supplied listener is wrapped in the helper's DismissingClickListener, and a null
        // listener gets the helper's dismissClickListener instead, so each added button has a
        // handler.
        if (clickListener != null) {
            button.setOnClickListener(new AlertDialogHelper.DismissingClickListener(clickListener));
        } else {
            button.setOnClickListener(dismissClickListener);
        }
        return button;
    }
}
