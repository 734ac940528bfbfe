/*
 * Drives one ASM operation inside an activity. handleIntent reads the client's JSON request, and
 * processRequest either answers it directly as client JSON or builds a Base64 command that
 * FingerprintAuthHandler carries out. handleResponse decodes the authenticator's reply into the
 * final ASM response, and every ending path sets the activity result and finishes the activity. A
 * sign reply listing several accounts is not finished: one key handle is chosen and handleRequest
 * reruns processRequest with it, so one request can take two authenticator round trips.
 */
package com.skplanet.fido.uaf.tidclient.combolib.authenticator.asm;

import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.asm.*;
import android.app.Activity;
import android.content.Intent;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.asm.operation.ASMRequest;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.asm.operation.ASMResponse;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.authenticator.AuthenticatorConstants;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.authenticator.AuthenticatorStatus;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.authenticator.FingerprintAuthHandler;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.authenticator.KeyBlob;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.authenticator.AuthenticatorException;
import com.skplanet.fido.uaf.tidclient.util.DebugLog;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.Map;

public class ASMPresenter implements ASMPresenterContract {

	/**
	 * Runs the authenticator side; the lifecycle and error callbacks below only forward to it.
	 */
	private FingerprintAuthHandler authenticatorPresenter;

	/**
	 * Builds commands and parses replies; a UafAsmHandler bound to the view's context.
	 */
	private ASMCommandProcessor interactor;

	private ASMView view;

	private final static String TAG = ASMPresenter.class.getSimpleName();

	/**
	 * Both collaborators are created from the view, so the view must already supply a context
	 * here.
	 */
	ASMPresenter(ASMView view) {
		this.view = view;
		this.interactor = new UafAsmHandler(view.getContext());
		authenticatorPresenter = new FingerprintAuthHandler(this.view);
	}

	/**
	 * AppID is null for GetInfo and OpenSettings because processRequest sets it only for Register,
	 * Authenticate and Deregister. ASMRequest keeps the original JSON so the request can be rerun
	 * with a chosen key handle.
	 */
	private Intent buildAuthenticatorIntent(ASMRequestProcessingResult result) {
		Intent authenticatorIntent = new Intent();
		authenticatorIntent.putExtra("AuthCommand", result.getResult());
		authenticatorIntent.putExtra("AppID", result.getAppID());
		authenticatorIntent.putExtra("CallerID", result.getCallerID());
		authenticatorIntent.putExtra("AuthenticatorIndex", result.getAuthenticatorIndex());
		authenticatorIntent.putExtra("ASMRequest", result.getAsmRequest());
		return authenticatorIntent;
	}
	
	/**
	 * Wraps finished ASM JSON for the calling client, echoing the view's FIDO type and user name
	 * beside the message.
	 */
	private Intent buildResponseIntent(String result) {
		Intent resIntent = new Intent();
		resIntent.setAction("org.fidoalliance.intent.FIDO_OPERATION");
		resIntent.setType("application/fido.uaf_asm+json");
		resIntent.putExtra("message", result);
		resIntent.putExtra("fidoType", view.getFidoType());
		resIntent.putExtra("userName", view.getUserName());
		return resIntent;
	}

	/**
	 * Builds the envelope for replies decided without the authenticator; exts is always null. Gson
	 * omits null fields by default, so error replies with null data carry only the status code.
	 */
	private String buildResponseJson(int statusCode, Object responseData) {
		ASMResponse asmResp = new ASMResponse();
		asmResp.setStatusCode(statusCode);
		asmResp.setResponseData(responseData);
		asmResp.setExts(null);
        String resp = new Gson().toJson(asmResp);
		DebugLog.logVerbose(TAG, "ASM Response: " + resp);
		return resp;
	}

