/*
 * Template for sending one request to an ASM. execute builds the request for ASM version 1.0,
 * attaches the subclass's input arguments, serializes it to JSON with Gson, wraps it in an intent
 * and launches it. It returns the request code that the result will come back with. Subclasses
 * decide the request type, the arguments, how the target intent is found and how it is started.
 */
package com.skplanet.fido.uaf.tidclient.combolib.client.asm.service;

import android.content.Intent;

import com.google.gson.Gson;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.authenticator.AuthenticatorStatus;
import com.skplanet.fido.uaf.tidclient.combolib.common.exception.ProtocolException;
import com.skplanet.fido.uaf.tidclient.combolib.client.client.request.ClientRequest;
import com.skplanet.fido.uaf.tidclient.uafmessage.common.Version;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.asm.ASMRequest;
import com.skplanet.fido.uaf.tidclient.util.LogUtil;

public abstract class ASMRequester{
    private final static String TAG = "ASMRequester";
    protected ClientRequest uafProtocol;
    public abstract ASMRequest makeASMRequest(Version version);
    public abstract Object makeInArgs();
    public abstract Intent getIntent(String message);
    public abstract int startIntent(Intent intent);

    /**
     * The order matters: the request must hold its arguments before it is serialized, and the JSON
     * must exist before the intent that carries it.
     */
    public final int execute(){
        ASMRequest request = makeASMRequest(new Version(Short.valueOf((short) 1), Short.valueOf((short) 0)));
        Object obj = makeInArgs();
        
        // When there are no input arguments, the request is sent without any.
        if(obj != null) {
            request.setArgs(obj);
        }
        
        Gson gson = new Gson();
        String message = gson.toJson(request, ASMRequest.class);
        
        LogUtil.info(TAG, "message : " + message);
        Intent intent = getIntent(message);
        // With no intent to send to, a ProtocolException with ERR_UNKNOWN is thrown before
        // anything is launched.
        if (intent == null) {
            throw new ProtocolException(AuthenticatorStatus.ERR_UNKNOWN.getCode());
        }
        return startIntent(intent);
    }
    
    public ClientRequest getUafProtocol() {
        return uafProtocol;
    }

    public void setUafProtocol(ClientRequest uafProtocol) {
        this.uafProtocol = uafProtocol;
    }
}
