/*
 * Routes activity results from ASM intents back to the request that started them, and finishes the
 * client activity with the UAF result once no request is outstanding. Request code 32768 carries
 * the user's authenticator choice. The chosen group of requesters is queued in pendingRequests and
 * started one at a time, each after the previous register or authenticate reply. Any other code is
 * removed from asmInfoManager.requesters, the map that requesters are stored in under the codes
 * their execute calls return. Discovery replies fill AsmInfo and start GetRegistrations requests.
 * Operation replies are parsed by an ASMReceiver. The size of that map decides when the activity
 * becomes ready or finishes.
 */
package com.skplanet.fido.uaf.tidclient.combolib.client.asm;

import android.app.Activity;
import android.content.Intent;

import com.skplanet.fido.uaf.tidclient.combolib.authenticator.authenticator.AuthenticatorStatus;
import com.skplanet.fido.uaf.tidclient.combolib.common.exception.ProtocolException;
import com.skplanet.fido.uaf.tidclient.combolib.client.asm.info.AsmInfo;
import com.skplanet.fido.uaf.tidclient.combolib.client.asm.service.ASMReceiver;
import com.skplanet.fido.uaf.tidclient.combolib.client.asm.service.ASMRequester;
import com.skplanet.fido.uaf.tidclient.combolib.client.asm.service.AuthenticateRequest;
import com.skplanet.fido.uaf.tidclient.combolib.client.asm.service.AuthenticateResponse;
import com.skplanet.fido.uaf.tidclient.combolib.client.asm.service.DeregisterRequest;
import com.skplanet.fido.uaf.tidclient.combolib.client.asm.service.DeregisterResponse;
import com.skplanet.fido.uaf.tidclient.combolib.client.asm.service.GetInfoRequest;
import com.skplanet.fido.uaf.tidclient.combolib.client.asm.service.GetInfoResponse;
import com.skplanet.fido.uaf.tidclient.combolib.client.asm.service.GetRegistrationsRequest;
import com.skplanet.fido.uaf.tidclient.combolib.client.asm.service.GetRegistrationsResponse;
import com.skplanet.fido.uaf.tidclient.combolib.client.asm.service.RegisterRequest;
import com.skplanet.fido.uaf.tidclient.combolib.client.asm.service.RegisterResponse;
import com.skplanet.fido.uaf.tidclient.combolib.client.client.ClientActivity;
import com.skplanet.fido.uaf.tidclient.combolib.client.client.UafIntentValidator;
import com.skplanet.fido.uaf.tidclient.combolib.client.client.log.TagUtil;
import com.skplanet.fido.uaf.tidclient.combolib.client.client.request.ClientRequest;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.AuthenticationRequest;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.RegistrationRequest;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.asm.AuthenticatorInfo;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.transport.UAFIntentType;
import com.skplanet.fido.uaf.tidclient.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class AsmResponseHandler {

	private AsmInfoManager asmInfoManager;
	private ClientActivity activity;
	/**
	 * Flattened component name of the client activity, returned to the caller as the
	 * "componentName" extra of the result intent.
	 */
	private String componentName;
	/**
	 * Requesters from the selected group that have not been started yet. They are taken from the
	 * front, so they run in group order.
	 */
	private List<ASMRequester> pendingRequests = new ArrayList<ASMRequester>(); 
	
	public static String TAG = TagUtil.getTag(AsmResponseHandler.class);
	
	public AsmResponseHandler(ClientActivity clientActivity, AsmInfoManager asmInfoManager) {
		this.activity = clientActivity;
		this.asmInfoManager = asmInfoManager;
		this.componentName = clientActivity.getComponentName().flattenToString();
	}

	/**
	 * Does nothing if the intent lacks "selectedIndex". A value of -1 means no authenticator was
	 * chosen, and the activity is finished with USER_CANCELLED. Otherwise the whole group is
	 * queued and only its first requester runs now: for a group of three, one is started and two
	 * wait in pendingRequests.
	 */
	private void handleSelectedIndex(Intent data) {
		if (data.hasExtra("selectedIndex")) {
			int selectedIndex = data.getIntExtra("selectedIndex", -1);
			if (selectedIndex != -1) {
				activity.setReady(false);
				List<ASMRequester> requesters = asmInfoManager.requesterGroups.get(selectedIndex);
				for (ASMRequester requester : requesters) {
					pendingRequests.add(requester);
				}
				// remove(0) throws IndexOutOfBoundsException if the selected group added nothing
				// to the queue.
				ASMRequester requester = pendingRequests.remove(0);
				int requestCode = requester.execute();
				// The code returned by execute is the key that processResponse later uses to find
				// this requester.
				asmInfoManager.requesters.put(requestCode, requester);
			} else {
				activity.finishActivity(AuthenticatorStatus.USER_CANCELLED.getCode());
			}
		}
	}

	public void processResponse(int requestCode, Intent data) {

		LogUtil.info(TAG, "processResponse : " + requestCode);
		// Result of the authenticator selection
		if (requestCode == 32768) {
			handleSelectedIndex(data);
		} else {
			// Every result except the selection result must pass UafIntentValidator before any
			// lookup. Otherwise a ProtocolException with ERR_UNKNOWN is thrown.
			if (!UafIntentValidator.isValid(data)) {
				LogUtil.error(TAG, "Invalid asm response.");
				throw new ProtocolException(AuthenticatorStatus.ERR_UNKNOWN.getCode());
			}

			// Removing the entry matches each code at most once, and keeps the map's size equal to
			// the number of replies still awaited.
			ASMRequester requester = asmInfoManager.requesters.remove(requestCode);

			if (requester != null) {
				ClientRequest uafProtocol = requester.getUafProtocol();

				String message = data.getStringExtra("message");
				if (uafProtocol.getIntentType() == UAFIntentType.DISCOVER) {
					if (requester instanceof GetInfoRequest) {
						LogUtil.info(TAG, "processResponse / GetInfoRequest");
						GetInfoRequest getInfoRequest = (GetInfoRequest) requester;
						int asmIndex = getInfoRequest.getAsmIndex();
						// The reply text is stored on the shared ClientRequest before the response
						// object parses it from there.
						uafProtocol.setMessage(message);
						GetInfoResponse getInfoResponse = new GetInfoResponse(uafProtocol, asmIndex, asmInfoManager);
						getInfoResponse.execute();

						AsmInfo asmInfo = asmInfoManager.asmInfos.get(asmIndex);
						// If no AsmInfo was stored for this index, no registrations are queried.
						// The activity still becomes ready if this was the last outstanding
						// request.
						if (asmInfo == null) {
							LogUtil.info(TAG, "Not be able to find AsmInfo");
							if (asmInfoManager.requesters.size() == 0) {
								activity.setReady(true);
							}
							return;
						}
						List<AuthenticatorInfo> authenticatorInfoList = asmInfo.getAuthenticatorInfos();
						if (authenticatorInfoList != null && (authenticatorInfoList.size() > 0)) {
							// Starts one GetRegistrations request per non-null authenticator and
							// stores each under its new code. An ASM that reports two
							// authenticators adds two entries, so readiness waits for both
							// replies.
							for (AuthenticatorInfo authenticatorInfo : authenticatorInfoList) {
								if (authenticatorInfo != null) {
									short authenticatorIndex = authenticatorInfo.getAuthenticatorIndex();
									GetRegistrationsRequest getRegistrationsRequest = new GetRegistrationsRequest(uafProtocol, asmIndex,
											authenticatorIndex, asmInfoManager);
									int newRequestCode = getRegistrationsRequest.execute();
									asmInfoManager.requesters.put(newRequestCode, getRegistrationsRequest);
								}
							}
						}
						// Ready only when this reply started no new request and no other discovery
						// request is still awaited.
						if (asmInfoManager.requesters.size() == 0) {
							activity.setReady(true);
						}
					} else if (requester instanceof GetRegistrationsRequest) {
						LogUtil.info(TAG, "processResponse / GetRegistrationsRequest -");
						GetRegistrationsRequest getRegistrationsRequest = (GetRegistrationsRequest) requester;

						int asmIndex = getRegistrationsRequest.getAsmIndex();
						short authenticatorIndex = getRegistrationsRequest.getAuthenticatorIndex();

						uafProtocol.setMessage(message);
						GetRegistrationsResponse getRegistrationsResponse = new GetRegistrationsResponse(uafProtocol, asmIndex,
								authenticatorIndex, asmInfoManager);
						getRegistrationsResponse.execute();

						if (asmInfoManager.requesters.size() == 0) {
							activity.setReady(true);
						}
					}
					
				}

				else if (uafProtocol.getIntentType() == UAFIntentType.UAF_OPERATION) {
					LogUtil.info(TAG, "processResponse / UAFIntentType.UAF_OPERATION -");
					
					// Stays null for deregistration, which sends the final step below to the OK
					// finish without a message.
					ASMReceiver asmReceiver = null;

					if (requester instanceof RegisterRequest) {
						RegisterRequest registerRequest = (RegisterRequest) requester;
						AuthenticatorInfo authenticatorInfo = registerRequest.getAuthenticatorInfo();
						RegistrationRequest RegistrationRequest = registerRequest.getRegistrationRequest();

						String finalChallenge = registerRequest.getFinalChallenge();
						uafProtocol.setMessage(message);
						asmReceiver = new RegisterResponse(uafProtocol, authenticatorInfo, RegistrationRequest, finalChallenge);
						// With false, the reply is parsed and validated but no message is built
						// yet. The message is built once, when the last reply arrives.
						asmReceiver.execute(false);
						
						// Starts the next queued requester of the selected group, so the group's
						// authenticators are driven one after another.
						if(pendingRequests.size() != 0) {
			                ASMRequester newRequester = pendingRequests.remove(0);
		                    int newRequestCode = newRequester.execute();
		                    asmInfoManager.requesters.put(newRequestCode, newRequester);
						}
					} else if (requester instanceof AuthenticateRequest) {
						AuthenticateRequest authenticationRequest = (AuthenticateRequest) requester;
						AuthenticatorInfo authenticatorInfo = authenticationRequest.getAuthenticatorInfo();
						AuthenticationRequest authRequest = authenticationRequest.getAuthenticationRequest();
						String finalChallenge = authenticationRequest.getFinalChallenge();
						uafProtocol.setMessage(message);
						asmReceiver = new AuthenticateResponse(uafProtocol, authenticatorInfo, authRequest, finalChallenge);
						asmReceiver.execute(false);
					    
						if(pendingRequests.size() != 0) {
			                ASMRequester newRequester = pendingRequests.remove(0);
		                    int newRequestCode = newRequester.execute();
		                    asmInfoManager.requesters.put(newRequestCode, newRequester);
						}
					} else if (requester instanceof DeregisterRequest) {
						// Deregistration builds a new ClientRequest from the returned intent
						// instead of reusing the requester's one.
						ClientRequest.ClientRequestBuilder uafProtocolBuilder = new ClientRequest.ClientRequestBuilder(activity, data);
						uafProtocolBuilder.setMessage(message);
						uafProtocol = uafProtocolBuilder.build();
						DeregisterResponse deregisterResponse = new DeregisterResponse(uafProtocol);
						deregisterResponse.execute();
					}
					
					// The result is sent only after the last outstanding reply, and is built by
					// the receiver of that reply.
					if (asmInfoManager.requesters.size() == 0) {
						if ((asmReceiver != null)) {
							String responseMessage = asmReceiver.responseMessage();
							if (responseMessage != null) {
								
							    String fixedMessage;
								// Backslashes are stripped for the FIDO conformance app
								if (activity.getCallingPackage().contains("org.fidoalliance.uaf.android.conformanceapp")) {
									// The regex "\\\\" matches one backslash, so every backslash
									// in the message is removed.
									fixedMessage = responseMessage.replaceAll("\\\\", "");
								} else {
									fixedMessage = responseMessage;
								}
							    
								// The result intent carries the operation-result type, this
								// activity's component name, the message and an OK error code.
								Intent ui = new Intent();
								ui.putExtra("UAFIntentType", UAFIntentType.UAF_OPERATION_RESULT.name());
								ui.putExtra("componentName", componentName);
								ui.putExtra("message", fixedMessage);
								ui.putExtra("errorCode", AuthenticatorStatus.OK.getCode());
								activity.setResult(Activity.RESULT_OK, ui);
								activity.finish();
							} else {
								// A receiver that produced no message ends the activity with
								// ERR_UNKNOWN.
								activity.finishActivity(AuthenticatorStatus.ERR_UNKNOWN.getCode());
							}
						} else {
							activity.finishActivity(AuthenticatorStatus.OK.getCode());
						}
					}

				}
			} else {
				// A request code with no stored requester ends the activity with the OK code.
				activity.finishActivity(AuthenticatorStatus.OK.getCode());
			}
		}
	}
}
