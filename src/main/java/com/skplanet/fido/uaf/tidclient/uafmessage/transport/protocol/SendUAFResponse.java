package com.skplanet.fido.uaf.tidclient.uafmessage.transport.protocol;

/**
 * Body of POST /uaf/v10/fido/sendUafResponse: the UAF response message and the UAFContext JSON.
 */
public class SendUAFResponse {
    private String uafResponse;
    private String context;

    public SendUAFResponse(String uafResponse, String context) {
        this.uafResponse = uafResponse;
        this.context = context;
    }

    public String getUafResponse() { return uafResponse; }
    public String getContext() { return context; }
}
