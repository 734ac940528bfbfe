package com.skplanet.fido.uaf.tidclient.scenes;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.skplanet.fido.uaf.tidclient.RpClient;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.authenticator.AuthenticatorStatus;
import com.skplanet.fido.uaf.tidclient.data.FidoAuthorizeData;
import com.skplanet.fido.uaf.tidclient.data.FidoProcessResult;
import com.skplanet.fido.uaf.tidclient.data.FidoResult;
import com.skplanet.fido.uaf.tidclient.data.OIDCError;
import com.skplanet.fido.uaf.tidclient.network.request.RequestCode;
import com.skplanet.fido.uaf.tidclient.util.RpInterface;

/**
 * Receives the RP client's app-to-app intents. A web consent request (INTENT_REQUEST_WEB_CONSENT)
 * opens the consent page and hands its code or access token to RpClient's consent callback. A FIDO
 * request (INTENT_REQUEST_FIDO, this app being the provider) runs the operation of the authorize
 * answer (INTENT_FIDO_CHALLENGE: op, transaction, user, first AMR) through RpClient, the FIDO
 * client and the RP server, and hands its outcome to RpClient's FIDO callback: the server's
 * location, or the error. Other intent types are not served here and end the activity.
 */
public class BaseAppToAppProcessActivity extends Activity {
    private static final int REQUEST_WEB_CONSENT = 1;

    private FidoAuthorizeData fidoRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent != null && "INTENT_REQUEST_WEB_CONSENT".equals(intent.getStringExtra("INTENT_TYPE"))) {
            Intent web = new Intent(this, RpCustomWebActivity.class);
            web.putExtra("INTENT_URL", intent.getStringExtra("INTENT_URL"));
            web.putExtra("INTENT_COOKIE", intent.getStringExtra("INTENT_COOKIE"));
            startActivityForResult(web, REQUEST_WEB_CONSENT);
        } else if (intent != null && "INTENT_REQUEST_FIDO".equals(intent.getStringExtra("INTENT_TYPE"))) {
            requestFido(intent);
        } else {
            finish();
        }
    }

    private void requestFido(Intent intent) {
        fidoRequest = new FidoAuthorizeData(intent.getStringExtra("INTENT_FIDO_CHALLENGE"));
        int requestCode = "Reg".equals(fidoRequest.getOp()) ? RequestCode.REGISTER
                : "Dereg".equals(fidoRequest.getOp()) ? RequestCode.DEREGISTER : RequestCode.AUTHENTICATE;
        Bundle bundle = new Bundle();
        bundle.putSerializable("fidoType", "PIN".equalsIgnoreCase(fidoRequest.popAmr()) ? RpClient.FidoType.PIN : RpClient.FidoType.FINGER);
        RpClient.setListener(new RpClient.FidoListener() {
            @Override
            public void onFailure(int errorCode, FidoProcessResult result) {
                answerFido(result);
            }

            @Override
            public void onResult(FidoProcessResult result) {
                answerFido(result);
            }
        });
        RpClient.getUAFRequest(this, fidoRequest.getTransactionId(), fidoRequest.getUserName(), requestCode,
                intent.getStringExtra("INTENT_FIDO_ACR_VALUES"), intent.getBooleanExtra("INTENT_FIDO_SYNC_STATE", false), bundle);
    }

    /** Result 0 (the server took the response) and 2 (deregistered) are done; any other is the error. */
    private void answerFido(FidoProcessResult result) {
        RpInterface.RpFidoResultCallback callback = RpClient.getRpFidoResultCallback();
        RpClient.removeRpFidoCallback();
        if (callback != null) {
            if (result.code == 0 || result.code == 2) {
                FidoResult done = new FidoResult();
                done.setTransactionId(fidoRequest.getTransactionId());
                if (result.serverResponse != null) {
                    done.setStatusCode(result.serverResponse.getStatusCode());
                    done.setLocation(result.serverResponse.getLocation());
                }
                callback.onResponse(done);
            } else {
                callback.onFailure(new OIDCError(result.code, result.errorDescription != null ? result.errorDescription : result.result));
            }
        }
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (fidoRequest != null) {
            RpClient.onActivityResult(this, requestCode, resultCode, data);
            return;
        }
        RpInterface.RpClientAccessToeknCallback callback = RpClient.getRpConsentCallBack();
        RpClient.removeRpConsentCallBack();
        if (callback != null) {
            if (resultCode == RESULT_OK && data != null && data.hasExtra("INTENT_WEB_CALLBACK_CODE")) {
                callback.onResponseCode(data.getStringExtra("INTENT_WEB_CALLBACK_CODE"));
            } else if (resultCode == RESULT_OK && data != null && data.hasExtra("INTENT_WEB_CALLBACK_ACCESS_TOKEN")) {
                callback.onResponseToken(data.getStringExtra("INTENT_WEB_CALLBACK_ACCESS_TOKEN"),
                        data.getStringExtra("INTENT_WEB_CALLBACK_CLIENT_ID"));
            } else {
                callback.onFailure(new OIDCError(AuthenticatorStatus.USER_CANCELLED));
            }
        }
        finish();
    }
}
