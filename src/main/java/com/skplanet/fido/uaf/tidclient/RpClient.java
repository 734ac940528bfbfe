/*
 * Runs a relying-party client as static methods only, for two kinds of work: FIDO UAF operations
 * (register, authenticate, transaction confirm, deregister) against the server's getUafRequest and
 * sendUafResponse endpoints, and OIDC steps that fetch an authenticator list, call the authorize
 * endpoint and pass the outcome to other apps through explicit Intents. All state is held in
 * static fields filled by initialize, setHost, setFIDOAppID, setListener and the other setters, so
 * initialize must run before any list request, which reads the stored context, client ID and
 * preference store. A UAF run goes getUAFRequest, then the local processor started through
 * NativeInterface, then onActivityResult, then sendUAFResponse, and each stage reports to the one
 * FidoListener. Callbacks that must survive an Activity hop are parked in static fields and read
 * back through the getters.
 */
package com.skplanet.fido.uaf.tidclient;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.webkit.URLUtil;

import com.google.gson.Gson;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.asm.ASMEnvironmentImpl;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.asm.AsmAccount;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.authenticator.AuthenticatorStatus;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.authenticator.AuthenticatorConstants;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.internal.util.KeyStoreHelper;
import com.skplanet.fido.uaf.tidclient.combolib.crypto.DigestCodec;
import com.skplanet.fido.uaf.tidclient.data.AuthenticatorResult;
import com.skplanet.fido.uaf.tidclient.data.AuthorizeResult;
import com.skplanet.fido.uaf.tidclient.data.FidoAuthorizeData;
import com.skplanet.fido.uaf.tidclient.data.FidoProcessResult;
import com.skplanet.fido.uaf.tidclient.data.OIDCError;
import com.skplanet.fido.uaf.tidclient.data.OidcApplicationType;
import com.skplanet.fido.uaf.tidclient.data.ProviderAuthenticatorVo;
import com.skplanet.fido.uaf.tidclient.data.ProviderFidoData;
import com.skplanet.fido.uaf.tidclient.data.RequestFIDOAuthorizeVo;
import com.skplanet.fido.uaf.tidclient.data.RpUrl;
import com.skplanet.fido.uaf.tidclient.data.UriType;
import com.skplanet.fido.uaf.tidclient.network.ResultCallback;
import com.skplanet.fido.uaf.tidclient.network.ServerConnection;
import com.skplanet.fido.uaf.tidclient.network.data.RpNetworkError;
import com.skplanet.fido.uaf.tidclient.network.data.RpNetworkResponse;
import com.skplanet.fido.uaf.tidclient.network.request.RequestCode;
import com.skplanet.fido.uaf.tidclient.scenes.RpExternalReceptionActivity;
import com.skplanet.fido.uaf.tidclient.uafmessage.client.UAFMessage;
import com.skplanet.fido.uaf.tidclient.uafmessage.transport.common.ChannelBinding;
import com.skplanet.fido.uaf.tidclient.uafmessage.transport.common.DeviceInfo;
import com.skplanet.fido.uaf.tidclient.uafmessage.transport.common.FidoKeyData;
import com.skplanet.fido.uaf.tidclient.uafmessage.transport.common.UAFContext;
import com.skplanet.fido.uaf.tidclient.uafmessage.transport.common.UAFStatusCode;
import com.skplanet.fido.uaf.tidclient.uafmessage.transport.protocol.GetUAFRequest;
import com.skplanet.fido.uaf.tidclient.uafmessage.transport.protocol.ReturnUAFRequest;
import com.skplanet.fido.uaf.tidclient.uafmessage.transport.protocol.SendUAFResponse;
import com.skplanet.fido.uaf.tidclient.uafmessage.transport.protocol.ServerUAFRegResponse;
import com.skplanet.fido.uaf.tidclient.util.AuthRequestBuilder;
import com.skplanet.fido.uaf.tidclient.util.PrepareRequestBuilder;
import com.skplanet.fido.uaf.tidclient.util.Request;
import com.skplanet.fido.uaf.tidclient.util.RpClientHelper;
import com.skplanet.fido.uaf.tidclient.util.RpInterface;
import com.skplanet.fido.uaf.tidclient.util.JsonUtils;
import com.skplanet.fido.uaf.tidclient.util.PrefStore;
import com.skplanet.fido.uaf.tidclient.util.DebugLog;
import com.skplanet.fido.uaf.tidclient.util.ObjectDumper;
import com.skplanet.fido.uaf.tidclient.util.ErrorReporter;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;

@SuppressWarnings("WeakerAccess")
public class RpClient {
    /**
     * Log tag; its value is the simple class name.
     */
    private static String TAG = RpClient.class.getSimpleName();

    /**
     * Passed as the data URI of the Intent that requestFido sends to a provider app's reception
     * activity.
     */
    private static final String FIDO_AUTHENTICATOR_SCHEME = "fidoAuthenticator://fido";
    /**
     * Sent in every UAFContext; initialize resets it to 1, so a different value must be set after
     * initialize.
     */
    private static int policyId;
    /**
     * App ID placed in every UAFContext that getUAFRequest and sendUAFResponse build; it stays
     * null until setFIDOAppID is called.
     */
    private static String FIDOappID;
    /**
     * Saved by getUAFRequest and read back by onActivityResult when it posts the response. Only
     * one UAF operation can be open at a time, or the response goes out under the later user name.
     */
    private static String FIDOuserName;
    /**
     * Client ID from initialize; it forms part of the authenticator-list URL path.
     */
    private static String rpClientId;
    /**
     * Context from initialize. getPackageName and requestAuthenticatorList use it for package and
     * content-provider lookups.
     */
    private static Context baseContext;
    /**
     * Set when getUAFRequest hands off or finishes a deregistration. While it is false,
     * onActivityResult rejects every result with -1 "Not Found FIDO Client".
     */
    private static boolean isExistFidoClient;
    /**
     * Forwarded as an Intent extra by requestFido; setFidoOption changes it together with the
     * error flag below.
     */
    private static boolean isAutoNextStepByCancel = true;
    private static boolean isAutoNextStepByError = false;
    /**
     * Copied from each authenticator-list response and forwarded by requestFido, so it reflects
     * the most recent list request.
     */
    private static boolean isEnableFidoDuplication = false;

    /**
     * Parked by requestGetLoginCodeByProvider so the Activity that later receives the redirect can
     * fetch it through getLoginCallbackByConsumer.
     */
    private static RpInterface.RpClientLoginCallbackByProvider rpClientAuthCallback = null;
    /**
     * Parked by moveToConsentPage before the consent Activity starts; that Activity reads it
     * through getRpConsentCallBack.
     */
    private static RpInterface.RpClientAccessToeknCallback rpConsentCallBack = null;
    /**
     * Parked by requestFido for the reply from the provider app, and cleared again when no
     * Activity could be launched.
     */
    private static RpInterface.RpFidoResultCallback rpFidoResultCallback = null;

    /**
     * Preference store from initialize; requestAuthenticatorList uses it to keep a generated
     * device ID across runs.
     */
    private static PrefStore preferenceUtil;
    private static boolean isLanguageKO = true;

    /**
     * Shared Gson used for most JSON conversion in this class; a few calls create their own
     * instance.
     */
    private static Gson gson = new Gson();

    /**
     * The only receiver of UAF results; setListener replaces it. Several paths dereference it
     * without a null check, so set it before calling getUAFRequest.
     */
    private static FidoListener listener;

    /**
     * Set to true once initialize completes; nothing in this class reads it.
     */
    public static boolean initialize = false;

    /**
     * Private so that the class is used only through its static members.
     */
    private RpClient() {
    }

    /**
     * Read from the Bundle under "fidoType" by getUAFRequest, and a missing value stops the
     * request before any network call.
     */
    public enum FidoType {
        PIN,
        FINGER
    }

    /**
     * Builds the match criteria sent when a sync is asked for: one FidoKeyData for each
     * registration the local ASM reports, with the AAID taken from the authenticator index mapping
     * and the key ID copied from the account. With no registrations the list is empty, not null.
     */
    private static ArrayList<FidoKeyData> getDeviceFidoList(Context appContext) {
        ArrayList<FidoKeyData> fidoKeyData = new ArrayList<>();
        ASMEnvironmentImpl asmEnvImpl = new ASMEnvironmentImpl(appContext);
        List<AsmAccount> asmAccounts = asmEnvImpl.getAllRegistrations();
        for (AsmAccount asmAccount : asmAccounts) {
            FidoKeyData arg = new FidoKeyData();
            String aaid = asmAccount.getAaid();
            aaid = AuthenticatorConstants.getAaidByIndex(asmAccount.getAuthenticatorIndex());
            arg.setAaid(aaid);
            arg.setKeyID(asmAccount.getKeyId());
            fidoKeyData.add(arg);
        }
        return fidoKeyData;
    }

