package com.skplanet.fido.uaf.tidclient.uafmessage.transport.protocol;

import com.skplanet.fido.uaf.tidclient.util.ObjectDumper;

/**
 * Reply of sendUafResponse: the UAF status code, a follow-up request if any, and the server's
 * result data.
 */
public class ServerUAFRegResponse {
    private int statusCode;
    private ReturnUAFRequest newUAFRequest;
    private String location;
    private String postData;

    public int getStatusCode() { return statusCode; }
    public ReturnUAFRequest getNewUAFRequest() { return newUAFRequest; }
    public String getLocation() { return location; }
    public String getPostData() { return postData; }

    @Override
    public String toString() {
        return ObjectDumper.dumpFields(this);
    }
}
