/*
 * Full-width dialog with no title bar, built from the dialog_notification layout, with an optional
 * title, body text, and submit and cancel buttons. The constructor inflates the layout and looks
 * up the four text views once, and the setters then show and fill them. Each button click requests
 * dismissal before it calls the caller's listener.
 */
package com.skplanet.fido.uaf.tidclient.util;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import tid.sktelecom.ssolib.R;

public class NotificationDialog extends Dialog {

    private TextView titleView;
    private TextView contentView;
    private TextView submitView;
    private TextView cancelView;


    /**
     * A theme id of 0 lets Dialog fall back to the default dialog theme.
     */
    public NotificationDialog(Context context) {
        this(context, 0);
    }

    public NotificationDialog(Context context, int themeResId) {
        super(context, themeResId);
        initViews();
    }

    private void initViews() {
        // requestFeature must run before setContentView, because the window throws if a feature is
        // requested after content is added.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        setContentView(R.layout.dialog_notification);

        // The width is forced to match the parent after the content is set; the transparent window
        // background leaves only the layout's own drawing visible.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(params);

        titleView = (TextView) findViewById(R.id.dialogTitle);
        contentView = (TextView) findViewById(R.id.dialogContent);
        submitView = (TextView) findViewById(R.id.submit);
        cancelView = (TextView) findViewById(R.id.cancel);
    }

    /**
     * Showing a title also hides the emptyView element; without a call to setTitle, both keep the
     * visibility the layout gives them.
     */
    public void setTitle(String title) {
        if(titleView != null) {
            titleView.setVisibility(View.VISIBLE);
            findViewById(R.id.emptyView).setVisibility(View.GONE);
            titleView.setText(title);
        }
    }

    public void setSubmitButton(String name, final View.OnClickListener clickListener) {
        if(submitView != null) {
            submitView.setVisibility(View.VISIBLE);
            submitView.setText(name);
            submitView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    if(clickListener != null) {
                        clickListener.onClick(v);
                    }
                }
            });
        }
    }

    public void setContent(String content) {
        if(contentView != null) {
            contentView.setText(content);
        }
    }

    public void setCancelButton(String name, final View.OnClickListener clickListener) {
        if(cancelView != null) {
            cancelView.setVisibility(View.VISIBLE);
            cancelView.setText(name);
            cancelView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    if(clickListener != null) {
                        clickListener.onClick(v);
                    }
                }
            });
        }
    }

}