    /**
     * Derives the facet ID from the app's signature: SHA-1 over the DER bytes of the first signing
     * certificate, Base64 with no padding and no line wrap, after the "android:apk-key-hash:"
     * prefix. SHA-1 gives 20 bytes, which is 27 Base64 characters once the single '=' pad is
     * dropped. It returns null when the package name is null or when any lookup, parse or digest
     * step throws.
     */
    public static String getFacetID(Context context) {
        String facetID = null;
        String packageName = context.getPackageName();
        if (packageName == null) {
            return null;
        }

        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            // Only the first signature is used; any further signing certificates do not change the
            // result.
            Signature signature = packageInfo.signatures[0];
            byte[] signatureBytes = signature.toByteArray();

            InputStream input = new ByteArrayInputStream(signatureBytes);
            CertificateFactory certFactory = CertificateFactory.getInstance("X509");
            X509Certificate cert = (X509Certificate) certFactory.generateCertificate(input);
            MessageDigest md = MessageDigest.getInstance("SHA1");
            byte[] publicKey = md.digest(cert.getEncoded());

            final String FA_ID_APK_KEY_HASH_PREFIX = "android:apk-key-hash:";
            facetID = FA_ID_APK_KEY_HASH_PREFIX + Base64.encodeToString(publicKey, Base64.NO_PADDING | Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return facetID;
    }

    /**
     * Returns the callback that requestGetLoginCodeByProvider parked, or null after
     * removeLoginCallbackByConsumer.
     */
    public static RpInterface.RpClientLoginCallbackByProvider getLoginCallbackByConsumer() {
        return rpClientAuthCallback;
    }

    /**
     * Returns an empty string instead of null before initialize, so callers that build
     * ComponentNames or compare with TextUtils get a value that fails the comparison.
     */
    public static String getPackageName() {
        if (baseContext == null) {
            return "";
        }
        return baseContext.getPackageName();
    }

    public static String getRpClientId() {
        return rpClientId;
    }

    public static RpInterface.RpClientAccessToeknCallback getRpConsentCallBack() {
        return rpConsentCallBack;
    }

    public static RpInterface.RpFidoResultCallback getRpFidoResultCallback() {
        return rpFidoResultCallback;
    }

    /**
     * Starts a UAF operation. It builds a UAFContext, posts it to getUafRequest, and on a valid
     * reply either deletes the local keys (deregister) or hands the UAF request to the local
     * processor. The Bundle must be non-null and must carry "fidoType", and the listener must be
     * set, because the reply handler reports through it without a null check. Request codes
     * outside the four UAF operations return with no report at all.
     */
    public static void getUAFRequest(final Activity activity, String transactionId, final String userName, final int requestCode, final String acr_values, final boolean isNeedSync, final Bundle bundle) {
        FidoType type = (FidoType) bundle.getSerializable("fidoType");
        if (type == null) {
            listener.onResult(new FidoProcessResult(-1, "type is null or 0 (" + type + ")"));
            return;
        }

        ErrorReporter.sendErrorForTransaction(transactionId);

        // Saved here so that onActivityResult can post the processor's answer under the same user.
        FIDOuserName = userName;
        final UAFContext uafContext = new UAFContext(FIDOappID, userName, policyId, DeviceInfo.getDeviceInfo(), null, transactionId);

        switch (requestCode) {
            case RequestCode.REGISTER:
            case RequestCode.AUTHENTICATE:
            case RequestCode.TRANSACTION_CONFIRM:
                // With sync on, every local registration goes out as match criteria, so the server
                // can compare its records with what the device holds.
                if (isNeedSync) {
                    uafContext.setMatchCriteria(getDeviceFidoList(activity.getBaseContext()));
                }
                break;
            case RequestCode.DEREGISTER:
                // For deregistration, acr_values is split on single spaces and each token is
                // mapped to an AAID. For example, "x y" gives two entries, a doubled space adds an
                // empty token that is mapped as well, and an empty or null value sends an empty
                // list.
                ArrayList<String> aaidList = new ArrayList<>();
                if (!TextUtils.isEmpty(acr_values)) {
                    String[] acr_list = acr_values.split(" ");

                    if (acr_list != null) {
                        for (String acr : acr_list) {
                            String aaid = AuthenticatorConstants.getAaidByType(acr);
                            aaidList.add(aaid);
                        }
                    }
                }
                uafContext.setAaid(aaidList);
                break;
            default:
                return;
        }
        // Set after the switch so that each accepted request code carries the caller's package
        // name.
        uafContext.setPackageName(activity.getPackageName());

        String strUAFContext = gson.toJson(uafContext);
        DebugLog.logWarning(TAG, "UAFContext:" + strUAFContext);

        // If the host set through setHost does not form a valid URL, the call ends here with no
        // listener report.
        if (!URLUtil.isValidUrl(RpUrl.HOST_NAME + "/uaf/v10/fido/getUafRequest")) {
            return;
        }
        // The UAFContext is serialized twice: once to a JSON string, which is then carried as a
        // string field inside the outer GetUAFRequest JSON body.
        final GetUAFRequest getUAFRequest = new GetUAFRequest(RequestCode.getOperation(requestCode), null, new Gson().toJson(uafContext));
        ServerConnection.getInstance().post(RpUrl.HOST_NAME + "/uaf/v10/fido/getUafRequest", ServerConnection.getFidoUafHeaders(), new Gson().toJson(getUAFRequest), null, new ResultCallback() {
            @Override
            public void onFailure(RpNetworkError reason) {
                DebugLog.logPrefixedError(TAG, "onError: " + reason.toString());

                ErrorReporter errorReporter = ErrorReporter.getInstance();
                errorReporter.setCode(reason.getErrorCode() + "");
                errorReporter.setMessage(reason.getErrorBody());
                errorReporter.setSegment("GetUAFRequest");
                errorReporter.send();

                if (listener != null) {
                    FidoProcessResult fidoProcessResult = new FidoProcessResult(reason.getErrorCode());
                    fidoProcessResult.errorDescription = reason.getErrorBody() != null ? reason.getErrorBody() : "";
                    fidoProcessResult.result = reason.toString();
                    listener.onResult(fidoProcessResult);
                }
            }

            @Override
            public void onResponse(RpNetworkResponse data) {
                DebugLog.logChunked(TAG, "onResponse : " + data);

                try {
                    DebugLog.logWarning(TAG, "onSuccess in: (" + data.code + ")" + data.toString());
                    // Any status other than 200, or a body that is not valid JSON, goes to the
                    // listener as the HTTP code with the raw body as its description.
                    if (data.code != 200 || !JsonUtils.isValidJson(data.response)) {
                        FidoProcessResult result = new FidoProcessResult(data.code);
                        result.errorDescription = data.response;
                        listener.onResult(result);
                        return;
                    }

                    ReturnUAFRequest returnUAFRequest = new Gson().fromJson(data.response, ReturnUAFRequest.class);
                    if (returnUAFRequest.getUafRequest() != null) {
                        DebugLog.logWarning("UAFREQ(" + RequestCode.getOperation(requestCode) + ")", returnUAFRequest.getUafRequest());
                    }
                    ChannelBinding channelBinding = new ChannelBinding();

                    if (type != null) {
                        // Deregistration is finished on the device without the processor. For each
                        // authenticator in the first request entry, it scans every local
                        // registration for a matching key ID, then deletes the registration for
                        // that AAID's index and the keystore alias built from AAID and key ID. The
                        // registration list is fetched again for each authenticator, so an entry
                        // deleted earlier is not matched twice.
                        if (requestCode == RequestCode.DEREGISTER) {
                            JSONArray jsonArray = new JSONArray(returnUAFRequest.getUafRequest());
                            if (jsonArray.length() > 0) {
                                JSONArray authenticators = jsonArray.getJSONObject(0).getJSONArray("authenticators");
                                ASMEnvironmentImpl asmEnvImpl = new ASMEnvironmentImpl(activity.getBaseContext());
                                for (int i = 0; i < authenticators.length(); i++) {
                                    String aaid = authenticators.getJSONObject(i).getString("aaid");
                                    String keyID = authenticators.getJSONObject(i).getString("keyID");
                                    List<AsmAccount> allRegistrations = asmEnvImpl.getAllRegistrations();
                                    for (AsmAccount keyInformation : allRegistrations) {
                                        DebugLog.logChunked(TAG, "keyInformation.getKeyID() : " + keyInformation.getKeyId() + " //keyID : " + keyID + " / " + aaid);
                                        if (TextUtils.equals(keyInformation.getKeyId(), keyID)) {
                                            asmEnvImpl.deleteRegistrations(AuthenticatorConstants.getIndexByAaid(aaid));
                                            String alias = KeyStoreHelper.buildAlias(aaid, keyID);
                                            KeyStoreHelper.deleteKey(alias);
                                        }
                                    }
                                }
                                // Set even though the processor was not started, so a later
                                // onActivityResult for this request is not rejected.
                                isExistFidoClient = true;

                                // Code 2 with the same text that onActivityResult uses for
                                // deregistration.
                                sendFIDOResult(2, "Deregistration complete");
                            }
                        } else {
                            // The flag becomes whatever NativeInterface reports for the hand-off,
                            // which gates the result that later comes back in onActivityResult.
                            isExistFidoClient = sendUAFRequestMessage(activity, userName, returnUAFRequest, channelBinding, requestCode, bundle);
                        }
                    }
                } catch (Exception e) {
                    FidoProcessResult result = new FidoProcessResult(AuthenticatorStatus.ERR_UNKNOWN);
                    result.errorDescription = e.getMessage();
                    listener.onResult(result);
                }
            }
        });


    }

    /**
     * Must run before the list and consent flows. It throws IllegalStateException for a null or
     * empty client ID before any state changes, then stores the preference store, device info,
     * context and client ID, and resets the policy ID to 1.
     */
    public synchronized static void initialize(Context context, String rpClientId) {
        Log.d(TAG, "SK FIDO CLIENT VERSION  : " + RpClientHelper.getSdkVersion() + " (" + RpClientHelper.getProtocolVersion() + ")");

        if (TextUtils.isEmpty(rpClientId)) {
            throw new IllegalStateException("RpClient client ID is Null");
        }
        preferenceUtil = PrefStore.getInstance(context);
        DeviceInfo.initialize(context);
        RpClient.baseContext = context;
        RpClient.rpClientId = rpClientId;
        setPolicyId(1);
        initialize = true;
    }

    public static boolean isAutoNextStepByCancel() {
        return isAutoNextStepByCancel;
    }

    public static boolean isAutoNextStepByError() {
        return isAutoNextStepByError;
    }

    public static boolean isKoreaLanguage() {
        return isLanguageKO;
    }

    /**
     * Returns an error to a calling app by launching RpInternalActivity inside that app's package,
     * a class name taken from this class's package plus ".scenes". The error goes in "message" as
     * JSON. An empty package name does nothing, and a missing Activity is only logged.
     */
    private static void moveToCallApp(Activity context, String packageName, OIDCError oidcError) {
        try {
            Intent callIntent = new Intent();
            if (!TextUtils.isEmpty(packageName)) {
                callIntent.setComponent(new ComponentName(packageName, RpClient.class.getPackage().getName() + ".scenes.RpInternalActivity"));
                callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                callIntent.putExtra("INTENT_TYPE", "INTENT_RESULT_TYPE_AUTHORIZE");
                callIntent.putExtra("INTENT_AUTHORIZE_PROCESS_TYPE", 84);
                callIntent.putExtra("message", oidcError.toJson());
                context.startActivity(callIntent);
            }
        } catch (ActivityNotFoundException e) {
            DebugLog.logChunked(TAG, "ActivityNotFoundException : " + e.getMessage());
        }
    }

    /**
     * The callback is stored before the Activity starts, because RpExternalReceptionActivity picks
     * it up from the static field once the consent page finishes.
     */
    private static void moveToConsentPage(Activity context, String url, String cookies, RpInterface.RpClientAccessToeknCallback callBack) {
        rpConsentCallBack = callBack;

        Intent rpIntent = new Intent(context, RpExternalReceptionActivity.class);
        rpIntent.putExtra("INTENT_TYPE", "INTENT_REQUEST_WEB_CONSENT");
        rpIntent.putExtra("INTENT_URL", url);
        rpIntent.putExtra("INTENT_COOKIE", cookies);
        context.startActivity(rpIntent);
    }

    /**
     * Passes the processor's original UAF message and the server status code back through
     * NativeInterface, and returns its boolean.
     */
    private static boolean notifyUAFOperation(Activity activity, UAFMessage uafMessage, int code) {
        return NativeInterface.notifyUAFResult(activity, gson.toJson(uafMessage), code);
    }

    /**
     * Completes a UAF step from the processor's Activity result and returns whether the request
     * code was handled. On RESULT_OK, register, authenticate and transaction confirm post the
     * processor's message through sendUAFResponse; the other codes report straight to the
     * listener. On any other result code, the error code is read from the Intent with a
     * UafIntentType that depends on the operation.
     */
    public static boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent intent) {
        if (!isExistFidoClient) {
            sendFIDOResult(-1, "Not Found FIDO Client");
            return false;
        }
        if (Activity.RESULT_OK == resultCode) {
            switch (requestCode) {
                case RequestCode.CHECK_POLICY:
                    return true;
                case RequestCode.REGISTER:
                case RequestCode.AUTHENTICATE:
                case RequestCode.TRANSACTION_CONFIRM: {
                    String uafMessageString = NativeInterface.getProcessUAFOperation(intent);
                    DebugLog.logVerbose(TAG, "uafMessageString: " + uafMessageString);
                    // An empty processor message is reported through sendFidoError with the OK
                    // status code, and no server call is made.
                    if (TextUtils.isEmpty(uafMessageString)) {
                        sendFidoError(AuthenticatorStatus.OK.getCode(), requestCode);
                        return false;
                    }
                    // Uses the user name saved by getUAFRequest, not a value taken from the
                    // Intent.
                    sendUAFResponse(activity, FIDOuserName, uafMessageString, requestCode);
                    return true;
                }
                case RequestCode.DEREGISTER:
                    sendFIDOResult(2, "Deregistration complete");
                    return true;
                case RequestCode.DISCOVER: {
                    String discoverData = NativeInterface.getDiscoverResult(intent);
                    DebugLog.logVerbose(TAG, "DiscoverData: " + discoverData);
                    // Code 3, with the raw discovery data in the result text.
                    sendFIDOResult(3, "DiscoverData: \n" + discoverData);
                    return true;
                }
                default:
                    sendFIDOResult(-1, "Unsupported operation");
                    return false;
            }

        } else {
            int errorCode = AuthenticatorStatus.ERR_UNKNOWN.getCode();
            if (requestCode == RequestCode.CHECK_POLICY) {
                errorCode = NativeInterface.getErrorCode(intent, UafIntentType.valueOf(3));
                DebugLog.logWarning(TAG, "onActivityResult resultCode is not RESULT_OK. ErrorCode is: " + errorCode);
                sendFidoError(errorCode, requestCode);
                return true;
            }
            if (requestCode == RequestCode.DISCOVER) {
                errorCode = NativeInterface.getErrorCode(intent, UafIntentType.valueOf(1));
                DebugLog.logWarning(TAG, "onActivityResult resultCode is not RESULT_OK. ErrorCode is: " + errorCode);
                sendFidoError(errorCode, requestCode);
                return true;
            }
            if (requestCode == RequestCode.REGISTER || requestCode == RequestCode.AUTHENTICATE || requestCode == RequestCode.TRANSACTION_CONFIRM) {
                errorCode = NativeInterface.getErrorCode(intent, UafIntentType.valueOf(5));
                DebugLog.logWarning(TAG, "onActivityResult resultCode is not RESULT_OK. ErrorCode is: " + errorCode);
                sendFidoError(errorCode, requestCode);
                return true;
            }
            // For deregistration, the extracted error code is only logged, and the listener still
            // gets code 2 with the same text as a successful deregistration.
            if (requestCode == RequestCode.DEREGISTER) {
                errorCode = NativeInterface.getErrorCode(intent, UafIntentType.valueOf(5));
                DebugLog.logWarning(TAG, "onActivityResult resultCode is not RESULT_OK. ErrorCode is: " + errorCode);
                sendFIDOResult(2, "Deregistration complete");
                return true;
            }
        }
        // Reached only for a non-OK result with a request code none of the checks above cover.
        return false;
    }

