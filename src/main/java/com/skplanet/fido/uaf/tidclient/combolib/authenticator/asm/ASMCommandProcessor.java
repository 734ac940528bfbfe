/*
 * Declares both halves of an authenticator exchange. Prepare methods turn ASM request arguments
 * into command bytes for the authenticator. parseCommandResponse and the process methods turn the
 * authenticator's reply bytes back into ASM output objects. ASMPresenter calls a prepare method,
 * forwards the bytes as Base64, then parses the returned bytes and dispatches on the response tag.
 */
package com.skplanet.fido.uaf.tidclient.combolib.authenticator.asm;

import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.asm.*;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.authenticator.AuthenticatorException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

public interface ASMCommandProcessor {
	byte[] prepareOpenSettingsCommand(int authenticatorIndex) throws IOException;

	byte[] prepareGetInfoCommand() throws IOException;

	byte[] prepareRegisterCommand(int authenticatorIndex, RegisterIn args, String callerId) throws NoSuchAlgorithmException, IOException;

	/**
	 * selectedKeyHandle is null on a first sign request; it holds one assertion's key handle when
	 * ASMPresenter reruns the request after a reply that lists several accounts.
	 */
	byte[] prepareSignCommand(int authenticatorIndex, AuthenticateIn args, String callerId, byte[] selectedKeyHandle, String userName) throws NoSuchAlgorithmException, IOException, AsmException;

	byte[] prepareDeregisterCommand(int loc_AuthenticatorIndex, DeregisterIn args, String callerId) throws NoSuchAlgorithmException, IOException, AsmException;

	CommandResponse parseCommandResponse(byte[] command) throws AuthenticatorException, UnsupportedEncodingException;

	RegisterOut processRegisterResponse(RegisterResponse registerResponse, String appId, String callerId, int authenticatorIndex, String userName);

	AuthenticateOut processSignResponse(SignResponse signResponse, String appId, String callerId, int authenticatorIndex);

	GetInfoOut processGetInfoResponse(GetInfoResponse getInfoResponse);

	GetRegistrationsOut getRegistrations(int authenticatorIndex, String facetId);

	void processDeregisterResponse(DeregisterResponse response);

	void processOpenSettingsResponse(OpenSettingsResponse response);
}
