/*
 * Gson mapping target that reads only the "header" object of a UAF message's JSON into an
 * OperationHeader.
 */
package com.skplanet.fido.uaf.tidclient.combolib.client.client.request;

import com.google.gson.annotations.SerializedName;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.OperationHeader;

public class HeaderHolder 
{
    @SerializedName("header")
    private OperationHeader header;

    public OperationHeader getHeader() 
    {
        return header;
    }
}