    public static void removeLoginCallbackByConsumer() {
        rpClientAuthCallback = null;
    }

    public static void removeRpConsentCallBack() {
        rpConsentCallBack = null;
    }

    public static void removeRpFidoCallback() {
        rpFidoResultCallback = null;
    }

    /**
     * Posts a session authenticate request in which the client ID and transaction ID appear both
     * in the path and in the query, and the same query string is the POST body. For example,
     * client "c1" and transaction "t1" give
     * ".../session/authenticate/c1/t1?client_id=c1&transaction_id=t1", with neither value
     * URL-encoded. With a null callback, every outcome is sent to RpInternalActivity in
     * packageName.
     */
    public static void requestAuthenticateByAccessToken(final Activity activity, final String packageName, HashMap<String, String> header,
                                                        String transactionId, String clientId, final RpInterface.RpClientAccessToeknCallback callback) {
        String param = "client_id=" + clientId + "&" + "transaction_id=" + transactionId;
        String url = RpUrl.HOST_NAME + "/member/v10/session/authenticate" + "/" + clientId + "/" + transactionId + "?" + param;

        // Caller headers are laid over the JSON accept defaults, so a caller key replaces a
        // default of the same name. The header map must be non-null, because putAll throws on
        // null.
        HashMap<String, String> reqHeader = ServerConnection.getJsonAcceptHeaders();
        reqHeader.putAll(header);

        ServerConnection.getInstance().post(url, reqHeader, param, null, new ResultCallback() {
            @Override
            public void onFailure(RpNetworkError reason) {
                DebugLog.logPrefixedError(TAG, "onError : " + reason.toString());
                if (callback != null) {
                    callback.onFailure(new OIDCError(reason.getErrorCode(), reason.getErrorBody()));
                } else {
                    moveToCallApp(activity, packageName, new OIDCError(reason.getErrorCode(), reason.getErrorBody()));
                }
            }

            @Override
            public void onResponse(RpNetworkResponse data) {
                DebugLog.logChunked(TAG, "okHttpResponse : " + data);
                // A single Intent aimed at packageName's RpInternalActivity is built here and
                // filled in by whichever consent callback fires.
                final Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setComponent(new ComponentName(packageName, RpClient.class.getPackage().getName() + ".scenes.RpInternalActivity"));

                // A 302 means consent is needed: the consent page opens with the response cookies
                // and an empty URL, and its answer is routed through the wrapper below.
                if (data.code == 302) {
                    String cookies = data.getCookies();
                    moveToConsentPage(activity, "", cookies, new RpInterface.RpClientAccessToeknCallback() {
                        @Override
                        public void onFailure(OIDCError error) {
                            if (callback == null) {
                                moveToCallApp(activity, packageName, error);
                            } else {
                                callback.onFailure(error);
                            }
                        }

                        @Override
                        public void onResponseCode(String callbackCode) {
                            if (callback == null) {
                                intent.setData(Uri.parse(callbackCode));
                                intent.putExtra("INTENT_TYPE", "INTENT_RESULT_TYPE_AUTHORIZE");
                                // Network URLs and other codes are marked with two different
                                // process-type values, so the receiving Activity can tell how the
                                // code arrived.
                                if (URLUtil.isNetworkUrl(callbackCode)) {
                                    intent.putExtra("INTENT_AUTHORIZE_PROCESS_TYPE", 81);
                                } else {
                                    intent.putExtra("INTENT_AUTHORIZE_PROCESS_TYPE", 83);
                                }
                                intent.putExtra("INTENT_WEB_CALLBACK_CODE", callbackCode);
                                activity.startActivity(intent);
                            } else {
                                callback.onResponseCode(callbackCode);
                            }
                        }

                        @Override
                        public void onResponseScheme(String schemeUri) {
                            if (callback == null) {
                                intent.setData(Uri.parse(schemeUri));
                                intent.putExtra("INTENT_TYPE", "INTENT_RESULT_TYPE_AUTHORIZE");
                                intent.putExtra("INTENT_AUTHORIZE_PROCESS_TYPE", 83);
                                activity.startActivity(intent);
                            } else {
                                // With a caller callback, a scheme answer is forwarded as
                                // onResponseCode, not onResponseScheme.
                                callback.onResponseCode(schemeUri);
                            }
                        }

                        @Override
                        public void onResponseToken(String callbackAccessToken, String accessTokenClientId) {
                            if (callback == null) {
                                intent.putExtra("INTENT_TYPE", "INTENT_RESULT_TYPE_AUTHORIZE");
                                intent.putExtra("INTENT_AUTHORIZE_PROCESS_TYPE", 82);
                                intent.putExtra("INTENT_WEB_CALLBACK_ACCESS_TOKEN", callbackAccessToken);
                                intent.putExtra("INTENT_WEB_CALLBACK_CLIENT_ID", accessTokenClientId);
                                activity.startActivity(intent);
                            } else {
                                callback.onResponseToken(callbackAccessToken, accessTokenClientId);
                            }
                        }
                    });
                } else {
                    // For any status other than 302 with no callback, the "location" header is the
                    // redirect; when it is missing, the code and body go back to the calling app
                    // as an OIDCError.
                    if (callback == null) {
                        String redirectionUri = data.getHeader("location");
                        if (redirectionUri == null) {
                            moveToCallApp(activity, packageName, new OIDCError(data.code, data.response));
                            return;
                        }
                        try {
                            intent.setData(Uri.parse(redirectionUri));
                            intent.putExtra("INTENT_TYPE", "INTENT_RESULT_TYPE_AUTHORIZE");
                            intent.putExtra("INTENT_AUTHORIZE_PROCESS_TYPE", 83);
                            activity.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            DebugLog.logChunked(TAG, "ActivityNotFoundException : " + e.getMessage());
                        }
                    } else {
                        // With a callback, the whole response body is passed as the scheme,
                        // whatever the status code.
                        callback.onResponseScheme(data.response);
                    }
                }
            }
        });
    }

