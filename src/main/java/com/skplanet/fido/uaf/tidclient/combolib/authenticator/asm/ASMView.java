/*
 * What ASMPresenter reads from the hosting screen (context, activity, user name and FIDO type),
 * plus callbacks for fingerprint prompts, signatures, results and messages.
 */
package com.skplanet.fido.uaf.tidclient.combolib.authenticator.asm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.skplanet.fido.uaf.tidclient.combolib.authenticator.authenticator.FingerprintAuthHandler;

import java.security.Signature;

public interface ASMView {

	Context getContext();
	
	Activity getActivity();
	
	void setSelectedKeyHandle(byte[] selectedKeyHandle);
	
	/**
	 * Matched against assertion user names to choose an account when a sign reply lists several.
	 */
	String getUserName();
	
	void setSignature(Signature mSignature);
	
	String getFidoType();
	
	String getOrigin();
	
	void startIntent(Intent intent);
	
	void requestSignature(Signature signature, FingerprintAuthHandler.FingerprintState state);
	
	void showResult(boolean isSucceed, int errorMessageId);
	
	void promptUser(FingerprintAuthHandler.FingerprintState state, boolean isRetryable);
	
	void showMessage(int messageIdDecorator, int charSequenceIdDecorator, CharSequence defaultMessage);
}