	/**
	 * Returns returnTo "client" with finished ASM JSON in result, or "authenticator" with a Base64
	 * command. Malformed JSON, an invalid request, a failed command build and an unknown type all
	 * become client replies with ERR_UNKNOWN; an AsmException supplies its own status code
	 * instead.
	 */
	private ASMRequestProcessingResult processRequest(String message, String callerID, byte[] selectedKeyHandle) {
		DebugLog.logPrefixedError(TAG, "ASM Request: " + message);
		String result = null;
		String appID = null;
		Gson gson = new Gson();
		ASMRequest asmRequest = null;
		try {
			asmRequest = gson.fromJson(message, ASMRequest.class);
		} catch (JsonSyntaxException jse) {
			DebugLog.logPrefixedError(TAG, "JsonSyntaxException ::: " + jse.getMessage());
			return new ASMRequestProcessingResult("client", buildResponseJson(AuthenticatorStatus.ERR_UNKNOWN.getCode(), null));
		}
		// Gson yields null for empty input, so an empty message and a request failing isValid
		// share the same error reply.
		if (asmRequest == null || !asmRequest.isValid()) {
			DebugLog.logPrefixedError(TAG, "request is Valid ::: " + asmRequest);
			return new ASMRequestProcessingResult("client", buildResponseJson(AuthenticatorStatus.ERR_UNKNOWN.getCode(), null));
		}

		switch (asmRequest.getRequestType()) {
		case GetInfo:
			try {
				DebugLog.logWarning(TAG, "mASMInteractor.prepareGetInfoCommand() :: " + interactor.prepareGetInfoCommand());
				// handleResponse decodes the reply with the same Base64 flags, so the two must
				// change together.
				result = Base64.encodeToString(interactor.prepareGetInfoCommand(), 11);
				DebugLog.logPrefixedError(TAG, "GET_INFO_CMD_REQ: " + result);
			} catch (IOException e) {
				DebugLog.logPrefixedError(TAG, "GetInfo IOException ::: " + e.getMessage());
				return new ASMRequestProcessingResult("client", buildResponseJson(AuthenticatorStatus.ERR_UNKNOWN.getCode(), null));
			}
			break;

		case Register:
			// The args are written back to JSON and parsed as RegisterIn so the typed class can
			// validate them. A shape mismatch throws JsonSyntaxException, which is caught below.
			String registerArgsString = gson.toJson(asmRequest.getArgs());
			DebugLog.logVerbose(TAG, registerArgsString);
			try {
				RegisterIn registerArgs = gson.fromJson(registerArgsString, RegisterIn.class);
				if (!registerArgs.isValid()) {
					return new ASMRequestProcessingResult("client", buildResponseJson(AuthenticatorStatus.ERR_UNKNOWN.getCode(), null));
				}
				byte[] loc_result = interactor.prepareRegisterCommand(asmRequest.getAuthenticatorIndex(), registerArgs, callerID);
				result = Base64.encodeToString(loc_result, 11);
				// appID is kept so the register reply can be stored against it in handleResponse.
				appID = registerArgs.getAppID();
				DebugLog.logPrefixedError(TAG, "REGISTER_CMD_REQ: " + result);
			} catch (NoSuchAlgorithmException | IOException | JsonSyntaxException e) {
				return new ASMRequestProcessingResult("client", buildResponseJson(AuthenticatorStatus.ERR_UNKNOWN.getCode(), null));
			}
			break;

		case Authenticate:
			String signArgsString = gson.toJson(asmRequest.getArgs());
			DebugLog.logVerbose(TAG, signArgsString);
			try {
				AuthenticateIn signArgs = gson.fromJson(signArgsString, AuthenticateIn.class);
				if (!signArgs.isValid()) {
					return new ASMRequestProcessingResult("client", buildResponseJson(AuthenticatorStatus.ERR_UNKNOWN.getCode(), null));
				}
				// selectedKeyHandle is null on the first pass; on a rerun it holds the key handle
				// chosen in handleResponse.
				byte[] loc_result = interactor.prepareSignCommand(asmRequest.getAuthenticatorIndex(), signArgs, callerID, selectedKeyHandle, view.getUserName());
				result = Base64.encodeToString(loc_result, 11);
				appID = signArgs.getAppID();
				DebugLog.logPrefixedError(TAG, "SIGN_CMD_REQ: " + result);
			} catch (NoSuchAlgorithmException | IOException | JsonSyntaxException e) {
				return new ASMRequestProcessingResult("client", buildResponseJson(AuthenticatorStatus.ERR_UNKNOWN.getCode(), null));
			} catch (AsmException e) {
				return new ASMRequestProcessingResult("client", buildResponseJson(e.getStatusCode(), null));
			}
			break;

		case Deregister:
			String deregisterArgsString = gson.toJson(asmRequest.getArgs());
			DebugLog.logVerbose(TAG, deregisterArgsString);
			try {
				DeregisterIn deregisterArgs = gson.fromJson(deregisterArgsString, DeregisterIn.class);
				if (!deregisterArgs.isValid()) {
					return new ASMRequestProcessingResult("client", buildResponseJson(AuthenticatorStatus.ERR_UNKNOWN.getCode(), null));
				}
				byte[] loc_result = interactor.prepareDeregisterCommand(asmRequest.getAuthenticatorIndex(), deregisterArgs, callerID);
				result = Base64.encodeToString(loc_result, 11);
				appID = deregisterArgs.getAppID();
				DebugLog.logPrefixedError(TAG, "DEREGISTER_CMD_REQ: " + result);
			} catch (NoSuchAlgorithmException | IOException | JsonSyntaxException e) {
				return new ASMRequestProcessingResult("client", buildResponseJson(AuthenticatorStatus.ERR_UNKNOWN.getCode(), null));
			} catch (AsmException e) {
				return new ASMRequestProcessingResult("client", buildResponseJson(e.getStatusCode(), null));
			}
			break;

		case GetRegistrations:
			// Answered from stored registrations without an authenticator command, so it returns
			// straight to the client with OK; callerID serves as the facet ID.
			GetRegistrationsOut registrationList = interactor.getRegistrations(asmRequest.getAuthenticatorIndex(), callerID);
			return new ASMRequestProcessingResult("client", buildResponseJson(AuthenticatorStatus.OK.getCode(), registrationList));

		case OpenSettings:
			try {
				result = Base64.encodeToString(interactor.prepareOpenSettingsCommand(asmRequest.getAuthenticatorIndex()), 11);
				DebugLog.logPrefixedError(TAG, "OPENSETTINGS_CMD_REQ: " + result);
			} catch (IOException e) {
				return new ASMRequestProcessingResult("client", buildResponseJson(AuthenticatorStatus.ERR_UNKNOWN.getCode(), null));
			}
			break;

		default:
			return new ASMRequestProcessingResult("client", buildResponseJson(AuthenticatorStatus.ERR_UNKNOWN.getCode(), null));
		}
		
		// Reached only by the command-building cases; the original message is kept so the request
		// can be replayed with a selected key handle.
		ASMRequestProcessingResult processingResult = new ASMRequestProcessingResult("authenticator", result);
		// The index travels as a string and is null when the request has none; handleResponse
		// treats a null index as 0.
		processingResult.setAuthenticatorIndex(asmRequest.getAuthenticatorIndex() != null ? asmRequest.getAuthenticatorIndex().toString() : null);
		processingResult.setAppID(appID);
		processingResult.setCallerID(callerID);
		processingResult.setAsmRequest(message);
		return processingResult;
	}

