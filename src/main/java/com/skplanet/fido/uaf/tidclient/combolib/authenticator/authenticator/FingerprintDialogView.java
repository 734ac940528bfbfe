/*
 * Shows the fingerprint prompt for an ASMView host, turns scan outcomes into status text or
 * dialogs, and reports the final result back through host.showResult. setStageType decides whether
 * a back press asks for confirmation and whether the password link is visible. showResult maps
 * numeric result codes onto the status helpers. Warnings and help text post a delayed task for
 * 1600 ms later, while errors post none.
 */
package com.skplanet.fido.uaf.tidclient.combolib.authenticator.authenticator;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.skplanet.fido.uaf.tidclient.RpClient;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.asm.ASMView;
import com.skplanet.fido.uaf.tidclient.util.MessageStrings;
import com.skplanet.fido.uaf.tidclient.util.NotificationDialog;

import tid.sktelecom.ssolib.R;

public class FingerprintDialogView extends RelativeLayout {
    /**
     * Set only by the ASMView constructor; the other constructors leave it null. The cancel link,
     * the back key, result codes 1 and 4, and the sign stage of setStageType all dereference it.
     */
    private ASMView host;
    private RelativeLayout contentLayout;
    private ImageView iconView;
    private TextView cancelButton;
    private TextView statusView;
    /**
     * True during registration; it selects the confirm-before-cancel path when back is pressed.
     */
    private boolean registrationMode;

    private Runnable clearStatusTask =
            new Runnable() {
                @Override
                public void run() {
                }
            };

    public FingerprintDialogView(Context context) {
        this(context, null);
    }

    public FingerprintDialogView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FingerprintDialogView(Context context, AttributeSet attrs,
                                 int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    public FingerprintDialogView(ASMView activity) {
        this(activity.getContext());
        this.host = activity;
    }

    private void initViews() {

        // The layout is inflated without a parent and then added, so the later findViewById calls
        // on this view reach the inflated children.
        contentLayout = (RelativeLayout) LayoutInflater.from(getContext()).inflate(R.layout.fido_combo_fingerprint_dialog_container, null);
        addView(contentLayout);

        TextView title = contentLayout.findViewById(R.id.fido_combo_fingerprint_title);
        title.setText(MessageStrings.getFingerprintPrompt());

        ((TextView) contentLayout.findViewById(R.id.fido_combo_cancel_button)).setText(MessageStrings.getUsingPasswordLabel());

        cancelButton = findViewById(R.id.fido_combo_cancel_button);
        // The underline flag is OR-ed into the existing paint flags, so the other flags stay set.
        cancelButton.setPaintFlags(cancelButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The password link ends the flow with USER_CANCELLED and false, unlike the back
                // key, which uses USER_FORCE_CANCEL with true.
                host.showResult(false, AuthenticatorStatus.USER_CANCELLED.getCode());
            }
        });

        iconView = findViewById(R.id.fido_combo_fingerprint_icon);
        statusView = findViewById(R.id.fido_combo_fingerprint_status);

        // Focus in touch mode lets the view receive key events, so the back key reaches the
        // listener below.
        setFocusableInTouchMode(true);
        setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Acting only on ACTION_UP handles each press once rather than on both down and
                // up. Returning true consumes the event.
                if (event.getAction() == KeyEvent.ACTION_UP
                        && keyCode == KeyEvent.KEYCODE_BACK) {
                    if (registrationMode) {

                        // During registration a back press only opens a confirmation; the force
                        // cancel fires when OK is tapped.
                        NotificationDialog notificationDialog = new NotificationDialog(host.getActivity());
                        notificationDialog.setContent(MessageStrings.getCancelRegistrationMessage());
                        notificationDialog.setSubmitButton(MessageStrings.getOkLabel(),
                                new OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        host.showResult(true, AuthenticatorStatus.USER_FORCE_CANCEL.getCode());
                                    }
                                });

                        notificationDialog.setCancelButton(MessageStrings.getCancelLabel(), null);

