/*
 * Wraps a transaction text in a dialog fragment that cannot be cancelled. Each of its two buttons
 * hands control back to the hosting ASMView. The text travels as UTF-8 bytes in the fragment
 * arguments and is decoded only when the dialog is built.
 */
package com.skplanet.fido.uaf.tidclient.combolib.authenticator.authenticator;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.skplanet.fido.uaf.tidclient.combolib.authenticator.asm.ASMView;
import com.skplanet.fido.uaf.tidclient.util.MessageStrings;

import java.nio.charset.StandardCharsets;

/**
 * Shows the transaction text of a sign command. Confirming goes on to the fingerprint prompt of
 * the transaction stage; cancelling ends the sign command with USER_CANCELLED.
 */
public class TransactionConfirmDialog extends DialogFragment {
    private static final String ARG_CONTENT = "transactionContent";

    /**
     * Keeping the bytes in the arguments bundle rather than in a field lets Android restore them
     * when it recreates the fragment.
     */
    public static TransactionConfirmDialog newInstance(byte[] transactionContent) {
        TransactionConfirmDialog dialog = new TransactionConfirmDialog();
        Bundle args = new Bundle();
        args.putByteArray(ARG_CONTENT, transactionContent);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The hosting activity has to be an ASMView; any other activity makes this cast throw
        // ClassCastException.
        final ASMView host = (ASMView) getActivity();
        // If the stored bytes are null, the String constructor throws NullPointerException.
        String content = new String(getArguments().getByteArray(ARG_CONTENT), StandardCharsets.UTF_8);
        // Back presses and outside touches do not close the dialog, so one of the two buttons
        // always decides the outcome.
        setCancelable(false);
        return new AlertDialog.Builder(getActivity())
                .setMessage(content)
                .setPositiveButton(MessageStrings.getOkLabel(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The true flag is passed straight to promptUser together with the
                        // transaction-confirmation fingerprint stage.
                        host.promptUser(FingerprintAuthHandler.FingerprintState.VERIFY_TC_FINGERPRINT, true);
                    }
                })
                .setNegativeButton(MessageStrings.getCancelLabel(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // false is the first argument, where the passcode view passes true for its
                        // failure ending.
                        host.showResult(false, AuthenticatorStatus.USER_CANCELLED.getCode());
                    }
                })
                .create();
    }
}