	@Override
	public void onStart() {
		authenticatorPresenter.cancel();
	}

	@Override
	public void showError(int errorMessageId) {
		// showFatalError makes the same call with true.
		authenticatorPresenter.onVerificationError(false, errorMessageId);
	}

	@Override
	public void onPause() {
		authenticatorPresenter.onEnrollFinished();
	}

	@Override
	public void onResume() {
		authenticatorPresenter.onActivityHidden();
	}

	@Override
	public void verifySignature(Signature signature) {
		authenticatorPresenter.onSignatureReady(signature);
	}

	@Override
	public void onDestroy() {
		authenticatorPresenter.restartFingerprint();
	}

	@Override
	public void showFatalError(int errorMessageId) {
		authenticatorPresenter.onVerificationError(true, errorMessageId);
	}

	@Override
	public void handleIntent(Intent intent, String callerID) {
		if ("org.fidoalliance.intent.FIDO_OPERATION".equals(intent.getAction())
				&& "application/fido.uaf_asm+json".equals(intent.getType())) {
			String message = intent.getStringExtra("message");
			if (message != null) {
				ASMRequestProcessingResult result = processRequest(message, callerID, null);
				if ("authenticator".equals(result.getReturnTo())) {
					Intent authenticatorIntent = buildAuthenticatorIntent(result);
					authenticatorPresenter.handleIntent(authenticatorIntent);
				} else {
					Intent resIntent = buildResponseIntent(result.getResult());
					DebugLog.logPrefixedError(TAG, "ASM Response: " + result.getResult());
					view.getActivity().setResult(Activity.RESULT_OK, resIntent);
					view.getActivity().finish();
				}
			} else {
				ASMRequestProcessingResult result = new ASMRequestProcessingResult("client", buildResponseJson(AuthenticatorStatus.ERR_UNKNOWN.getCode(), null));
				Intent resIntent = buildResponseIntent(result.getResult());
				DebugLog.logPrefixedError(TAG, "ASM Response: " + result.getResult());
				view.getActivity().setResult(Activity.RESULT_OK, resIntent);
				view.getActivity().finish();
			}
		} else {
			view.getActivity().setResult(Activity.RESULT_CANCELED);
			view.getActivity().finish();
		}
	}
	
