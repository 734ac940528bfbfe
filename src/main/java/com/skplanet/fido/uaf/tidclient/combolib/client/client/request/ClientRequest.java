/*
 * Collects a UAF client request from an Android intent. A ClientRequestBuilder is created with the
 * calling activity and its intent. build() reads the UAFIntentType extra and then only the extras
 * that type uses, and the ClientRequest constructor copies the builder's fields. The result holds
 * the activity, its flattened component name, the message, origin and channel bindings, and the
 * message can later be replaced through setMessage.
 */
package com.skplanet.fido.uaf.tidclient.combolib.client.client.request;

import android.app.Activity;
import android.content.Intent;

import com.skplanet.fido.uaf.tidclient.combolib.authenticator.authenticator.AuthenticatorStatus;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.transport.UAFIntentType;

public class ClientRequest
{
    private Activity activity;
    private String componentName;
    private String message;
    private UAFIntentType intentType;
    private String origin;
    private String channelBindings;

    /**
     * The builder's intent and responseCode are read into locals but not stored on the request, so
     * no getter exposes them.
     */
    public ClientRequest(ClientRequestBuilder clientRequestBuilder){
        this.activity = clientRequestBuilder.activity;
        Intent intent = clientRequestBuilder.intent;
        this.intentType = clientRequestBuilder.intentType;
        this.message = clientRequestBuilder.message;
        this.origin = clientRequestBuilder.origin;
        this.channelBindings = clientRequestBuilder.channelBindings;
        this.componentName = clientRequestBuilder.componentName;
        short responseCode = clientRequestBuilder.responseCode;
    }

    public Activity getActivity() {
        return activity;
    }

    public void setMessage(String message)
    {
        this.message = message;
    }

    public UAFIntentType getIntentType() {
        return intentType;
    }

    public String getComponentName() {
        return componentName;
    }

    public String getMessage() {
        return message;
    }

    public String getOrigin() {
        return origin;
    }

    public String getChannelBindings() {
        return channelBindings;
    }

    public static class ClientRequestBuilder{
        private Activity activity;
        private String componentName;
        private Intent intent;
        private UAFIntentType intentType;
        private String message;
        private String origin;
        private String channelBindings;
        private short responseCode;

        /**
         * The component name is taken from the activity here, so activity must be non-null. intent
         * may be null, in which case build() reads no extras.
         */
        public ClientRequestBuilder(Activity activity, Intent intent){
            this.activity = activity;
            this.componentName = activity.getComponentName().flattenToString();
            this.intent = intent;
        }

        /**
         * valueOf throws IllegalArgumentException for a name that is not a UAFIntentType constant.
         * A missing extra leaves the current type unchanged, such as one set by setIntentType.
         */
        public ClientRequestBuilder parseIntentType(){
            String intent_type = intent.getStringExtra("UAFIntentType");
            if ( intent_type != null ) this.intentType = UAFIntentType.valueOf(intent_type);
            return this;
        }

        public ClientRequestBuilder setIntentType(UAFIntentType intentType){
            this.intentType = intentType;
            return this;
        }

        public ClientRequestBuilder setMessage(String message){
            this.message = message;
            return this;
        }

        public ClientRequestBuilder readMessage(){
            this.message =  intent.getStringExtra("message");
            return this;
        }

        public ClientRequestBuilder readOrigin(){
            this.origin =  intent.getStringExtra("origin");
            return this;
        }
        public ClientRequestBuilder readChannelBindings(){
            this.channelBindings =  intent.getStringExtra("channelBindings");
            return this;
        }
        /**
         * Falls back to the ERR_UNKNOWN status code when the extra is absent.
         */
        public ClientRequestBuilder readResponseCode(){
            this.responseCode =  intent.getShortExtra("responseCode",(short)AuthenticatorStatus.ERR_UNKNOWN.getCode());
            return this;
        }
        /**
         * Because build() calls parseIntentType itself, a type present in the intent overrides
         * setIntentType. readMessage in each branch also overwrites a message given to setMessage.
         * If the type matches none of the three branches, for example when it is null, no extras
         * are read.
         */
        public ClientRequest build(){
            if ( intent != null )
            {
                parseIntentType();

                // which extras are read depends on the intent type
                if      ( this.intentType == UAFIntentType.CHECK_POLICY )        { readMessage().readOrigin();}
                else if ( this.intentType == UAFIntentType.UAF_OPERATION )       { readMessage().readOrigin().readChannelBindings();}
                else if ( this.intentType == UAFIntentType.UAF_OPERATION_RESULT ){ readMessage().readResponseCode();}
            }
            return new ClientRequest(this);
        }
    }
}
