/*
 * Helpers for the FIDO client: choosing the consumer authenticator entry for a package, collecting
 * provider registration data, reporting the fixed protocol and SDK versions, building a prepare
 * request and checking whether fingerprint authentication can be used. getProviderFidoData reads
 * registrations from the local ASM store when the requested package is this app. Otherwise it asks
 * the other app's content provider, and both paths fill the same ProviderFidoData.
 */
package com.skplanet.fido.uaf.tidclient.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;

import com.google.gson.Gson;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.asm.ASMEnvironmentImpl;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.asm.AsmAccount;
import com.skplanet.fido.uaf.tidclient.combolib.crypto.DigestCodec;
import com.skplanet.fido.uaf.tidclient.data.AuthenticatorResult;
import com.skplanet.fido.uaf.tidclient.data.OidcApplicationType;
import com.skplanet.fido.uaf.tidclient.data.ProviderAuthenticatorVo;
import com.skplanet.fido.uaf.tidclient.data.ProviderFidoData;
import com.skplanet.fido.uaf.tidclient.data.UriType;

import java.util.List;

public class RpClientHelper {

    /**
     * A linear search returns the first entry whose URI type is a consumer and whose app id equals
     * consumerPackageName, or null if none matches. TextUtils.equals treats two nulls as equal,
     * and list must not be null.
     */
    public static AuthenticatorResult.AuthenticatorInfo findConsumerAuthenticator(
            List<AuthenticatorResult.AuthenticatorInfo> list, String consumerPackageName) {
        for (int i = 0; i < list.size(); i++) {
            AuthenticatorResult.AuthenticatorInfo info = list.get(i);
            if (UriType.isConsumer(info.getUriType())
                    && TextUtils.equals(consumerPackageName, info.getAppId())) {
                return info;
            }
        }
        return null;
    }

    @SuppressLint("Recycle")
    public static ProviderFidoData getProviderFidoData(Context context, String packageName, String contentProvider) {
        ProviderFidoData providerFidoData = new ProviderFidoData();

        // Local path: this app is the provider, so its own registrations are read directly and
        // their user names are used without the base64 decoding that the remote path applies.
        if (TextUtils.equals(context.getPackageName(), packageName)) {
            providerFidoData.setSdkVersion(RpClientHelper.getSdkVersion());

            final List<AsmAccount> asmAccountList = new ASMEnvironmentImpl(context).getAllRegistrations();
            // setKeyInformation is called once per registration, in list order.
            for (int i = 0; i < asmAccountList.size(); i++) {
                AsmAccount asmAccount = asmAccountList.get(i);

                ProviderAuthenticatorVo providerAuthenticatorVo = new ProviderAuthenticatorVo();
                providerAuthenticatorVo.setUserName(asmAccount.getUserName());
                providerAuthenticatorVo.setAuthenticatorIndex(asmAccount.getAuthenticatorIndex());
                providerFidoData.setKeyInformation(providerAuthenticatorVo);
            }
        } else {
            Uri uri = Uri.parse(contentProvider);
            ContentResolver cr = context.getContentResolver();
            // Acquiring a client checks that a provider exists for the URI; if none does, the
            // result keeps only its default fields.
            ContentProviderClient cp = cr.acquireContentProviderClient(uri);


            if (cp != null) {
                cp.release();
                // The remote provider is expected to return sdkVersion and a keyInformation string
                // array, where each entry is JSON for a ProviderAuthenticatorVo.
                Bundle bundle = cr.call(uri, "getProviderFidoInformation()", null, null);

                if (bundle != null) {
                    providerFidoData.setSdkVersion(bundle.getString("sdkVersion"));
                    String[] keyInformations = bundle.getStringArray("keyInformation");
                    if (keyInformations != null && keyInformations.length > 0) {
                        for (String keyInformation : keyInformations) {
                            DebugLog.logChunked("RpclientHelper", "keyInformation : " + keyInformation);
                            ProviderAuthenticatorVo providerAuthenticatorVo = new Gson().fromJson(keyInformation, ProviderAuthenticatorVo.class);
                            DebugLog.logChunked("RpclientHelper", contentProvider +" / keyInformation : " + providerFidoData.toString());

                            // Entries that fail to map or have an empty user name are skipped; the
                            // user names that remain are base64-decoded before they are stored.
                            if (providerAuthenticatorVo != null && !TextUtils.isEmpty(providerAuthenticatorVo.getUserName())) {
                                final String decodedUserName = DigestCodec.base64Decode(providerAuthenticatorVo.getUserName());
                                DebugLog.logChunked("getProviderFIdoInformation", contentProvider + " / Key Information : " + keyInformation + " / " + DigestCodec.sha256Base64(decodedUserName));
                                providerAuthenticatorVo.setUserName(decodedUserName);
                                providerFidoData.setKeyInformation(providerAuthenticatorVo);
                            }
                        }
                    }
                }
            }
        }

        return providerFidoData;
    }


    public static int getProtocolVersion() {
        return 1;
    }

    public static String getSdkVersion() {
        return "1.1.0";
    }


    /**
     * Passes onlyProvider to setOnlyProviderAuthenticator and fixes the OIDC application type to
     * SCHEME.
     */
    public static PrepareRequestBuilder createPrepareRequestBuilder(boolean onlyProvider) {
    	return new PrepareRequestBuilder()
    	.setOIDCApplicationType(OidcApplicationType.SCHEME)
    	.setOnlyProviderAuthenticator(onlyProvider);
    }

    /**
     * The checks run in order and the first failure decides the result. A device that lacks both
     * the permission and a sensor therefore reports NO_PERMISSION, and OK means all four checks
     * passed.
     */
    public static FIDO_STATE checkFidoState(Context context) {
    	// 1. The fingerprint permission must be granted.
    	if (ContextCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT) !=  PackageManager.PERMISSION_GRANTED) {
    		return RpClientHelper.FIDO_STATE.NO_PERMISSION;
    	}

    	// 2. Fingerprint authentication requires Android 6.0 or higher.
    	if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
    		return FIDO_STATE.UNSUPPORTED_VERSION; 
    	}

    	// 3. A fingerprint sensor must be present.
    	if (!FingerprintManagerCompat.from(context).isHardwareDetected()) {
    		return RpClientHelper.FIDO_STATE.DISABLE;
    	}

    	// 4. At least one fingerprint must be enrolled.
    	if (!FingerprintManagerCompat.from(context).hasEnrolledFingerprints()) {
    		return RpClientHelper.FIDO_STATE.NOT_HAS_ENROLLED_FINGERPRINT;
    	}

    	return FIDO_STATE.OK;
    }
    
    /**
     * Result codes for checkFidoState: one per failed check, plus OK.
     */
    public enum FIDO_STATE {
    	OK, DISABLE, NO_PERMISSION, NOT_HAS_ENROLLED_FINGERPRINT, UNSUPPORTED_VERSION;
	}
}