	@Override
	public void handleResponse(String authenticatorCommandString, String appID, String callerID, String authenticatorIndexString, String asmRequest) {
		int statusCode = AuthenticatorStatus.OK.getCode();
		CommandResponse cmdResp = null;
		Object cmdResult = null;
		byte[] command = Base64.decode(authenticatorCommandString, 11);
		boolean statusCodeError = false;
		try {
			cmdResp = interactor.parseCommandResponse(command);
		} catch (AuthenticatorException | UnsupportedEncodingException e) {
			DebugLog.logVerbose(TAG, e.getMessage());
			statusCode = AuthenticatorStatus.ERR_UNKNOWN.getCode();
			statusCodeError = true;
		}
		if (!statusCodeError) {
			// A null index string falls back to 0.
			int authenticatorIndex = 0;
			if (authenticatorIndexString != null) {
				authenticatorIndex = Integer.parseInt(authenticatorIndexString);
			}
			if (AuthenticatorStatus.OK.getCode() == cmdResp.getStatusCode()) {
				switch (cmdResp.getTag()) {
				case TAG_UAFV1_GETINFO_CMD_RESPONSE:
					DebugLog.logPrefixedError(TAG, "GET_INFO_CMD_RESP: " + authenticatorCommandString);
					cmdResult = interactor.processGetInfoResponse((GetInfoResponse) cmdResp);
					break;
				case TAG_UAFV1_REGISTER_CMD_RESPONSE:
					DebugLog.logPrefixedError(TAG, "REGISTER_CMD_RESP: " + authenticatorCommandString);
					cmdResult = interactor.processRegisterResponse((RegisterResponse) cmdResp, appID, callerID, authenticatorIndex, view.getUserName());
					break;
				case TAG_UAFV1_SIGN_CMD_RESPONSE:
					DebugLog.logPrefixedError(TAG, "SIGN_CMD_RESP: " + authenticatorCommandString);
					SignResponse signResponse = (SignResponse) cmdResp;
					// A non-empty assertion list is not a finished signature: one key handle is
					// chosen and the sign request rerun with it. Only an empty or null list
					// reaches processSignResponse.
					if (signResponse.getAssertions() != null && signResponse.getAssertions().size() > 0) {
						// Keyed by the UTF-8 decoded user name, so assertions without a user name
						// are left out and a later assertion with a repeated name replaces the
						// earlier one.
						Map<String, UsernameAndKeyHandle> assertionMap = new HashMap<String, UsernameAndKeyHandle>();
						for (UsernameAndKeyHandle ar : signResponse.getAssertions()) {
							if (!assertionMap.containsKey(ar)) {
								try {
									if (ar.getUsername() != null) {
										String userName = new String(ar.getUsername(), "UTF-8");
										assertionMap.put(userName, ar);
									}
								} catch (UnsupportedEncodingException ignore) {
								}
							}
						}
						// With two or more named accounts, the one matching the view's user name
						// is chosen; with one or none, the list's first assertion is used whatever
						// its name.
						if (assertionMap.size() > 1) {
							try {
								KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
								ks.load(null);
								UsernameAndKeyHandle res = assertionMap.get(view.getUserName());
								// If this user has no assertion, the break leaves the switch with
								// AUTHENTICATOR_ACCESS_DENIED and no responseData.
								if (res == null) {
									statusCode = AuthenticatorStatus.AUTHENTICATOR_ACCESS_DENIED.getCode();
									break;
								}
								int hashLength = 0;
								// hashLength stays 0 for any other configured algorithm; 32 is the
								// SHA-256 digest size in bytes.
								if ("SHA-256".equals(AuthenticatorConstants.HASH_ALGORITHM)) {
									hashLength = 32;
								}
								// The AndroidKeyStore alias is the Base64 challenge hash read from
								// the key handle, so the key must still exist before the rerun. A
								// missing key gives KEY_DISAPPEARD_PERMANENTLY.
								String alias = Base64.encodeToString(new KeyBlob(res.getKeyHandle(), hashLength).getChallengeHash(), 11);
								DebugLog.logDebug("param : " + alias);
								if (ks.getCertificate(alias) != null) {
									// The rerun finishes the activity itself, so this path returns
									// without building a reply.
									handleRequest(asmRequest, callerID, res.getKeyHandle());
									return;
								} else {
									statusCode = AuthenticatorStatus.KEY_DISAPPEARD_PERMANENTLY.getCode();
								}
							} catch (KeyStoreException | CertificateException | NoSuchAlgorithmException
									| IOException ignore) {
								// Any keystore load or lookup failure ends the operation with
								// ERR_UNKNOWN.
								statusCode = AuthenticatorStatus.ERR_UNKNOWN.getCode();
							}
						} else {
							handleRequest(asmRequest, callerID, signResponse.getAssertions().get(0).getKeyHandle());
							return;
						}
					} else {
						cmdResult = interactor.processSignResponse(signResponse, appID, callerID, authenticatorIndex);
					}
					break;
				case TAG_UAFV1_DEREGISTER_CMD_RESPONSE:
					DebugLog.logPrefixedError(TAG, "DEREGISTER_CMD_RESP: " + authenticatorCommandString);
					// Deregister and OpenSettings leave cmdResult null, so the client gets only
					// the status code.
					interactor.processDeregisterResponse((DeregisterResponse) cmdResp);
					break;
				case TAG_UAFV1_OPEN_SETTINGS_CMD_RESPONSE:
					DebugLog.logPrefixedError(TAG, "OPENSETTINGS_CMD_RESP: " + authenticatorCommandString);
					interactor.processOpenSettingsResponse((OpenSettingsResponse) cmdResp);
					break;
				default:
					statusCode = AuthenticatorStatus.ERR_UNKNOWN.getCode();
					break;
				}
			} else {
				// A non-OK authenticator status passes through; a RuntimeException while reading
				// it maps to ERR_UNKNOWN.
				try {
					statusCode = cmdResp.getStatusCode();
				} catch (RuntimeException e) {
					DebugLog.logVerbose(TAG, "STATUS CODE MAPPING ERROR: " + e);
					statusCode = AuthenticatorStatus.ERR_UNKNOWN.getCode();
				}
			}
		}

		ASMResponse asmResp = new ASMResponse();
		asmResp.setStatusCode(statusCode);
		asmResp.setExts(null);
		// Data is attached only on success with a result, so every failure path sends the status
		// code alone.
		if (AuthenticatorStatus.OK.getCode() == statusCode && cmdResult != null) {
			asmResp.setResponseData(cmdResult);
		}
		final String finalResponse = new Gson().toJson(asmResp);
		DebugLog.logPrefixedError(TAG, "ASM Response: " + finalResponse);
		
		Intent resIntent = buildResponseIntent(finalResponse);
		view.getActivity().setResult(Activity.RESULT_OK, resIntent);
		view.getActivity().finish();
	}
	