    /**
     * Fetches the authenticator metadata list and filters it for the builder before replying. The
     * URL is host + "/public/channel/v10/metadata/clients/" + client ID + "/" + prepare path +
     * "?device_info=" + URL-encoded device JSON, with "&target_id=" + the raw target ID added when
     * one is set. It reads baseContext, rpClientId and preferenceUtil, so initialize must run
     * first.
     */
    public static void requestAuthenticatorList(final PrepareRequestBuilder builder, final RpInterface.RpPrepareResultCallback callback) {
        String restPath = builder.getPreparePath();
        String targetAppPackageName = builder.getTargetId();

        StringBuilder url = new StringBuilder(RpUrl.HOST_NAME + "/public/channel/v10/metadata/clients/");
        url.append(rpClientId).append("/").append(restPath).append("?");

        url.append("device_info").append("=").append(ObjectDumper.urlEncode(DeviceInfo.getDeviceInfo().toOIDCJson()));
        if (!TextUtils.isEmpty(targetAppPackageName)) {
            url.append("&").append("target_id").append("=").append(targetAppPackageName);
        }

        ServerConnection.getInstance().get(url.toString(), null, null, new ResultCallback() {
            @Override
            public void onFailure(RpNetworkError reason) {
                DebugLog.logChunked(TAG, "onFailure :: " + reason.toString());
                if (callback != null) {
                    OIDCError error = new OIDCError(reason.getErrorCode(), reason.getErrorBody());
                    error.setErrorResult(reason.getErrorDetail());
                    callback.onFailure(error);
                }
            }

            @Override
            public void onResponse(RpNetworkResponse data) {
                DebugLog.logChunked(TAG, "onResponse :: " + data.toString());

                // The body is parsed twice into separate objects. The second is filtered and
                // returned, while this one keeps the server's original device AMR list for the
                // lookups below.
                AuthenticatorResult resultTemp = new AuthenticatorResult(gson.fromJson(data.response, Map.class));
                AuthenticatorResult result = new AuthenticatorResult(gson.fromJson(data.response, Map.class));
                List<AuthenticatorResult.AMRInfo> deviceAMRSInfos = new ArrayList<>();
                // Stored even when no callback is given, so a later requestFido forwards the
                // latest server setting.
                isEnableFidoDuplication = result.isEnableFidoDuplication();

                if (callback != null) {
                    boolean isExistConsumerApp = false;
                    if (result.getAuthenticators() != null && result.getAuthenticators().size() != 0) {
                        List<AuthenticatorResult.AuthenticatorInfo> authenticatorInfos = new ArrayList<>();

                        for (int i = 0; i < result.getAuthenticators().size(); i++) {
                            boolean extraScheme = false;
                            AuthenticatorResult.AuthenticatorInfo authenticatorInfo = result.getAuthenticators().get(i);

                            // Installation is checked with PackageManager, and
                            // NameNotFoundException marks the entry as not installed instead of
                            // dropping it.
                            try {
                                baseContext.getPackageManager().getPackageInfo(authenticatorInfo.getAppId(), PackageManager.GET_ACTIVITIES);
                                authenticatorInfo.setAppInstalled(true);
                            } catch (PackageManager.NameNotFoundException e) {
                                authenticatorInfo.setAppInstalled(false);
                            }

                            // The package treated as this app is the builder's package name when
                            // one is set, otherwise the host package.
                            String packageName = getPackageName();
                            if (!TextUtils.isEmpty(builder.getPackageName())) {
                                packageName = builder.getPackageName();
                            }

                            // When this app appears as a provider, the flag is set. If ADIDs are
                            // not in use and no ID is stored yet, a random UUID is saved once and
                            // used as the device ID, so later runs reuse the stored value.
                            if (TextUtils.equals(authenticatorInfo.getAppId(), packageName)) {
                                if (UriType.isProvider(authenticatorInfo.getUriType())) {
                                    isExistConsumerApp = true;
                                    if (!DeviceInfo.isUseAdid()) {
                                        if (TextUtils.isEmpty(preferenceUtil.getAdid())) {
                                            String adid = UUID.randomUUID().toString();
                                            preferenceUtil.saveAdid(adid);
                                            DeviceInfo.getDeviceInfo().setDeviceID(preferenceUtil.getAdid());
                                        }
                                    }
                                }
                            }
                            // With no target package on the builder, every entry passes this
                            // filter; otherwise only the entry whose app ID equals the target
                            // passes.
                            if (!TextUtils.isEmpty(builder.getTargetAppPackageName())) {
                                extraScheme = TextUtils.equals(builder.getTargetAppPackageName(), authenticatorInfo.getAppId());
                            } else {
                                extraScheme = true;
                            }
                            // Type ALL passes every entry. Otherwise the application type must
                            // match case-insensitively, and then, for example with onlyProvider
                            // true, an entry passes when UriType.isProvider is true or
                            // UriType.isConsumer is false.
                            boolean extraOIDC = builder.getOIDCApplicationType() == OidcApplicationType.ALL;
                            if (TextUtils.equals(authenticatorInfo.getApplicationType().toLowerCase(), builder.getOIDCApplicationType().name().toLowerCase())) {
                                if ((UriType.isProvider(authenticatorInfo.getUriType()) == builder.isOnlyProviderAuthenticator())
                                        || (UriType.isConsumer(authenticatorInfo.getUriType()) == !builder.isOnlyProviderAuthenticator())) {
                                    extraOIDC = true;
                                }
                            }
                            // For BIO entries, the provider app's FIDO data is read through its
                            // content provider. Each server AMR record for that app then has its
                            // AMR list rebuilt from the provider's live users whose name equals
                            // the record's sub or its SHA-256 Base64 digest. For example, a sub
                            // equal to sha256Base64("user1") is replaced by "user1", and that
                            // user's authenticator type is added.
                            if (TextUtils.equals(authenticatorInfo.getApplicationType(), OidcApplicationType.BIO.name())) {
                                ProviderFidoData providerFidoData = RpClientHelper.getProviderFidoData(baseContext, authenticatorInfo.getAppId(), authenticatorInfo.getContentProvider());

                                if (providerFidoData != null && resultTemp.getDeviceAMRS() != null && resultTemp.getDeviceAMRS().size() > 0) {
                                    for (int j = 0; j < resultTemp.getDeviceAMRS().size(); j++) {
                                        AuthenticatorResult.AMRInfo amrInfo = resultTemp.getDeviceAMRS().get(j);
                                        if (TextUtils.equals(authenticatorInfo.getAppId(), amrInfo.getProviderAppId())) {
                                            providerFidoData.updateAliveUser(amrInfo.getAmrs());
                                            // The server's AMR list is kept before setAmrs below
                                            // replaces it with the list built from the device.
                                            amrInfo.setServerAMRS(amrInfo.getAmrs());
                                            String sub = amrInfo.getSub();
                                            ArrayList<String> amrStatus = new ArrayList<>();

                                            for (ProviderAuthenticatorVo vo : providerFidoData.getAliveUserData()) {
                                                if (TextUtils.equals(amrInfo.getProviderAppId(), authenticatorInfo.getAppId())) {
                                                    if (TextUtils.equals(sub, DigestCodec.sha256Base64(vo.getUserName()))
                                                            || TextUtils.equals(sub, vo.getUserName())) {
                                                        amrInfo.setSub(vo.getUserName());
                                                        amrStatus.add(AuthenticatorConstants.getTypeByIndex(vo.getAuthenticatorIndex()));
                                                    }
                                                }
                                            }
                                            amrInfo.setAmrs(amrStatus);
                                            deviceAMRSInfos.add(amrInfo);

                                            DebugLog.logChunked(TAG, ">> amr Info ::" + amrInfo.getMap().toString());
                                        } else {
                                            continue;
                                        }
                                    }
                                }

                                // The SDK version is taken from the provider data when that data
                                // could be read, even if no AMR record matched.
                                if (providerFidoData != null) {
                                    authenticatorInfo.setSDKVersion(providerFidoData.getSdkVersion());
                                }
                            }
                            // An entry is kept only when it passes both the target filter and the
                            // application-type filter.
                            if (extraScheme && extraOIDC) {
                                authenticatorInfos.add(authenticatorInfo);
                            }
                        }
                        // The filtered authenticators and the rebuilt AMR records replace the
                        // server lists in the returned result.
                        result.setAuthenticators(authenticatorInfos);
                        result.setDeviceAMRS(deviceAMRSInfos);

                        if (result.getAuthenticators() == null || result.getAuthenticators().size() == 0) {
                            callback.onFailure(new OIDCError(AuthenticatorStatus.NOT_FOUND_AUTHENTICATOR));
                        } else {
                            // Without ADIDs, a BIO request fails unless this app was one of the
                            // provider entries, which is the case that generated a device ID
                            // above.
                            if (!DeviceInfo.isUseAdid()) {
                                if (!isExistConsumerApp && builder.getOIDCApplicationType() == OidcApplicationType.BIO) {
                                    callback.onFailure(new OIDCError(AuthenticatorStatus.CAN_NOT_BE_USED_FIDO_NO_ADID));
                                    return;
                                }
                            }
                            DebugLog.logChunked(TAG, ">>>>>>>>>>>>>>>> :: " + result);
                            callback.onResponse(result);
                        }
                    } else {
                        callback.onFailure(new OIDCError(AuthenticatorStatus.NOT_FOUND_AUTHENTICATOR));
                    }
                }
            }
        });
    }

