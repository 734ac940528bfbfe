/*
 * Shows a title-less dialog on a transparent window that stacks text items, each 48dp tall, in
 * content_view. Clicking an item runs its listener and then dismisses the dialog. setPosition
 * places the window by gravity with x and y offsets given in dp.
 */
package com.skt.prod.together.activity.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.skt.prod.together.R;
import com.skt.prod.together.utils.AndroidUtils;

public class DropdownDialog extends Dialog {

    LinearLayout contentView;

    public DropdownDialog(Context context) {
        super(context);
        initViews();
    }

    private void initViews() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        setContentView(R.layout.dropdown_dialog);

        contentView = (LinearLayout) findViewById(R.id.content_view);

        AndroidUtils.getScreenWidthDp(getContext());
    }

    public void addItem(String text, final View.OnClickListener listener) {
        View item = LayoutInflater.from(getContext()).inflate(R.layout.dropdown_dialog_item, null);
        TextView textView = (TextView)item;
        textView.setText(text);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The caller's listener runs before the dismiss, so it must not be null.
                listener.onClick(v);
                DropdownDialog.this.dismiss();
            }
        });
        // The height is fixed in code, converted from 48dp to pixels for the current screen.
        textView.setHeight(AndroidUtils.dpToPx(getContext(), 48));
        contentView.addView(item);
    }

    public void setPosition(int gravity, int x, int y) {
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.gravity = gravity;
        // Offsets are given in dp and converted to pixels. For example, x = 10 becomes dpToPx(10)
        // pixels from the gravity edge.
        params.x = AndroidUtils.dpToPx(getContext(), x);
        params.y = AndroidUtils.dpToPx(getContext(), y);
        getWindow().setAttributes(params);
    }
}
