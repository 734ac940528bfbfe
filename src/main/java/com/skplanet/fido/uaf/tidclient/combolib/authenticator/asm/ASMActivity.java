/*
 * An Android activity that hosts the authenticator screens and defers the decisions to a presenter
 * built in onCreate. On creation it reads the userName, fidoType and nextFidoType extras, computes
 * a fingerprint of the calling package's signing certificate, and passes the launching intent and
 * that fingerprint to the presenter. The presenter then calls back through the ASMView methods:
 * promptUser attaches the fingerprint view, requestSignature attaches the passcode view with a
 * Signature, and setSelectedKeyHandle shows a transaction confirmation dialog. authLabel records
 * which view is active so that showMessage can send result text to it. Results from a child
 * activity come back through onActivityResult and startIntent to presenter.handleResponse, and the
 * back and close buttons end the flow with a user-cancel status.
 */
package com.skplanet.fido.uaf.tidclient.combolib.authenticator.asm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.RelativeLayout;

import com.skplanet.fido.uaf.tidclient.combolib.authenticator.internal.util.helper.CertificateFingerprint;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.internal.util.helper.IntentDumper;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.authenticator.AuthenticatorStatus;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.authenticator.FingerprintAuthHandler;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.authenticator.FingerprintAuthHandler.FingerprintState;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.authenticator.FingerprintDialogView;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.authenticator.PasscodeAuthView;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.authenticator.TransactionConfirmDialog;
import com.skplanet.fido.uaf.tidclient.util.DebugLog;
import com.skplanet.fido.uaf.tidclient.util.LoggingActivity;
import com.skplanet.fido.uaf.tidclient.util.MessageStrings;
import com.skplanet.fido.uaf.tidclient.util.NotificationDialog;
import com.skplanet.fido.uaf.tidclient.util.PrefStore;

import java.security.Signature;

import tid.sktelecom.ssolib.R;