    /**
     * Calls the authorize endpoint and treats the response body as a URI to open with ACTION_VIEW
     * in a new task. The caller's package goes in "backPackageName" and the fromRP value in
     * "INTENT_SEND_FROM_RP". When no Activity handles the URI, the parked login callback is
     * cleared before the failure is reported.
     */
    public static void requestAuthorizeLoginByProvider(final Activity activity, final int fromRP, final AuthRequestBuilder builder, final RpInterface.RpClientAuthCallback callback) {
        String url = RpUrl.HOST_NAME + "/oidc/v10/authorize" + "?" + builder.getParams();

        ServerConnection.getInstance().get(url, builder.getHeader(), null, new ResultCallback() {
            @Override
            public void onFailure(RpNetworkError reason) {
                DebugLog.logPrefixedError(TAG, " ERROR : " + reason.getErrorCode() + " " + reason.getErrorBody());
                AuthorizeResult result = new AuthorizeResult(reason.getErrorCode(), reason.getErrorBody());
                if (callback != null) {
                    callback.onFailure(result);
                }
            }

            @Override
            public void onResponse(RpNetworkResponse data) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(data.response));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("backPackageName", activity.getPackageName());
                    intent.putExtra("INTENT_SEND_FROM_RP", fromRP);
                    activity.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    removeLoginCallbackByConsumer();

                    DebugLog.logPrefixedError(TAG, "ActivityNotFoundException : " + e.getMessage());
                    if (callback != null) {
                        AuthorizeResult result = new AuthorizeResult(AuthenticatorStatus.ERROR_NOT_FOUND_ACTIVITY, e.getMessage());
                        callback.onFailure(result);
                    }
                }
            }
        });
    }

    /**
     * Runs FIDO authentication through a provider. It asks for BIO provider-only authenticators,
     * picks the first device AMR record that includes both "FPT" and "PIN" and whose provider app
     * is in the list, and continues with that pair. The labeled break leaves both loops at the
     * first match, so later records are never considered.
     */
    public static void requestFIDOAuthorize(final Activity activity, final RequestFIDOAuthorizeVo fidoAuthorizeVo, final RpInterface.RpFidoResultCallback callback) {
        PrepareRequestBuilder builder = new PrepareRequestBuilder().setOIDCApplicationType(OidcApplicationType.BIO).setOnlyProviderAuthenticator(true);

        requestAuthenticatorList(builder, new RpInterface.RpPrepareResultCallback() {
            @Override
            public void onFailure(OIDCError error) {
                if (callback != null) {
                    callback.onFailure(error);
                }
            }

            @Override
            public void onResponse(AuthenticatorResult authenticatorResult) {
                if (authenticatorResult != null && authenticatorResult.getAuthenticators() != null && authenticatorResult.getAuthenticators().size() != 0) {
                    List<AuthenticatorResult.AMRInfo> amrInfoList = authenticatorResult.getDeviceAMRS();
                    AuthenticatorResult.AuthenticatorInfo authenticatorInfo = null;
                    AuthenticatorResult.AMRInfo amrInfo = null;
                    if (amrInfoList != null) {
                        search:
                        for (int i = 0; i < amrInfoList.size(); i++) {
                            amrInfo = amrInfoList.get(i);
                            List<String> amrs = Arrays.asList("FPT", "PIN");
                            if (amrInfo.getAmrs().containsAll(amrs)) {
                                for (int j = 0; j < authenticatorResult.getAuthenticators().size(); j++) {
                                    if (TextUtils.equals(authenticatorResult.getAuthenticators().get(j).getAppId(), amrInfo.getProviderAppId())) {
                                        authenticatorInfo = authenticatorResult.getAuthenticators().get(j);
                                        break search;
                                    }
                                }
                            }
                        }
                    }
                    if (callback != null) {
                        if (authenticatorInfo == null) {
                            callback.onFailure(new OIDCError(AuthenticatorStatus.NOT_FOUND_AUTHENTICATOR));
                            return;
                        } else if (amrInfo == null) {
                            callback.onFailure(new OIDCError(AuthenticatorStatus.NOT_FOUND_FIDO_BY_PROVIDER));
                            return;
                        }
                    }

                    AuthRequestBuilder authRequestBuilder = new AuthRequestBuilder(authenticatorInfo, amrInfo, fidoAuthorizeVo.state, fidoAuthorizeVo.nonce);
                    // authType 1 sends the token as an access token, 2 as a TID token and 3 as a
                    // cookie. Any other value attaches no token.
                    if (fidoAuthorizeVo.authType == 1) {
                        authRequestBuilder.setAccessToken(fidoAuthorizeVo.token);
                    } else if (fidoAuthorizeVo.authType == 3) {
                        authRequestBuilder.setCookie(fidoAuthorizeVo.token);
                    } else if (fidoAuthorizeVo.authType == 2) {
                        authRequestBuilder.setTidToken(fidoAuthorizeVo.token);
                    }
                    authRequestBuilder.setRedirectUri(fidoAuthorizeVo.redirectUri);
                    // Both fingerprint and PIN ACR values are requested, matching the AMR check
                    // above.
                    authRequestBuilder.setAcrValues(new ArrayList<>(Arrays.asList(Request.ACR.BIO_FPT, Request.ACR.PIN)));
                    requestFidoProcessByProvider(activity, fidoAuthorizeVo.fidoMode, authRequestBuilder, callback);
                } else {
                    if (callback != null) {
                        callback.onFailure(new OIDCError(AuthenticatorStatus.NOT_FOUND_AUTHENTICATOR));
                    }
                }
            }
        });
    }

    /**
     * Starts FIDO registration with the first authenticator in the filtered BIO provider list. The
     * builder is made without AMR info, because the REG branch of requestFidoProcessByProvider
     * does not read it.
     */
    public static void requestFIDOReg(final Activity activity, final RequestFIDOAuthorizeVo fidoAuthorizeVo, final RpInterface.RpFidoResultCallback callback) {
        PrepareRequestBuilder builder = new PrepareRequestBuilder().setOIDCApplicationType(OidcApplicationType.BIO).setOnlyProviderAuthenticator(true);

        requestAuthenticatorList(builder, new RpInterface.RpPrepareResultCallback() {
            @Override
            public void onFailure(OIDCError error) {
                if (callback != null) {
                    callback.onFailure(error);
                }
            }

            @Override
            public void onResponse(AuthenticatorResult authenticatorResult) {
                if (authenticatorResult != null && authenticatorResult.getAuthenticators() != null && authenticatorResult.getAuthenticators().size() != 0) {
                    AuthenticatorResult.AuthenticatorInfo authenticatorInfo = authenticatorResult.getAuthenticators().get(0);
                    AuthRequestBuilder authRequestBuilder = new AuthRequestBuilder(authenticatorInfo, fidoAuthorizeVo.state, fidoAuthorizeVo.nonce);
                    requestFidoProcessByProvider(activity, Request.FIDO_TYPE.REG, authRequestBuilder, callback);
                } else {
                    if (callback != null) {
                        callback.onFailure(new OIDCError(AuthenticatorStatus.NOT_FOUND_AUTHENTICATOR));
                    }
                }
            }
        });
    }

    /**
     * Sends the authorize challenge to the provider app's RpExternalReceptionActivity by explicit
     * component. The challenge, ACR values, sync flag, language, debug flag, duplication flag,
     * host and next-step options go as extras. A null authorizeData only logs, so the callback is
     * never called. The callback is parked first, because the provider's reply arrives through
     * another Activity.
     */
    public static void requestFido(Activity context, String acr_value, String packageName, FidoAuthorizeData authorizeData, boolean isNeedSync, RpInterface.RpFidoResultCallback callback) {
        if (authorizeData == null) {
            DebugLog.logPrefixedError(TAG, "FidoAuthorizeData is null");
            return;
        }
        rpFidoResultCallback = callback;

        try {
            Intent rpIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(FIDO_AUTHENTICATOR_SCHEME));
            rpIntent.setComponent(new ComponentName(packageName, RpExternalReceptionActivity.class.getName()));
            rpIntent.putExtra("INTENT_TYPE", "INTENT_REQUEST_FIDO");
            rpIntent.putExtra("INTENT_SEND_FROM_RP", 1);
            rpIntent.putExtra("backPackageName", context.getPackageName());
            rpIntent.putExtra("INTENT_FIDO_CHALLENGE", authorizeData.toJson());
            rpIntent.putExtra("INTENT_FIDO_ACR_VALUES", acr_value);
            rpIntent.putExtra("INTENT_FIDO_SYNC_STATE", isNeedSync);
            rpIntent.putExtra("INTENT_FIDO_LOCALE", isKoreaLanguage());
            rpIntent.putExtra("INTENT_FIDO_LOG", DebugLog.isDebuggable());
            rpIntent.putExtra("INTENT_ENABLE_FIDO_DUPLICATION", isEnableFidoDuplication);

            rpIntent.putExtra("host", RpUrl.HOST_NAME);

            rpIntent.putExtra("isAutoNextStepByCancel", isAutoNextStepByCancel());
            rpIntent.putExtra("isAutoNextStepByError", isAutoNextStepByError());
            context.startActivity(rpIntent);
        } catch (ActivityNotFoundException e) {
            DebugLog.logError("ActivityNotFoundException : " + e.getMessage());
            // An installed package whose Activity is missing gives ERROR_NOT_FOUND_ACTIVITY, while
            // a package that is not installed gives NOT_FOUND_AUTHENTICATOR.
            try {
                context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
                if (callback != null) {
                    callback.onFailure(new OIDCError(AuthenticatorStatus.ERROR_NOT_FOUND_ACTIVITY));
                }
            } catch (PackageManager.NameNotFoundException e1) {
                if (callback != null) {
                    callback.onFailure(new OIDCError(AuthenticatorStatus.NOT_FOUND_AUTHENTICATOR));
                }
            }
            // Cleared because no reply can arrive when nothing was launched.
            rpFidoResultCallback = null;
        }
    }

    /**
     * Builds and sends an authorize request for one FIDO step, then routes the reply. REG and
     * DEREG need a token on the builder. Every type except REG needs a non-empty AMR list. AUTH
     * sets the login hint to the AMR sub and asks for no display when there is no token. A 200
     * JSON reply becomes a requestFido launch, and a 302 opens the consent page; other status
     * codes end with no callback.
     */
    public static void requestFidoProcessByProvider(final Activity activity, Request.FIDO_TYPE type, final AuthRequestBuilder builder, final RpInterface.RpFidoResultCallback callback) {
        if (!builder.isTokenExist() && (type == Request.FIDO_TYPE.REG || type == Request.FIDO_TYPE.DEREG)) {
            if (callback != null) {
                callback.onFailure(new OIDCError(AuthenticatorStatus.ACCESS_TOKEN_EMPTY));
            }
            return;
        }

        // The FIDO scope and max age are set before the type-specific prompt, so each path sends
        // them.
        builder.setFidoAuthScopeAndMaxAge();

        if (type == Request.FIDO_TYPE.REG) {
            builder.setPrompt(Request.PROMPT.FIDO_REG);
        } else {
            DebugLog.logPrefixedError(TAG, "providerFidoData is " + builder.getAuthenticatorData().toString());

            if (builder.getAmrInfo() == null || builder.getAmrInfo().getAmrs() == null || builder.getAmrInfo().getAmrs().size() == 0) {
                if (callback != null) {
                    callback.onFailure(new OIDCError(AuthenticatorStatus.NOT_FOUND_FIDO_BY_PROVIDER));
                }
                return;
            } else {
                if (type == Request.FIDO_TYPE.AUTH) {
                    builder.setLoginHint(builder.getAmrInfo().getSub());
                    builder.setPrompt(Request.PROMPT.FIDO_AUTH);
                    if (!builder.isTokenExist()) {
                        builder.setDisplay(Request.DISPLAY.NONE);
                    }
                } else if (type == Request.FIDO_TYPE.DEREG) {
                    builder.setPrompt(Request.PROMPT.FIDO_DEREGISTRATION);
                }
            }
        }
        String url = RpUrl.HOST_NAME + "/oidc/v10/authorize" + "?" + builder.getParams();

        ServerConnection.getInstance().get(url, builder.getHeader(), null, new ResultCallback() {
            @Override
            public void onFailure(RpNetworkError reason) {
                DebugLog.logPrefixedError(TAG, "Error : " + reason.getErrorBody());
                if (callback != null) {
                    callback.onFailure(new OIDCError(reason.getErrorCode(), reason.getErrorBody()));
                }
            }

            @Override
            public void onResponse(RpNetworkResponse data) {
                switch (data.code) {
                    case 200:
                        DebugLog.logChunked(TAG, "okHttpResponse : " + data);

                        if (!JsonUtils.isValidJson(data.response)) {
                            DebugLog.logWarning(TAG, "Json valid fail : " + data.response);
                            if (callback != null) {
                                callback.onFailure(new OIDCError(data.code, data.response));
                            }
                            return;
                        }

                        // An empty device ID (no ADID and none generated by
                        // requestAuthenticatorList) stops the flow with ERR_UNKNOWN before any app
                        // is launched.
                        if (TextUtils.isEmpty(DeviceInfo.getDeviceInfo().getDeviceID())) {
                            if (callback != null) {
                                callback.onFailure(new OIDCError(AuthenticatorStatus.ERR_UNKNOWN));
                            }
                        } else {
                            try {
                                boolean isNeedSync = builder.isNeedSyncAMR();
                                final FidoAuthorizeData authorizeData = new FidoAuthorizeData(data.response);
                                requestFido(activity, builder.getAcrValues(), builder.getProviderPackageName(), authorizeData, isNeedSync, callback);
                            } catch (ActivityNotFoundException e) {
                                if (callback != null) {
                                    callback.onFailure(new OIDCError(AuthenticatorStatus.ERROR_NOT_FOUND_ACTIVITY));
                                }
                            }
                        }
                        break;
                    case 302:
                        final Intent intent = new Intent(Intent.ACTION_VIEW);
                        // The component is in the host app's own package, not the provider's.
                        intent.setComponent(new ComponentName(getPackageName(), RpClient.class.getPackage().getName() + ".scenes.RpInternalActivity"));

                        // The response body is used as the consent URL and the builder's cookies
                        // are sent along. The consent callbacks start the Intent only when no
                        // caller callback exists, and onFailure is the only one that reaches a
                        // caller callback.
                        moveToConsentPage(activity, data.response, builder.getCookies(), new RpInterface.RpClientAccessToeknCallback() {
                            @Override
                            public void onFailure(OIDCError error) {
                                DebugLog.logPrefixedError(TAG, "Consent Error : " + error.toString());
                                if (callback != null) {
                                    callback.onFailure(new OIDCError(error.getCode(), error.getErrorMessage()));
                                }
                            }

                            @Override
                            public void onResponseCode(String callbackCode) {
                                if (callback == null) {
                                    intent.setData(Uri.parse(callbackCode));
                                    intent.putExtra("INTENT_TYPE", "INTENT_RESULT_TYPE_AUTHORIZE");
                                    if (URLUtil.isNetworkUrl(callbackCode)) {
                                        intent.putExtra("INTENT_AUTHORIZE_PROCESS_TYPE", 81);
                                    } else {
                                        intent.putExtra("INTENT_AUTHORIZE_PROCESS_TYPE", 83);
                                    }
                                    intent.putExtra("INTENT_WEB_CALLBACK_CODE", callbackCode);
                                    activity.startActivity(intent);
                                }
                            }

                            @Override
                            public void onResponseScheme(String schemeUri) {
                                if (callback == null) {
                                    intent.setData(Uri.parse(schemeUri));
                                    intent.putExtra("INTENT_TYPE", "INTENT_RESULT_TYPE_AUTHORIZE");
                                    intent.putExtra("INTENT_AUTHORIZE_PROCESS_TYPE", 83);
                                    activity.startActivity(intent);
                                }
                            }

                            @Override
                            public void onResponseToken(String callbackAccessToken, String accessTokenClientId) {
                                if (callback == null) {
                                    intent.putExtra("INTENT_TYPE", "INTENT_RESULT_TYPE_AUTHORIZE");
                                    intent.putExtra("INTENT_AUTHORIZE_PROCESS_TYPE", 82);
                                    intent.putExtra("INTENT_WEB_CALLBACK_ACCESS_TOKEN", callbackAccessToken);
                                    intent.putExtra("INTENT_WEB_CALLBACK_CLIENT_ID", accessTokenClientId);
                                    activity.startActivity(intent);
                                }
                            }
                        });
                        break;
                }
            }
        });
    }

    /**
     * The callback is parked before the request so that the Activity receiving the authorize
     * redirect can fetch it. On failure it is called and then cleared, so it is delivered at most
     * once. This path sends fromRP 1, and requestLoginProviderToConsumer sends 2.
     */
    public static void requestGetLoginCodeByProvider(final Activity activity, final AuthRequestBuilder builder, final RpInterface.RpClientLoginCallbackByProvider callback) {
        rpClientAuthCallback = callback;
        requestAuthorizeLoginByProvider(activity, 1, builder, new RpInterface.RpClientAuthCallback() {
            @Override
            public void onFailure(AuthorizeResult result) {
                if (rpClientAuthCallback != null) {
                    rpClientAuthCallback.onFailure(result);
                }
                removeLoginCallbackByConsumer();
            }
        });
    }

    public static void requestLoginProviderToConsumer(final Activity activity, final AuthRequestBuilder builder, final RpInterface.RpClientAuthCallback callback) {
        requestAuthorizeLoginByProvider(activity, 2, builder, callback);
    }

    /**
     * Uses the helper's prepare builder with false, then picks the consumer authenticator that
     * RpClientHelper finds for the given package. A list with no match gives
     * NOT_FOUND_AUTHENTICATOR.
     */
    public static void requestPrepareConsumerAuthenticator(final String consumerPackageName, final RpInterface.RpLoginAuthenticatorCallback callback) {
        PrepareRequestBuilder builder = RpClientHelper.createPrepareRequestBuilder(false);

        requestAuthenticatorList(builder, new RpInterface.RpPrepareResultCallback() {
            @Override
            public void onResponse(AuthenticatorResult authenticatorResult) {
                AuthenticatorResult.AuthenticatorInfo authenticatorInfo = RpClientHelper.findConsumerAuthenticator(authenticatorResult.getAuthenticators(), consumerPackageName);
                if (callback != null) {
                    if (authenticatorInfo != null) {
                        callback.onResponse(authenticatorInfo);
                    } else {
                        callback.onFailure(new OIDCError(AuthenticatorStatus.NOT_FOUND_AUTHENTICATOR));
                    }
                }
            }

            @Override
            public void onFailure(OIDCError error) {
                if (callback != null) {
                    callback.onFailure(error);
                }
            }
        });
    }

    /**
     * Returns the first provider authenticator whose app ID equals packageName; if none matches,
     * the callback gets NOT_FOUND_AUTHENTICATOR.
     */
    public static void requestProviderAuthenticator(final String packageName, final RpInterface.RpLoginAuthenticatorCallback callback) {
        requestProviderAuthenticatorList(new RpInterface.RpLoginAuthenticatorListCallback() {
            @Override
            public void onResponse(List<AuthenticatorResult.AuthenticatorInfo> authenticatorInfos) {
                for (int i = 0; i < authenticatorInfos.size(); i++) {
                    if (TextUtils.equals(authenticatorInfos.get(i).getAppId(), packageName)) {
                        if (callback != null) {
                            callback.onResponse(authenticatorInfos.get(i));
                        }
                        return;
                    }
                }
                if (callback != null) {
                    callback.onFailure(new OIDCError(AuthenticatorStatus.NOT_FOUND_AUTHENTICATOR));
                }
            }

            @Override
            public void onFailure(OIDCError error) {
                if (callback != null) {
                    callback.onFailure(error);
                }
            }
        });
    }

    /**
     * Uses the helper's prepare builder with true and passes the filtered list through unchanged.
     * An empty list never reaches here, because requestAuthenticatorList reports it as a failure.
     */
    public static void requestProviderAuthenticatorList(final RpInterface.RpLoginAuthenticatorListCallback callback) {
        PrepareRequestBuilder builder = RpClientHelper.createPrepareRequestBuilder(true);

        requestAuthenticatorList(builder, new RpInterface.RpPrepareResultCallback() {
            @Override
            public void onFailure(OIDCError error) {
                if (callback != null) {
                    callback.onFailure(error);
                }
            }

            @Override
            public void onResponse(AuthenticatorResult authenticatorResult) {
                if (callback != null) {
                    callback.onResponse(authenticatorResult.getAuthenticators());
                }
            }
        });
    }

    /**
     * Does nothing when no listener is set. The codes used in this class are -1 for errors, 2 for
     * deregistration and 3 for discovery.
     */
    private static void sendFIDOResult(int resultCode, String result) {
        if (listener != null) {
            listener.onResult(new FidoProcessResult(resultCode, result));
        }
    }

    /**
     * The message text comes from AuthenticatorStatus for the code, and the request code is
     * carried along so the listener knows which operation failed.
     */
    private static void sendFidoError(int errorCode, int requestCode) {
        if (listener != null) {
            String msg = AuthenticatorStatus.getMessage(errorCode);
            FidoProcessResult result = new FidoProcessResult(errorCode, msg, requestCode);
            listener.onResult(result);
        }
    }

    /**
     * Hands a server UAF request to the local processor and returns whether NativeInterface
     * accepted it. A null reply or null request string reports -1 to the listener and returns
     * false. For a null request the text includes the server status code and its UAFStatusCode
     * name. The request is wrapped in a UAFMessage and sent with the JSON of the caller's
     * ChannelBinding.
     */
    private static boolean sendUAFRequestMessage(Activity activity, String userName, final ReturnUAFRequest returnUAFRequest, ChannelBinding channelBinding, int requestCode, Bundle bundle) {
        if (returnUAFRequest == null) {
            DebugLog.logWarning(TAG, "mReturnUafRequest is null.");
            if (listener != null) {
                listener.onResult(new FidoProcessResult(-1, "ReturnUafRequest is null"));
            }
            return false;
        }

        String uafRequest = returnUAFRequest.getUafRequest();
        if (uafRequest == null) {
            DebugLog.logWarning(TAG, "uafRequest is null.");
            String result = "UafRequest is null. UafStatusCode: " + returnUAFRequest.getStatusCode() + '\n' + UAFStatusCode.valueOf(returnUAFRequest.getStatusCode());
            if (listener != null) {
                listener.onResult(new FidoProcessResult(-1, result));
            }
            return false;
        }

        UAFMessage uafMessage = new UAFMessage(uafRequest, null);
        String uafMessageString = gson.toJson(uafMessage);
        String channelBindingString = gson.toJson(channelBinding);
        DebugLog.logChunked(TAG, "uafMessaageString:" + uafMessageString);
        DebugLog.logChunked(TAG, "channelBindingString:" + channelBindingString);

        return NativeInterface.processUAFOperation(activity, userName, uafMessageString, channelBindingString, null, requestCode, true, bundle);
    }

    /**
     * Posts the processor's UAF response with a fresh UAFContext that carries no transaction ID.
     * It reports the outcome to the listener and then passes the server status code back to the
     * processor through notifyUAFOperation. Deregistration uses a fixed pair of AAIDs instead of
     * the acr_values list that getUAFRequest uses. Unknown request codes go to listener.onFailure
     * with -1.
     */
    private static void sendUAFResponse(final Activity activity, String userName, String uafMessageString, int requestCode) {
        final UAFMessage uafMessage = gson.fromJson(uafMessageString, UAFMessage.class);

        final UAFContext uafContext = new UAFContext(FIDOappID, userName, policyId, DeviceInfo.getDeviceInfo(), null, null, null);

        switch (requestCode) {
            case RequestCode.REGISTER:
            case RequestCode.AUTHENTICATE:
            case RequestCode.TRANSACTION_CONFIRM:
                break;
            case RequestCode.DEREGISTER:
                ArrayList<String> aaidList = new ArrayList<>();
                aaidList.add("CD01#07D2");
                aaidList.add("CD01#07D1");
                uafContext.setAaid(aaidList);
                break;
            default:
                if (listener != null) {
                    listener.onFailure(-1, new FidoProcessResult(-1, "No init RequestCode"));
                }
                return;
        }
        uafContext.setPackageName(activity.getPackageName());

        String strUAFContext = gson.toJson(uafContext);
        DebugLog.logWarning(TAG, "UAFContext:" + strUAFContext);
        DebugLog.logWarning("UAF RESP(" + RequestCode.valueOf(requestCode) + ")", uafMessage.getUafProtocolMessage());

        // If the host set through setHost does not form a valid URL, the call ends here with no
        // listener report.
        if (!URLUtil.isValidUrl(RpUrl.HOST_NAME + "/uaf/v10/fido/sendUafResponse")) {
            return;
        }
        if (strUAFContext == null) {
            ErrorReporter errorReporter = ErrorReporter.getInstance();
            errorReporter.setCode(-1 + "");
            errorReporter.setMessage("UAF Context is null");
            errorReporter.setSegment("sendUAFResponse");
            errorReporter.send();
            return;
        }

        // As in getUAFRequest, the context travels as a JSON string nested inside the outer
        // request JSON.
        SendUAFResponse sendUAFResponse = new SendUAFResponse(uafMessage.getUafProtocolMessage(), strUAFContext);
        ServerConnection connection = ServerConnection.getInstance();
        connection.post(RpUrl.HOST_NAME + "/uaf/v10/fido/sendUafResponse", ServerConnection.getFidoUafHeaders(), new Gson().toJson(sendUAFResponse), null, new ResultCallback() {
            @Override
            public void onFailure(RpNetworkError reason) {
                DebugLog.logPrefixedError(TAG, "onError: " + reason.toString());

                ErrorReporter errorReporter = ErrorReporter.getInstance();
                errorReporter.setCode(reason.getErrorCode() + "");
                errorReporter.setMessage(reason.getErrorBody());
                errorReporter.setSegment("sendUAFResponse");
                errorReporter.send();

                if (listener != null) {
                    FidoProcessResult result = new FidoProcessResult(reason.getErrorCode());
                    // With a null error body, the description falls back to "sendUAFResponse
                    // failed", so the listener always receives non-null text.
                    result.errorDescription = reason.getErrorBody() == null ? "sendUAFResponse failed" : reason.getErrorBody();
                    result.result = reason.toString();
                    listener.onFailure(reason.getErrorCode(), result);
                }
            }

            @Override
            public void onResponse(RpNetworkResponse data) {
                DebugLog.logWarning(TAG, "OnSuccess in: (" + data.code + ")" + data.toString());

                // Status 200, 202 and 226 are parsed as a server UAF response; any other status
                // goes to listener.onFailure with the raw body as both description and result.
                switch (data.code) {
                    case 200:
                    case 202:
                    case 226:
                        ServerUAFRegResponse uafRegResponse = gson.fromJson(data.response, ServerUAFRegResponse.class);
                        if (listener != null) {
                            if (uafRegResponse == null) {
                                listener.onFailure(data.code, new FidoProcessResult(-1, "sendUAFResponse failed"));
                                return;
                            }
                            String result = "sendUAFResponse succeed\nServerResponse: " + (uafRegResponse.toString() + '\n' + UAFStatusCode.valueOf(uafRegResponse.getStatusCode()));
                            DebugLog.logChunked(TAG, "sendUAFResponse Result : " + result);

                            FidoProcessResult fidoProcessResult;
                            // The result code is chosen by status. A 202 with a new UAF request
                            // gives 1, a 226 gives 4 with the response cookies attached, and
                            // everything else gives 0. For example, a 202 whose newUAFRequest is
                            // null gives 0.
                            if (data.code == 202 && uafRegResponse.getNewUAFRequest() != null) {
                                fidoProcessResult = new FidoProcessResult(1, result);
                            } else {
                                if (data.code == 226) {
                                    fidoProcessResult = new FidoProcessResult(4, result);
                                    fidoProcessResult.cookies = data.getCookies();
                                } else {
                                    fidoProcessResult = new FidoProcessResult(0, result);
                                }
                            }

                            fidoProcessResult.serverResponse = uafRegResponse;
                            listener.onResult(fidoProcessResult);
                        }
                        // Runs after the listener has been told, and also when no listener is set.
                        notifyUAFOperation(activity, uafMessage, uafRegResponse.getStatusCode());
                        break;
                    default:
                        if (listener != null) {
                            FidoProcessResult result = new FidoProcessResult(data.code);
                            result.errorDescription = result.result = data.response;
                            listener.onFailure(data.code, result);
                        }
                }
            }
        });
    }

    /**
     * The value stored here is the app ID sent in each UAFContext, whatever the parameter is
     * named.
     */
    public static void setFIDOAppID(String aaid) {
        FIDOappID = aaid;
    }

    /**
     * Both flags are forwarded with every requestFido launch.
     */
    public static void setFidoOption(boolean isAutoNextStepByCancel, boolean isAutoNextStepByError) {
        RpClient.isAutoNextStepByCancel = isAutoNextStepByCancel;
        RpClient.isAutoNextStepByError = isAutoNextStepByError;
    }

    /**
     * The same host is used for the OIDC and UAF endpoints, and the URL checks in the UAF methods
     * test the value set here.
     */
    public static void setHost(String host) {
        RpUrl.HOST_NAME = host;
        RpUrl.FIDO_HOST_NAME = host;
    }

    public static void setLanguage(boolean isKorea) {
        isLanguageKO = isKorea;
    }

    /**
     * Replaces any earlier listener; only one receives results.
     */
    public static void setListener(FidoListener fidoListener) {
        listener = fidoListener;
    }

    public synchronized static void setLogEnable(boolean logEnable) {
        DebugLog.setDebuggable(logEnable);
    }

    /**
     * initialize resets this to 1, so call it after initialize.
     */
    public static void setPolicyId(int policyId) {
        RpClient.policyId = policyId;
    }

    /**
     * onResult carries every getUAFRequest and onActivityResult outcome, including errors, while
     * onFailure is called only from the sendUAFResponse paths. A listener must handle both to see
     * each failure.
     */
    public interface FidoListener {
        void onFailure(int errorCode, FidoProcessResult errorMsg);

        void onResult(FidoProcessResult message);
    }
}
