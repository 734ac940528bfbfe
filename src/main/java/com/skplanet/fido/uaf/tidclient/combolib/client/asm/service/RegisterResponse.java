/*
 * Turns ASM Register replies into the UAF registration message for the server. getASMResponse
 * parses a reply, and checkStatusCode and isValidResponse vet it. doHouseKeeping appends each
 * accepted RegisterOut to a static list that every instance shares. responseMessage wraps all
 * collected assertions in one RegistrationResponse, using the header and final challenge given to
 * the constructor. The list is emptied on a non-OK status, on an invalid reply and after a message
 * is built, so outputs do not outlive a failure or a finished message.
 */
package com.skplanet.fido.uaf.tidclient.combolib.client.asm.service;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.skplanet.fido.uaf.tidclient.combolib.client.client.request.ClientRequest;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.AuthenticatorRegistrationAssertion;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.RegistrationRequest;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.RegistrationResponse;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.asm.ASMResponse;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.asm.AuthenticatorInfo;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.asm.RegisterOut;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.asm.StatusCode;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.transport.UAFMessage;
import com.skplanet.fido.uaf.tidclient.combolib.common.exception.ProtocolException;

import java.util.ArrayList;
import java.util.List;

/**
 * Parses an ASM register reply and builds the UAF registration response from every collected
 * output, the same way AuthenticateResponse does for authentication.
 */
public class RegisterResponse extends ASMReceiver {
    private ClientRequest uafProtocol;
    /**
     * Because the list is static, outputs added by one RegisterResponse instance are seen by every
     * other instance until one of the clear calls runs.
     */
    protected static List<Object> responseDataList = new ArrayList<Object>();

    public RegisterResponse(ClientRequest uafProtocol, AuthenticatorInfo authenticatorInfo, RegistrationRequest registrationRequest,
            String finalChallenge) {
        this.uafProtocol = uafProtocol;
        this.finalChallenge = finalChallenge;
        this.header = registrationRequest.getHeader();
    }

    @Override
    public void doHouseKeeping(Object o) {
        responseDataList.add(o);
    }

    @Override
    public ASMResponse getASMResponse() {
        return new Gson().fromJson(uafProtocol.getMessage(), new TypeToken<ASMResponse<RegisterOut>>() {
        }.getType());
    }

    @Override
    public void checkStatusCode(ASMResponse asmReponse) {
        // Clearing before delegating discards the outputs already collected from earlier
        // authenticators whenever any reply carries a non-OK status.
        if (asmReponse.getStatusCode() != StatusCode.UAF_ASM_STATUS_OK.shortValue()) {
            responseDataList.clear();
        }
        super.checkStatusCode(asmReponse);
    }

    @Override
    public void isValidResponse(ASMResponse asmReponse) {
        Object data = asmReponse.getResponseData();
        // A reply must carry a non-empty assertion and assertionScheme, because responseMessage
        // copies both into the response without checking them again.
        if (!(data instanceof RegisterOut) || ((RegisterOut) data).getAssertion() == null || ((RegisterOut) data).getAssertion().isEmpty()
                || ((RegisterOut) data).getAssertionScheme() == null || ((RegisterOut) data).getAssertionScheme().isEmpty()) {
            responseDataList.clear();
            throw new ProtocolException(StatusCode.UAF_ASM_STATUS_ERROR.shortValue(), true);
        }
    }

    @Override
    public Object getResponseData(ASMResponse asmReponse) {
        return asmReponse.getResponseData();
    }

    @Override
    public String responseMessage() {
        // With an empty list the response still goes out, with an empty assertions array.
        List<AuthenticatorRegistrationAssertion> assertions = new ArrayList<AuthenticatorRegistrationAssertion>();
        for (Object obj : responseDataList) {
            RegisterOut out = (RegisterOut) obj;
            AuthenticatorRegistrationAssertion assertion = new AuthenticatorRegistrationAssertion();
            assertion.setAssertion(out.getAssertion());
            assertion.setAssertionScheme(out.getAssertionScheme());
            assertions.add(assertion);
        }
        RegistrationResponse regResponse = new RegistrationResponse();
        regResponse.setHeader(header);
        regResponse.setFcParams(finalChallenge);
        regResponse.setAssertions(assertions);
        List<RegistrationResponse> regResponseList = new ArrayList<RegistrationResponse>();
        regResponseList.add(regResponse);

        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        UAFMessage uafMessage = new UAFMessage();
        // The registration list is serialized first and stored as a string, so the returned JSON
        // embeds one JSON document as a string value inside UAFMessage.
        uafMessage.setUafProtocolMessage(gson.toJson(regResponseList));
        // Cleared before returning, so the next registration starts with no leftover outputs.
        responseDataList.clear();
        return gson.toJson(uafMessage);
    }
}
