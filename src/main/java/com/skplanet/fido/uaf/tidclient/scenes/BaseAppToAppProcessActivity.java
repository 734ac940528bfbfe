package com.skplanet.fido.uaf.tidclient.scenes;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.skplanet.fido.uaf.tidclient.RpClient;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.authenticator.AuthenticatorStatus;
import com.skplanet.fido.uaf.tidclient.data.OIDCError;
import com.skplanet.fido.uaf.tidclient.util.RpInterface;

/**
 * Receives the RP client's app-to-app intents. A web consent request (INTENT_REQUEST_WEB_CONSENT)
 * opens the consent page and hands its code or access token to RpClient's consent callback; other
 * intent types are not served here and end the activity.
 */
public class BaseAppToAppProcessActivity extends Activity {
    private static final int REQUEST_WEB_CONSENT = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent != null && "INTENT_REQUEST_WEB_CONSENT".equals(intent.getStringExtra("INTENT_TYPE"))) {
            Intent web = new Intent(this, RpCustomWebActivity.class);
            web.putExtra("INTENT_URL", intent.getStringExtra("INTENT_URL"));
            web.putExtra("INTENT_COOKIE", intent.getStringExtra("INTENT_COOKIE"));
            startActivityForResult(web, REQUEST_WEB_CONSENT);
        } else {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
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