	/**
	 * Reruns a stored request after a sign reply names several accounts. It routes like
	 * handleIntent but skips the action and type checks; a null request gives an ERR_UNKNOWN
	 * reply.
	 */
	public void handleRequest(String asmRequest, String callerId, byte[] selectedKeyHandle) {
		if (asmRequest != null) {
			ASMRequestProcessingResult result = processRequest(asmRequest, callerId, selectedKeyHandle);
			if ("authenticator".equals(result.getReturnTo())) {
				Intent authenticatorIntent = buildAuthenticatorIntent(result);
				authenticatorPresenter.handleIntent(authenticatorIntent);
			} else {
				Intent resIntent = buildResponseIntent(result.getResult());
				view.getActivity().setResult(Activity.RESULT_OK, resIntent);
				view.getActivity().finish();
			}
		} else {
			ASMRequestProcessingResult result = new ASMRequestProcessingResult("client", buildResponseJson(AuthenticatorStatus.ERR_UNKNOWN.getCode(), null));
			Intent resIntent = buildResponseIntent(result.getResult());
			view.getActivity().setResult(Activity.RESULT_OK, resIntent);
			view.getActivity().finish();
		}
	}

	/**
	 * Carries processRequest's decision: where the result goes and, for commands, the app ID,
	 * caller ID, index string and original JSON needed for the authenticator intent.
	 */
	public class ASMRequestProcessingResult {
		/**
		 * Either "client" or "authenticator"; the intent handlers compare against these literals.
		 */
		private String returnTo;
		/**
		 * Finished ASM JSON when returnTo is client, a Base64 command when it is authenticator.
		 */
		private String result;
		private String callerID;
		private String appID;
		private String asmRequest;
		private String authenticatorIndex;

		public ASMRequestProcessingResult(String returnTo, String result) {
			this.returnTo = returnTo;
			this.result = result;
		}

		public String getAppID() {
			return appID;
		}

		public String getAsmRequest() {
			return asmRequest;
		}

		public String getAuthenticatorIndex() {
			return authenticatorIndex;
		}

		public String getCallerID() {
			return callerID;
		}

		public String getResult() {
			return result;
		}

		public String getReturnTo() {
			return returnTo;
		}

		public void setAppID(String appID) {
			this.appID = appID;
		}

		public void setAsmRequest(String asmRequest) {
			this.asmRequest = asmRequest;
		}

		public void setAuthenticatorIndex(String authenticatorIndex) {
			this.authenticatorIndex = authenticatorIndex;
		}

		public void setCallerID(String callerID) {
			this.callerID = callerID;
		}

		public void setResult(String result) {
			this.result = result;
		}

		public void setReturnTo(String returnTo) {
			this.returnTo = returnTo;
		}
	}

}