                        notificationDialog.show();

                    } else {
                        host.showResult(true, AuthenticatorStatus.USER_FORCE_CANCEL.getCode());
                    }
                    return true;
                }
                return false;
            }
        });
    }


    public void startIconAnimation() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The icon drawable must be an AnimationDrawable or this cast fails. Below API 23
            // nothing animates.
            AnimationDrawable icon = (AnimationDrawable) iconView.getDrawable();
            icon.start();
        }
    }

    public void showResult(int result, int failedAttempts, String errMsg) {

        // Codes map as follows: 0 resets, 1 shows the not-recognized text, 2 shows help, 3 shows
        // the error, and 4 shows the lockout dialog plus the error. Any other value does nothing.
        switch (result) {
            case 2:
                showHelp(errMsg);
                break;
            case 3:
                showError(errMsg);
                break;
            case 1:
                showWarning(
                        host.getContext().getString(R.string.fido_combo_fingerprint_not_recognized)
                );
                break;
            case 0:
                resetStatus();
                break;
            case 4:
                // Skips both the lockout dialog and the error text when the host activity is
                // finishing.
                if (host.getActivity().isFinishing()) return;

                NotificationDialog notificationDialog = new NotificationDialog(host.getActivity());
                notificationDialog.setContent(MessageStrings.getInputTrialExceededMessage());
                notificationDialog.setSubmitButton(
                        MessageStrings.getOkLabel(),
                        new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // USER_LOCKOUT is reported, with false, only once the user
                                // acknowledges the dialog.
                                host.showResult(false, AuthenticatorStatus.USER_LOCKOUT.getCode());
                            }
                        });

                notificationDialog.show();
                showError(errMsg);
                break;

        }
    }

    public void showWarning(CharSequence text) {
        statusView.setText(text);
        statusView.setTextColor(
                ContextCompat.getColor(statusView.getContext(), R.color.fido_combo_warning_color));
        // Removing the task before posting keeps at most one pending, so repeated warnings restart
        // the 1600 ms delay instead of stacking.
        statusView.removeCallbacks(clearStatusTask);
        statusView.postDelayed(clearStatusTask, 1600);
    }

    public void resetStatus() {
        // Restarts the animation and empties the text, and any pending delayed task is dropped.
        startIconAnimation();
        statusView.setText("");
        statusView.removeCallbacks(clearStatusTask);
    }

    public void showHelp(CharSequence helpText) {
        statusView.setText(helpText);
        statusView.setTextColor(
                ContextCompat.getColor(statusView.getContext(), R.color.fido_combo_warning_color));
        statusView.removeCallbacks(clearStatusTask);
        statusView.postDelayed(clearStatusTask, 1600);
    }

    public void showError(CharSequence error) {
        statusView.setText(error);
        statusView.setTextColor(
                ContextCompat.getColor(statusView.getContext(), R.color.fido_combo_warning_color));
        // Errors cancel the pending task and post none, so the text stays until resetStatus or
        // another message replaces it.
        statusView.removeCallbacks(clearStatusTask);
    }

    public void setStageType(FingerprintAuthHandler.FingerprintState stageType) {

        // Only the two verify stages change anything; other states leave registrationMode and the
        // link as they were.
        if (stageType == FingerprintAuthHandler.FingerprintState.VERITY_REG_FINGERPRINT) {
            registrationMode = true;
            cancelButton.setVisibility(View.INVISIBLE);
        } else if (stageType == FingerprintAuthHandler.FingerprintState.VERITY_SIGN_FINGERPRINT) {
            registrationMode = false;

            // Example: origin "Pin" lowercases to "pin", which matches FidoType.PIN's name
            // lowercased, so the password link shows. An empty or null origin hides it.
            if (!TextUtils.isEmpty(host.getOrigin()) && TextUtils.equals(host.getOrigin().toLowerCase(), RpClient.FidoType.PIN.name().toLowerCase())) {
                cancelButton.setVisibility(View.VISIBLE);
            } else {
                cancelButton.setVisibility(View.INVISIBLE);
            }
        }
    }
}
