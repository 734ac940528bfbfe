/*
 * Template for handling one ASM reply. execute fetches the parsed reply, rejects non-OK status
 * codes, lets the subclass validate it, passes any non-null response data to doHouseKeeping, and
 * can build the outgoing message. Subclasses supply parsing, validation, data extraction and
 * message building, and may override the status check and housekeeping.
 */
package com.skplanet.fido.uaf.tidclient.combolib.client.asm.service;

import com.skplanet.fido.uaf.tidclient.combolib.common.exception.ProtocolException;
import com.skplanet.fido.uaf.tidclient.combolib.client.client.log.TagUtil;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.OperationHeader;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.asm.ASMResponse;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.asm.StatusCode;

public abstract class ASMReceiver {
    public static String TAG = TagUtil.getTag(ASMReceiver.class);
    private String message = null;
    protected OperationHeader header = null;
    protected String finalChallenge = null;

    public abstract ASMResponse getASMResponse();
    public abstract void isValidResponse(ASMResponse asmReponse);
    public abstract Object getResponseData(ASMResponse asmReponse);
    public abstract String responseMessage();

    /**
     * Does nothing by default. Subclasses override it to keep each reply's data.
     */
    public void doHouseKeeping(Object o) {
        return;
    }

    /**
     * Any status other than UAF_ASM_STATUS_OK throws a ProtocolException carrying that code, so
     * validation never runs on a failed reply.
     */
    public void checkStatusCode(ASMResponse asmReponse) {
        short statusCode = asmReponse.getStatusCode();
        if (statusCode != StatusCode.UAF_ASM_STATUS_OK.shortValue()) {
            throw new ProtocolException(statusCode, true);
        }
    }

    /**
     * Always builds the message and stores it for getMessage.
     */
    public final String execute() {
        ASMResponse asmReponse = getASMResponse();
        checkStatusCode(asmReponse);
        isValidResponse(asmReponse);
        Object o = getResponseData(asmReponse);
        if (o != null) {
            doHouseKeeping(o);
        }
        this.message = responseMessage();
        return message;
    }

    /**
     * With false, this returns null and leaves the stored message unchanged. This lets the caller
     * gather several replies before building one message.
     */
    public final String execute(boolean isReturningMessage) {
        ASMResponse asmReponse = getASMResponse();
        checkStatusCode(asmReponse);
        isValidResponse(asmReponse);
        Object o = getResponseData(asmReponse);
        if (o != null) {
            doHouseKeeping(o);
        }
        if(isReturningMessage) {
            this.message = responseMessage();
            return message;
        } else {
            return null;
        }
    }
    
    
    /**
     * Returns the last message built through execute, or null if none has been built.
     */
    public String getMessage() {
        return message;
    }
   
}
