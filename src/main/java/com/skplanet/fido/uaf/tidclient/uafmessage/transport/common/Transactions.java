/*
 * Holds one transaction's content and its content type; with no setters or constructor, values
 * arrive only through deserialization.
 */
package com.skplanet.fido.uaf.tidclient.uafmessage.transport.common;

import java.io.Serializable;

/**
 * A transaction text of a UAFContext.
 */
public class Transactions implements Serializable {
    private String contentType;
    private String content;

    public String getContentType() { return contentType; }
    public String getContent() { return content; }
}
