/*
 * Presenter side of the ASM screen: lifecycle and error callbacks, handleIntent for an incoming
 * request, and handleResponse for the authenticator's reply.
 */
package com.skplanet.fido.uaf.tidclient.combolib.authenticator.asm;

import android.content.Intent;

import java.security.Signature;

public interface ASMPresenterContract {

	void onStart();
	
	void showError(int errorMessageId);
	
	void onPause();
	
	void onResume();
	
	void verifySignature(Signature sig);
	
	void onDestroy();
	
	void showFatalError(int errorMessageId);
	
	void handleIntent(Intent intent, String callerID);
	
	void handleResponse(String authenticatorCommand, String loc_AppID, String loc_CallerID, String loc_AuthenticatorIndex, String message);
}
