/*
 * Saves a small JSON record of device ids and an access token in Google Play services Block Store,
 * and can remove that record again. storeDeviceIds and removeTidSdkData each read the current
 * bytes asynchronously. Inside the success callback they decide whether to edit an existing JSON
 * object or overwrite it, then call putData to write. Failures go to handleError, which wraps the
 * offending text in a TidSDKData, adds build and store/services versions, and passes its JSON to
 * an error sender. Only success listeners are attached, so a failed read or write runs none of
 * this code.
 */
package tid.sktelecom.ssolib;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.google.android.gms.auth.blockstore.Blockstore;
import com.google.android.gms.auth.blockstore.BlockstoreClient;
import com.google.android.gms.auth.blockstore.StoreBytesData;
import com.google.android.gms.tasks.OnSuccessListener;

import com.google.gson.Gson;

import java.nio.charset.Charset;

import org.json.JSONObject;
import org.json.JSONTokener;

import tid.sktelecom.ssolib.common.CommonUtil;
import tid.sktelecom.ssolib.common.SsoLog;

class BlockStoreHandler {

    public static void removeTidSdkData(final Context context) {
        Blockstore.getClient(context).retrieveBytes().addOnSuccessListener(new OnSuccessListener<byte[]>() {
            @Override
            public void onSuccess(byte[] bytes) {
                // Decoded as UTF-8 to match the encoding putData writes with. An empty store gives
                // an empty string, which is left alone.
                String string = new String(bytes, Charset.forName("UTF8"));
                if (TextUtils.isEmpty(string)) {
                    return;
                }
                try {
                    // Any content that does not look like an object is overwritten with an empty
                    // string, which stores zero bytes.
                    if (!isJsonObject(string)) {
                        putData(context, "");
                        return;
                    }
                    Object json = new JSONTokener(string).nextValue();
                    // optString gives "" for a missing key, so an object without tidSDKData is
                    // written back unchanged. Otherwise only that key is dropped and the other
                    // top-level keys are kept.
                    if ((json instanceof JSONObject) && !"".equals(((JSONObject) json).optString("tidSDKData"))) {
                        ((JSONObject) json).remove("tidSDKData");
                        putData(context, ((JSONObject) json).toString());
                    } else if (!(json instanceof JSONObject)) {
                        putData(context, "");
                    }
                } catch (Exception e) {
                    SsoLog.error(e.getMessage());
                    SSOErrorResult.ErrorResultSender errorResult = new SSOErrorResult.ErrorResultSender(ResultCode.COMMON_ERROR_BLOCK_PUT);
                    // The raw stored text is passed as data, so the report can carry content that
                    // failed to parse.
                    BlockStoreHandler.handleError(context, errorResult, e, string);
                }
            }
        });
    }

    static void putData(final Context context, final String data) {
        try {
            BlockstoreClient store = Blockstore.getClient(context);
            StoreBytesData.Builder builder = new StoreBytesData.Builder();
            // An empty string becomes a zero-length byte array, which reads back as "" in the
            // callbacks above.
            builder.setBytes(data.getBytes(Charset.forName("UTF8")));
            store.storeBytes(builder.build()).addOnSuccessListener(new OnSuccessListener<Integer>() {
                @Override
                public void onSuccess(Integer integer) {
                    SsoLog.debug("BlockStore stored: " + integer + " bytes");
                }
            });
        } catch (Exception e) {
            // Only exceptions thrown while building or starting the store request arrive here. The
            // returned task has no failure listener.
            SSOErrorResult.ErrorResultSender errorResult = new SSOErrorResult.ErrorResultSender(ResultCode.COMMON_ERROR_BLOCK_PUT);
            handleError(context, errorResult, e, data);
        }
    }

    public static void storeDeviceIds(final Context context, String unifiedDeviceId, String loginId) {
        // All three values must be non-empty; otherwise nothing is read or written.
        final String accessToken = SSOInterface.getDBHandler(context).getAccessToken(loginId);
        final String deviceId = CommonUtil.getOrCreateDeviceId(context, false);
        if (!TextUtils.isEmpty(accessToken) && !TextUtils.isEmpty(deviceId) && !TextUtils.isEmpty(unifiedDeviceId)) {
            final BlockStoreData data = new BlockStoreData(deviceId, unifiedDeviceId, accessToken);
            Blockstore.getClient(context).retrieveBytes().addOnSuccessListener(new OnSuccessListener<byte[]>() {
                @Override
                public void onSuccess(byte[] bytes) {
                    String string = new String(bytes, Charset.forName("UTF8"));
                    try {
                        if (!TextUtils.isEmpty(string)) {
                            if (isJsonObject(string)) {
                                Object json = new JSONTokener(string).nextValue();
                                // Merge case: stored {"a":1,"tidSDKData":{old}} becomes
                                // {"a":1,"tidSDKData":{new}}. Gson leaves out null fields, so the
                                // nested object holds only the three sdk_restore_ keys.
                                if ((json instanceof JSONObject) && !"".equals(((JSONObject) json).optString("tidSDKData"))) {
                                    ((JSONObject) json).remove("tidSDKData");
                                    ((JSONObject) json).put("tidSDKData", new JSONObject(data.tidSDKData.toJson()));
                                    putData(context, ((JSONObject) json).toString());
                                } else {
                                    // Any existing object without tidSDKData is replaced by the
                                    // fresh record, and its other keys are lost.
                                    putData(context, data.toJson());
                                }
                            } else {
                                putData(context, data.toJson());
                            }
                        } else {
                            putData(context, data.toJson());
                        }
                    } catch (Exception e) {
                        SsoLog.error(e.getMessage());
                        SSOErrorResult.ErrorResultSender errorResult = new SSOErrorResult.ErrorResultSender(ResultCode.COMMON_ERROR_BLOCK_PUT);
                        // The error text is the previously stored string, not the new record.
                        BlockStoreHandler.handleError(context, errorResult, e, string);
                    }
                }
            });
        }
    }

