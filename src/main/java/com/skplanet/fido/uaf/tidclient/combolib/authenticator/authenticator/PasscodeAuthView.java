/*
 * Inflates the passcode layout and wires its OK button to submit. The owner calls setStageType and
 * setSignature before the user submits. submit then either hands that Signature to the host, or
 * records a failure in PrefStore. Because the failure count lives in PrefStore rather than in this
 * view, it carries over to a new instance of the view.
 */
package com.skplanet.fido.uaf.tidclient.combolib.authenticator.authenticator;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.skplanet.fido.uaf.tidclient.combolib.authenticator.asm.ASMView;
import com.skplanet.fido.uaf.tidclient.combolib.crypto.PasscodeStore;
import com.skplanet.fido.uaf.tidclient.util.MessageStrings;
import com.skplanet.fido.uaf.tidclient.util.PrefStore;

import java.security.Signature;

import tid.sktelecom.ssolib.R;

/**
 * The PIN authenticator's prompt. At registration the entered PIN becomes the stored passcode; at
 * signing it must match it. A match hands the waiting signature to the host; five mismatches end
 * with PIN_FAILURE_COUNT.
 */
public class PasscodeAuthView extends RelativeLayout {
    /**
     * When the stored failure count reaches this number, submit resets it to zero and ends the
     * attempt.
     */
    private static final int MAX_FAIL_COUNT = 5;

    private final ASMView host;
    private final EditText passcodeInput;
    private final TextView statusView;
    /**
     * Only VERITY_REG_PASSCODE is tested. Any other value, null included, means the input is
     * compared with the stored passcode.
     */
    private FingerprintAuthHandler.FingerprintState stage;
    /**
     * Passed to the host unchanged on success. It stays null if setSignature was never called.
     */
    private Signature signature;

    public PasscodeAuthView(ASMView host) {
        super(host.getActivity());
        this.host = host;
        View content = LayoutInflater.from(getContext()).inflate(R.layout.fido_combo_passcode_view, this, true);
        passcodeInput = content.findViewById(R.id.fido_combo_passcode_input);
        statusView = content.findViewById(R.id.fido_combo_passcode_status);
        ((TextView) content.findViewById(R.id.fido_combo_passcode_title)).setText(MessageStrings.getCreatePasswordMessage());
        TextView okButton = content.findViewById(R.id.fido_combo_passcode_ok);
        okButton.setText(MessageStrings.getOkLabel());
        okButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                submit(passcodeInput.getText().toString());
            }
        });
    }

    private void submit(String passcode) {
        // Empty input counts as no attempt: nothing is stored, compared or counted.
        if (TextUtils.isEmpty(passcode)) {
            return;
        }
        PasscodeStore store = PasscodeStore.getInstance(getContext());
        // At registration the input is saved with no comparison, and the failure count is left as
        // it was.
        if (stage == FingerprintAuthHandler.FingerprintState.VERITY_REG_PASSCODE) {
            store.savePasscode(passcode);
            host.setSignature(signature);
            return;
        }
        // TextUtils.equals treats two nulls as equal. With no stored passcode, a non-empty input
        // never matches and counts as a failure.
        if (TextUtils.equals(passcode, store.getPasscode())) {
            host.setSignature(signature);
            return;
        }
        PrefStore prefStore = PrefStore.getInstance(getContext());
        // Example: a stored count of 3 becomes 4 and shows the mismatch message. A stored count of
        // 4 becomes 5, which reaches MAX_FAIL_COUNT.
        int failCount = prefStore.getFailCount() + 1;
        prefStore.saveFailCount(failCount);
        // Clears the rejected input so the user starts the next try from an empty field.
        passcodeInput.setText("");
        if (failCount >= MAX_FAIL_COUNT) {
            // Resetting before reporting means the next attempt after this one starts again from
            // zero.
            prefStore.saveFailCount(0);
            // showResult only checks for non-zero, so kinds 3 and 1 both show their message in the
            // warning color.
            showResult(3, failCount, MessageStrings.getPasswordTrialExceededMessage());
            host.showResult(true, AuthenticatorStatus.PIN_FAILURE_COUNT.getCode());
        } else {
            showResult(1, failCount, MessageStrings.getPasswordMismatchMessage(failCount));
        }
    }

    /**
     * Clears the input and status as well, so each new stage starts with a blank prompt.
     */
    public void setStageType(FingerprintAuthHandler.FingerprintState stage) {
        this.stage = stage;
        passcodeInput.setText("");
        statusView.setText("");
    }

    public void setSignature(Signature signature) {
        this.signature = signature;
    }

    /**
     * Same result kinds as FingerprintDialogView: 0 clears the status, others show the message.
     */
    public void showResult(int result, int failedAttempts, String message) {
        if (result == 0) {
            statusView.setText("");
            return;
        }
        statusView.setText(message);
        // The color is only ever set here. After a kind-0 clear, the empty status keeps the
        // warning color.
        statusView.setTextColor(ContextCompat.getColor(getContext(), R.color.fido_combo_warning_color));
    }
}