public class ASMActivity extends LoggingActivity implements
        ASMView {
    private final static String TAG = ASMActivity.class.getSimpleName();

    /**
     * These two labels are only compared against authLabel in showMessage and onPause, and their
     * text is never displayed. Each value marks which authentication view is currently attached.
     */
    private static final String FINGERPRINT = "Fingerprint Authentication";
    private static final String PASSCODE = "passCode Authentication";

    private FingerprintDialogView fingerprintView;
    private PasscodeAuthView passcodeView;
    private TransactionConfirmDialog transactionDialog;
    private RelativeLayout contentLayout;
    private View titleBar;

    /**
     * Both type fields are read once from the launching intent's extras. getOrigin maps a null or
     * empty nextFidoType to "".
     */
    private String fidoType;
    private String nextFidoType;

    /**
     * Set by promptUser or requestSignature. The back and close handlers check it for
     * VERITY_REG_FINGERPRINT to decide whether to ask for confirmation before cancelling.
     */
    private FingerprintState currentStage;
    /**
     * Stays null until a prompt sets it, and showResult resets it to null. While it is null,
     * showMessage drops messages and onPause does not call the presenter.
     */
    private String authLabel;
    private String userName;

    private ASMPresenterContract presenter;

    /**
     * Only the first certificate in the signatures array is fingerprinted. If the package is not
     * found, it returns null, and forwardRequest treats that as a reason to cancel.
     */
    private String getPackageSignatureHash(String packageName) {
        try {
            PackageManager pm = getPackageManager();
            PackageInfo info = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            return CertificateFingerprint.computeFingerprint(info.signatures[0].toByteArray());
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    private void forwardRequest(Intent intent) {
        // getCallingPackage identifies the app that started this activity for a result. The
        // request reaches the presenter only when that app's certificate fingerprint was resolved.
        String authRef = getPackageSignatureHash(getCallingPackage());

        if (authRef != null) {
            presenter.handleIntent(intent, authRef);
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    public Context getContext() {
        return getApplicationContext();
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public void setSelectedKeyHandle(byte[] txConfirmationNonce) {
        // The nonce is given to the dialog, and the dialog is shown through the activity's
        // fragment manager.
        transactionDialog = TransactionConfirmDialog.newInstance(txConfirmationNonce);
        transactionDialog.show(getFragmentManager(), "Transaction Confirmation");
    }

    @Override
    public String getUserName() {
        return userName;
    }

    @Override
    public void setSignature(Signature signature) {
        // The stored failure count is reset to 0 when a signature arrives, before the presenter
        // verifies it.
        PrefStore.getInstance(getContext()).saveFailCount(0);
        presenter.verifySignature(signature);
    }

    @Override
    public String getFidoType() {
        return fidoType;
    }

    @Override
    public String getOrigin() {
        return (TextUtils.isEmpty(nextFidoType)) ? "" : nextFidoType ;
    }

    @Override
    public void startIntent(Intent intent) {
        IntentDumper.dumpIntent(TAG, intent);
        // Only intents that carry AuthCommandResponse are forwarded, and other intents are
        // silently ignored. A missing AppID, CallerID or other extra is passed on as null.
        if (intent.hasExtra("AuthCommandResponse")) {
            String authCommandResponse = intent.getStringExtra("AuthCommandResponse");
            String appID = intent.getStringExtra("AppID");
            String callerID = intent.getStringExtra("CallerID");

            String authenticatorIndex = intent.getStringExtra("AuthenticatorIndex");
            String asmRequest = intent.getStringExtra("ASMRequest");

            presenter.handleResponse(authCommandResponse, appID, callerID, authenticatorIndex, asmRequest);
        }
    }

    @Override
    public void requestSignature(Signature signature, FingerprintState stage) {
        // The stage and signature are set on the passcode view before it is attached, so the view
        // is configured when it first appears.
        this.currentStage = stage;
        authLabel = PASSCODE;
        passcodeView.setStageType(stage);
        passcodeView.setSignature(signature);
        contentLayout.addView(passcodeView);
        titleBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void showResult(boolean isError, int errorCode) {
        authLabel = null;
        // The back and close paths always pass true here, so a user cancel goes through
        // showFatalError.
        if (isError) {
        	presenter.showFatalError(errorCode);
        } else {
        	presenter.showError(errorCode);
        }
    }

    @Override
    public void promptUser(FingerprintState stage, boolean showCloseBtn) {

        if (showCloseBtn) {
            presenter.onDestroy();
        }

        currentStage = stage;
        fingerprintView.setStageType(stage);
        // Attaching the view gives contentLayout a child, which onBackPressed requires before it
        // shows the registration-cancel confirmation.
        contentLayout.addView(fingerprintView);

        authLabel = FINGERPRINT;
        titleBar.setVisibility(View.VISIBLE);
    }

    /******************* Show Message according to the action ************************/
    @Override
    public void showMessage(int result, int groupReason, CharSequence message) {
        // When authLabel is null, because no prompt has run yet or showResult has already run, the
        // message is not shown anywhere.
        if (TextUtils.equals(authLabel, FINGERPRINT)) {
            fingerprintView.showResult(result, groupReason, String.valueOf(message));
        } else if (TextUtils.equals(authLabel, PASSCODE)) {
            passcodeView.showResult(result, groupReason, String.valueOf(message));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Only request code 0 with RESULT_OK is processed. Any other combination, including the
        // user leaving the child activity, cancels this activity and finishes it.
        if (resultCode == Activity.RESULT_OK && requestCode == 0) {
            startIntent(intent);
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
    	// A confirmation dialog appears only during fingerprint registration and only after a view
    	// has been attached. Pressing OK sends USER_FORCE_CANCEL, and the cancel button is given
    	// no listener.
    	if (currentStage == FingerprintState.VERITY_REG_FINGERPRINT && contentLayout != null && contentLayout.getChildCount() > 0) {
            NotificationDialog notificationDialog = new NotificationDialog(this);

            notificationDialog.setContent(MessageStrings.getCancelRegistrationMessage());
            notificationDialog.setSubmitButton(MessageStrings.getOkLabel(), new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showResult(true, AuthenticatorStatus.USER_FORCE_CANCEL.getCode());
                }
            });

            notificationDialog.setCancelButton(MessageStrings.getCancelLabel(), null);
            notificationDialog.show();
        } else {
            showResult(true, AuthenticatorStatus.USER_FORCE_CANCEL.getCode());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The platform can throw IllegalStateException when the orientation is requested. The
        // exception is swallowed, so the activity keeps its current orientation.
        try {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } catch (IllegalStateException e) {
            // ignored
        }
        setContentView(R.layout.fido_combo_activity_main);

        Intent intent = getIntent();
        IntentDumper.dumpIntent(TAG, intent);

        contentLayout = (RelativeLayout) findViewById(R.id.content);

        // Both views are created once here and reused by every later promptUser or
        // requestSignature call.
        fingerprintView = new FingerprintDialogView((ASMView) this);
        passcodeView = new PasscodeAuthView(this);

        titleBar = findViewById(R.id.titleBar);
        // The title bar with its close button stays hidden until a prompt makes it visible.
        titleBar.setVisibility(View.GONE);

        titleBar.findViewById(R.id.close).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike onBackPressed, this path does not check contentLayout's child count
                // before showing the registration confirmation.
                if (currentStage == FingerprintState.VERITY_REG_FINGERPRINT) {
                    NotificationDialog notificationDialog = new NotificationDialog(ASMActivity.this);

                    notificationDialog.setContent(MessageStrings.getCancelRegistrationMessage());
                    notificationDialog.setSubmitButton(MessageStrings.getOkLabel(), new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showResult(true, AuthenticatorStatus.USER_FORCE_CANCEL.getCode());
                        }
                    });

                    notificationDialog.setCancelButton(MessageStrings.getCancelLabel(), null);
                    notificationDialog.show();
                } else {
                    showResult(true, AuthenticatorStatus.USER_FORCE_CANCEL.getCode());
                }
            }
        });

        // The presenter and the three extras must be set up before forwardRequest runs. That way
        // the getters already return values if the presenter queries them while handleIntent is
        // running.
        presenter = new ASMPresenter(this);

        userName = getIntent().getStringExtra("userName");

        fidoType = getIntent().getStringExtra("fidoType");

        nextFidoType = getIntent().getStringExtra("nextFidoType");

        forwardRequest(intent);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        DebugLog.logVerbose(TAG, "RESTART EVENT RECEIVED");

        presenter.onPause();
    }

    @Override
    protected void onPause() {
        super.onPause();
        DebugLog.logVerbose(TAG, "PAUSE EVENT RECEIVED");

        // The presenter is notified only while an authentication view is active, meaning authLabel
        // is set and not yet cleared by showResult.
        if(!TextUtils.isEmpty(authLabel)) {
            presenter.onResume();
        }
    }
}
