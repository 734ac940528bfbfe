package com.skplanet.fido.uaf.tidclient.uafmessage.transport.protocol;

/**
 * Reply of getUafRequest: a UAF status code and the UAF request message (JSON array text).
 */
public class ReturnUAFRequest {
    private int statusCode;
    private String uafRequest;
    private String op;
    private Long lifetimeMillis;

    public int getStatusCode() { return statusCode; }
    public String getUafRequest() { return uafRequest; }
    public String getOp() { return op; }
    public Long getLifetimeMillis() { return lifetimeMillis; }
}
