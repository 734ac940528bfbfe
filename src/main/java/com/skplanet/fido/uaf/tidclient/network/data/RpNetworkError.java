/*
 * Holds the details of one failed RP request in plain mutable fields, set through setters and read
 * back through getters. toString builds its text with ObjectDumper rather than a hand-written
 * format.
 */
package com.skplanet.fido.uaf.tidclient.network.data;

import com.skplanet.fido.uaf.tidclient.util.ObjectDumper;

import java.util.List;
import java.util.Map;

/**
 * A failed RP request: the HTTP status (999 for a transport failure), the body and headers.
 */
public class RpNetworkError {
    private int errorCode;
    private String errorBody;
    private String errorDetail;
    /**
     * Each header name maps to a list of values because a header can appear more than once in a
     * response.
     */
    private Map<String, List<String>> responseHeader;
    /**
     * Untyped, so a caller can attach any object and read it back with the failure.
     */
    private Object tag;

    public int getErrorCode() { return errorCode; }
    public String getErrorBody() { return errorBody; }
    public String getErrorDetail() { return errorDetail; }
    public Map<String, List<String>> getResponseHeader() { return responseHeader; }
    public Object getTag() { return tag; }

    public void setErrorCode(int errorCode) { this.errorCode = errorCode; }
    public void setErrorBody(String errorBody) { this.errorBody = errorBody; }
    public void setErrorDetail(String errorDetail) { this.errorDetail = errorDetail; }
    public void setResponseHeader(Map<String, List<String>> responseHeader) { this.responseHeader = responseHeader; }
    public void setTag(Object tag) { this.tag = tag; }

    @Override
    public String toString() {
        return ObjectDumper.dumpFields(this);
    }
}
