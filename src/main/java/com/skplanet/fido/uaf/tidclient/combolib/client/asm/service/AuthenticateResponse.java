/*
 * Parses an ASM Authenticate reply and turns the collected outputs into a UAF authentication
 * response message. getASMResponse reads the reply text stored on the ClientRequest as an
 * ASMResponse of AuthenticateOut. The status check and validation empty the shared static lists
 * before throwing on failure. doHouseKeeping appends each valid output. responseMessage turns
 * every collected output into an assertion, wraps them in one AuthenticationResponse with this
 * request's header and final challenge, and serializes the result into a UAFMessage. The lists are
 * then emptied for the next operation.
 */
package com.skplanet.fido.uaf.tidclient.combolib.client.asm.service;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.skplanet.fido.uaf.tidclient.combolib.common.exception.ProtocolException;
import com.skplanet.fido.uaf.tidclient.combolib.client.client.log.TagUtil;
import com.skplanet.fido.uaf.tidclient.combolib.client.client.request.ClientRequest;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.AuthenticationRequest;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.AuthenticationResponse;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.AuthenticatorSignAssertion;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.asm.ASMResponse;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.asm.AuthenticateOut;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.asm.AuthenticatorInfo;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.asm.StatusCode;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.transport.UAFMessage;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class AuthenticateResponse extends ASMReceiver {

    public static String TAG = TagUtil.getTag(AuthenticateResponse.class);
    private ClientRequest uafProtocol;
    /**
     * These lists are static, so outputs from all instances accumulate until responseMessage
     * empties them or a reply fails its status or validation check. One final call therefore
     * reports every authenticator's assertion.
     */
    protected static List<AuthenticatorSignAssertion> assertions = new ArrayList<AuthenticatorSignAssertion>();
    protected static  List<Object> responseDataList = new ArrayList<Object>();

    public AuthenticateResponse(ClientRequest uafProtocol, AuthenticatorInfo authenticatorInfo, AuthenticationRequest authenticationRequest,
            String finalChallenge) {
        this.uafProtocol = uafProtocol;
        this.finalChallenge = finalChallenge;
        // The header is copied from the authentication request, so the response names the same
        // operation and app.
        this.header = authenticationRequest.getHeader();
    }

    @Override
    public void doHouseKeeping(Object o) {
        responseDataList.add(o);
    }

    @Override
    public ASMResponse getASMResponse() {
        String message = uafProtocol.getMessage();
        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        // The anonymous TypeToken subclass keeps the generic argument, so the response data is
        // read as AuthenticateOut and not as a plain map.
        Type responseType = new TypeToken<ASMResponse<AuthenticateOut>>() {
        }.getType();
        return gson.fromJson(message, responseType);
    }


    @Override
    public void checkStatusCode(ASMResponse asmReponse) {
        // Clears the collected data before the parent throws, so a failed reply leaves nothing
        // behind for the next operation.
        if (asmReponse.getStatusCode() != StatusCode.UAF_ASM_STATUS_OK.shortValue()) {
            assertions.clear();
            responseDataList.clear();
        }
        super.checkStatusCode(asmReponse);
    }

    @Override
    public void isValidResponse(ASMResponse asmReponse) {
        // A reply is valid only if its data is an AuthenticateOut with a non-empty assertion and
        // assertion scheme. Any other reply clears the lists and throws UAF_ASM_STATUS_ERROR.
        if (asmReponse.getResponseData() != null) {
            if (!(asmReponse.getResponseData() instanceof AuthenticateOut)) {
                throw invalidResponse();
            }
            AuthenticateOut out = (AuthenticateOut) asmReponse.getResponseData();
            if (out.getAssertion() == null || out.getAssertion().isEmpty() || out.getAssertionScheme() == null
                    || out.getAssertionScheme().isEmpty()){
                throw invalidResponse();
            }
        } else {
            throw invalidResponse();
        }
    }

    /**
     * Returns the exception instead of throwing it, so each caller can write throw
     * invalidResponse() after the lists are cleared.
     */
    private ProtocolException invalidResponse() {
        assertions.clear();
        responseDataList.clear();
        return new ProtocolException(StatusCode.UAF_ASM_STATUS_ERROR.shortValue(), true);
    }

    @Override
    public Object getResponseData(ASMResponse asmReponse) {
        return asmReponse.getResponseData();
    }
     
    @Override
    public String responseMessage() {
        // Each output collected since the last clear becomes one assertion. Two authenticate
        // replies give one AuthenticationResponse holding two assertions.
        for (Object obj : responseDataList) {
            AuthenticateOut out = (AuthenticateOut) obj;
            AuthenticatorSignAssertion signAssertion = new AuthenticatorSignAssertion();
            signAssertion.setAssertion(out.getAssertion());
            signAssertion.setAssertionScheme(out.getAssertionScheme());
            assertions.add(signAssertion);
        }

        AuthenticationResponse authResponse = new AuthenticationResponse();
        authResponse.setHeader(header);
        authResponse.setFcParams(finalChallenge);
        authResponse.setAssertions(assertions);
        // The protocol message is a JSON array that holds this single response.
        List<AuthenticationResponse> authResponseList = new ArrayList<AuthenticationResponse>();
        authResponseList.add(authResponse);

        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        String message = gson.toJson(authResponseList);
        UAFMessage uafMessage = new UAFMessage();
        uafMessage.setUafProtocolMessage(message);
        // The inner JSON becomes the string value of uafProtocolMessage, so its quotes appear
        // backslash-escaped in the final text.
        message = gson.toJson(uafMessage);
        // Clearing happens only after both toJson calls, because the static assertions list was
        // given to the response object that had to be serialized first.
        assertions.clear();
        responseDataList.clear();
        return message;
    }
}
