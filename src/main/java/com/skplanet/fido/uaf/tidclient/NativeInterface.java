package com.skplanet.fido.uaf.tidclient;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.skplanet.fido.uaf.tidclient.combolib.authenticator.authenticator.AuthenticatorStatus;
import com.skplanet.fido.uaf.tidclient.operataion.DeregisterOperation;
import com.skplanet.fido.uaf.tidclient.operataion.OperationFactory;

/**
 * The RP client's calls into the FIDO client, over the intent operations of operataion/*. Results
 * come back to the caller's onActivityResult and are read with the get methods.
 */
public class NativeInterface {

    /**
     * Starts a UAF_OPERATION with the request code; the bundle gives the FIDO types
     * (RpClient.FidoType under "fidoType" and "nextFidoType").
     */
    public static boolean processUAFOperation(Activity activity, String userName, String message, String channelBindings,
            String origin, int requestCode, boolean explicit, Bundle bundle) {
        DeregisterOperation op = OperationFactory.newDeregister(activity, message, channelBindings, null, explicit);
        op.setUserName(userName);
        if (origin != null) {
            op.setOrigin(origin);
        }
        if (bundle != null) {
            RpClient.FidoType fidoType = (RpClient.FidoType) bundle.getSerializable("fidoType");
            if (fidoType != null) {
                op.setFidoType(fidoType);
            }
            op.setNextFidoType((RpClient.FidoType) bundle.getSerializable("nextFidoType"));
        }
        return op.setRequestCode(requestCode).execute();
    }

    /**
     * Tells the FIDO client the server's status code for the response it produced.
     */
    public static boolean notifyUAFResult(Activity activity, String message, int responseCode) {
        return OperationFactory.newNotify(activity, message, responseCode, true).execute();
    }

    public static String getProcessUAFOperation(Intent intent) {
        return intent == null ? null : intent.getStringExtra("message");
    }

    public static String getDiscoverResult(Intent intent) {
        return intent == null ? null : intent.getStringExtra("discoveryData");
    }

    /**
     * The result's errorCode when it answers the given intent type, else ERR_UNKNOWN.
     */
    public static int getErrorCode(Intent intent, String uafIntentType) {
        if (intent == null || uafIntentType == null || !uafIntentType.equals(intent.getStringExtra("UAFIntentType"))) {
            return AuthenticatorStatus.ERR_UNKNOWN.getCode();
        }
        return intent.getIntExtra("errorCode", AuthenticatorStatus.ERR_UNKNOWN.getCode());
    }
}
