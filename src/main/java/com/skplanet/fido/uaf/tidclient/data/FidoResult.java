/*
 * Plain holder for a FIDO step's location, status code and transaction id. statusCode is 0 and the
 * strings are null until their setters run. toString passes this object to
 * ObjectDumper.dumpGetters.
 */
package com.skplanet.fido.uaf.tidclient.data;

import com.skplanet.fido.uaf.tidclient.util.ObjectDumper;

public class FidoResult {

    private String location;
    private int statusCode;
    private String transactionId;

    public String getLocation() {
        return location;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }
    @Override
    public String toString(){
    	return ObjectDumper.dumpGetters(this);
    }
}