    static void handleError(Context context, SSOErrorResult.ErrorResultSender muteErrorResult, Throwable throwable, String data) {
        BlockStoreData.TidSDKData tidSDKData;
        // An empty input still produces a report holding only device info.
        if (TextUtils.isEmpty(data)) {
            tidSDKData = new BlockStoreData.TidSDKData(null, null, null);
        } else {
            try {
                // Fields that do not match TidSDKData are ignored. A stored {"tidSDKData":{...}}
                // therefore parses to an all-null object, while text like "abc" throws and is kept
                // verbatim in errorString.
                tidSDKData = new Gson().fromJson(data, BlockStoreData.TidSDKData.class);
            } catch (Exception e) {
                SsoLog.error(e.getMessage());
                tidSDKData = new BlockStoreData.TidSDKData(null, null, null);
                tidSDKData.setErrorString(data);
            }
        }
        // Gson returns null for whitespace-only input, and in that case no report is sent.
        if (tidSDKData != null) {
            tidSDKData.collectDeviceInfo(context);
            muteErrorResult.send(context, throwable, tidSDKData.toJson());
        }
    }

    // Rough check whether the text looks like a JSON object
    private static boolean isJsonObject(String data) {
        // Only the ends are checked: "{]}" passes here and then fails in JSONTokener, which lands
        // in the caller's catch.
        return data.trim().startsWith("{") && data.trim().endsWith("}");
    }

    static class BlockStoreData {
        /**
         * Gson names this key "tidSDKData" in the JSON output, and the merge and remove logic
         * looks up that same name.
         */
        private TidSDKData tidSDKData;

        static class TidSDKData {
            /**
             * The device-info fields are set only by collectDeviceInfo and are used in error
             * reports. The sdk_restore_ fields are what gets saved for restore.
             */
            private String buildNumber;
            private String errorString;
            private String manufacturer;
            private String model;
            private String serviceVersion;
            private String storeVersion;
            private String versionRelease;
            private String versionSDK;
            private String sdk_restore_device_id;
            private String sdk_restore_unified_device_id;
            private String sdk_restore_token;

            public TidSDKData(String deviceId, String unifiedDeviceId, String accessToken) {
                this.sdk_restore_device_id = deviceId;
                this.sdk_restore_unified_device_id = unifiedDeviceId;
                this.sdk_restore_token = accessToken;
            }

            public String getDeviceId() {
                return this.sdk_restore_device_id;
            }

            public void collectDeviceInfo(Context context) {
                this.versionRelease = Build.VERSION.RELEASE;
                // Stored as a string so every report field serializes as text.
                this.versionSDK = Build.VERSION.SDK_INT + "";
                this.manufacturer = Build.MANUFACTURER;
                this.model = Build.MODEL;
                this.buildNumber = Build.DISPLAY;
                try {
                    // The lookups run in order, so a missing Play Store package also leaves
                    // serviceVersion null. A missing package is ignored, and the report still
                    // sends with nulls.
                    this.storeVersion = context.getPackageManager().getPackageInfo("com.android.vending", 0).versionName;
                    this.serviceVersion = context.getPackageManager().getPackageInfo("com.google.android.gms", 0).versionName;
                } catch (PackageManager.NameNotFoundException e) {
                }
            }

            public void setErrorString(String error) {
                this.errorString = error;
            }

            public String getUnifiedDeviceId() {
                return this.sdk_restore_unified_device_id;
            }

            public String getToken() {
                return this.sdk_restore_token;
            }

            public String toJson() {
                return new Gson().toJson(this);
            }

            @Override
            public String toString() {
                // Lists only the three restore fields; device info is left out.
                StringBuffer stringBuffer = new StringBuffer();
                stringBuffer.append("sdk_restore_device_id:" + this.sdk_restore_device_id + ",");
                stringBuffer.append("sdk_restore_unified_device_id:" + this.sdk_restore_unified_device_id + ",");
                stringBuffer.append("sdk_restore_token:" + this.sdk_restore_token);
                return stringBuffer.toString();
            }
        }

        /**
         * Wrapping makes toJson produce {"tidSDKData":{...}}, the shape storeDeviceIds looks for
         * on its next merge.
         */
        public BlockStoreData(String deviceId, String unifiedDeviceId, String accessToken) {
            this.tidSDKData = new TidSDKData(deviceId, unifiedDeviceId, accessToken);
        }

        public String toJson() {
            return new Gson().toJson(this);
        }
    }
}
