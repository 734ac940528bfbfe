/*
 * Wraps an AlertDialog built from a custom layout with a title, a message and a row of equal-width
 * text buttons separated by thin dividers. The dialog is created in the constructor, and the
 * content layout comes from the overridable getLayoutResId. Each button dismisses the dialog after
 * its listener runs unless autoDismiss is off. show() adds a default Done button when none exist
 * and then fixes the window width. An optional once-per-second countdown runs on a
 * java.util.Timer; its state is guarded by the helper's monitor.
 */
package com.skt.prod.together.activity.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.skt.prod.together.R;
import com.skt.prod.together.utils.AndroidUtils;

import java.util.Timer;
import java.util.TimerTask;

public class AlertDialogHelper {
    /**
     * Read by DismissingClickListener after the wrapped listener runs; buttons added without a
     * listener ignore it.
     */
    private boolean autoDismiss = true;

    protected AlertDialog dialog;
    protected View contentView;
    protected final LinearLayout buttonLayout;

    private final TextView titleView;
    private final TextView messageView;

    protected final Activity activity;

    /**
     * Window width in dp, applied by applyWindowSize each time show() runs; subclasses can change
     * it before showing.
     */
    protected int width = 312;
    /**
     * timer, countdown and countdownListener are read and written only under this object's
     * monitor; a non-null countdownListener means a countdown is running.
     */
    Timer timer = null;
    int countdown = 0;
    CountdownListener countdownListener = null;

    /**
     * Used for buttons added with a null listener, so those buttons always close the dialog
     * whatever autoDismiss says.
     */
    protected final OnClickListener dismissClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            dismiss();
        }
    };

    public static TextView addButton(Context context, LinearLayout buttonLayout, String buttonText) {
        // Every button after the first is preceded by a 1dp x 16dp divider, so two buttons give
        // three children in the layout.
        if (buttonLayout.getChildCount() != 0) {
            LinearLayout button = new LinearLayout(context);
            button.setLayoutParams(
                    new LinearLayout.LayoutParams(AndroidUtils.dpToPx(context, 1f), AndroidUtils.dpToPx(context, 16f)));

            button.setBackgroundColor(context.getResources().getColor(R.color.list_divider_color));
            buttonLayout.addView(button);
        }

        // Inflated with a null root, so its layout params are set here; weight 1 with wrap_content
        // width makes all buttons share the row equally.
        TextView v = (TextView) LayoutInflater.from(context).inflate(R.layout.alert_dialog_item, null);
        v.setText(buttonText);
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
        v.setLayoutParams(param);
        buttonLayout.addView(v);

        return v;
    }

    public AlertDialogHelper(Context context) {
        // The context must be an Activity, or this cast throws.
        this.activity = (Activity) context;

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        // Called during construction, before subclass fields are assigned, so an override must not
        // depend on instance state; the layout must contain text_message, textViewTitle and
        // layout_buttons.
        contentView = activity.getLayoutInflater().inflate(getLayoutResId(), null);
        builder.setView(contentView);

        messageView = (TextView) contentView.findViewById(R.id.text_message);
        titleView = (TextView) contentView.findViewById(R.id.textViewTitle);
        buttonLayout = (LinearLayout) contentView.findViewById(R.id.layout_buttons);

        dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    public void setMessageRes(int resId) {
        setMessageText(activity.getString(resId));
    }

    public void setMessageText(String message) {
        messageView.setText(message);
    }

    public void setTitleRes(int resId) {
        setTitleText(activity.getString(resId));
    }

    public void setTitleText(String title) {
        titleView.setVisibility(View.VISIBLE);
        // The title is parsed as HTML in legacy mode, so markup in the string is rendered, not
        // shown literally.
        titleView.setText(androidx.core.text.HtmlCompat.fromHtml(title, 0));
    }

    public void setTitleGravity(int gravity) {
        if (titleView != null)
            titleView.setGravity(gravity);
    }

    public TextView addButtonByResId(int resId, View.OnClickListener listener) {
        return addButtonWithText(activity.getString(resId), listener);
    }

    public TextView addButtonWithText(String text, View.OnClickListener listener) {
        TextView v = addButton(activity, buttonLayout, text);

        // A non-null listener is wrapped so the dismiss decision is made after it runs.
        if (listener != null)
            v.setOnClickListener(new DismissingClickListener(listener));
        else
            v.setOnClickListener(dismissClickListener);
        return v;
    }

    public void setCanceledOnTouchOutside(boolean toggle) {
        dialog.setCanceledOnTouchOutside(toggle);
    }

    public void setAutoDismiss(boolean autoDismiss) {
        this.autoDismiss = autoDismiss;
    }

    public void setCancelable(boolean cancable) {
        dialog.setCancelable(cancable);
    }

    public void show() {
        // Does nothing when the host activity is finishing or already destroyed.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        // 버튼이 하나도 없으면..?
        if (buttonLayout.getChildCount() == 0) {
            addButtonByResId(R.string.common_dialog_done, null);
        }
        dialog.show();
        // Runs after dialog.show(), so the size is set on the window that is actually shown.
        applyWindowSize();
    }

    private void applyWindowSize() {
        Window w = dialog.getWindow();

        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        // Copies the current attributes so only width and height change.
        params.copyFrom(dialog.getWindow().getAttributes());

        // 창의 사이즈
        params.width = AndroidUtils.dpToPx(this.width);
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;

        w.setAttributes(params);
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    protected int getLayoutResId() {
        return R.layout.alert_dialog;
    }

    /**
     * 버튼 클릭 시, autoDismiss이면 dialog.dismiss를 수행한다 (Dismiss를 수행하는 Wrapper)
     */
    public class DismissingClickListener implements OnClickListener {

        private final OnClickListener listener;

        public DismissingClickListener(OnClickListener listener) {
            this.listener = listener;
        }

        @Override
        public void onClick(View v) {
            // The wrapped listener runs first, so it still sees the dialog open before any
            // dismiss.
            listener.onClick(v);

            if (autoDismiss)
                dismiss();
        }
    }

    /**
     * Ignored while a countdown is running. With seconds = 3, onTick receives 2, 1 and 0 at 1 s, 2
     * s and 3 s; the fourth run reaches -1 and stops the countdown.
     */
    public synchronized void startCountdown(int seconds, CountdownListener listener) {
        if (this.countdownListener != null)
            return;

        this.countdownListener = listener;
        this.countdown = seconds;
        final Timer ownTimer = new Timer();
        this.timer = ownTimer;
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                int remained;
                CountdownListener current;
                synchronized (AlertDialogHelper.this) {
                    // A task whose timer has been replaced or cleared exits without touching the
                    // current countdown.
                    if (timer != ownTimer)
                        return;
                    remained = --countdown;
                    current = countdownListener;
                    if (current == null) {
                        stopCountdown();
                        return;
                    }

                    if (remained < 0) {
                        stopCountdown();
                        return;
                    }
                }
                // Called outside the lock, on the Timer's background thread and not on the UI
                // thread.
                current.onTick(remained);
            }
        };
        this.timer.schedule(task, 1000, 1000);
    }

    /**
     * Safe to call when nothing is running; clearing timer makes any task still in progress exit
     * at its ownTimer check.
     */
    public synchronized void stopCountdown() {
        this.countdownListener = null;
        this.countdown = 0;
        if (this.timer != null)
            this.timer.cancel();
        this.timer = null;
    }

    /**
     * 카운트다운 리스너
     */
    public interface CountdownListener {
        /**
         * 남은 초, 0이 마지막 카운트
         */
        void onTick(int remainedSec);
    }
}
