/*
 * Static helpers used across the library for device identity, package inspection, hashing,
 * encryption with fixed keys, query-string conversion and date handling. The device ID path runs
 * getDeviceId, then getOrCreateDeviceId, then getAndroidId. saveDeviceId and resetDeviceId write
 * the same encrypted preference key, PREF_DEVICE_ID, through SharedPrefStorage. A newly created ID
 * is pushed to a sync service through ServiceConnectionManager. Most package and settings lookups
 * log their failures and return null, "" or false instead of throwing. The only shared state is
 * the static serialNumber field.
 */
package tid.sktelecom.ssolib.common;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;

import org.json.JSONObject;

import tid.sktelecom.ssolib.SSOInterface;
import tid.sktelecom.ssolib.db.SharedPrefStorage;
import tid.sktelecom.ssolib.manager.ServiceConnectionManager;
import tid.sktelecom.ssolib.service.SyncDelegate;

public class CommonUtil {

    /**
     * Written by getSerialNumber on each call, so it holds the last value that method returned.
     */
    private static String serialNumber = null;

    /**
     * Parses value with the pattern in format, using the default locale, and returns epoch
     * milliseconds. A new formatter is built per call, so concurrent callers share no formatter
     * state. A ParseException is rethrown unchanged through sneakyThrow.
     */
    public static long parseDate(String format, String value) throws ParseException {
        try {
            final SimpleDateFormat formatter = new SimpleDateFormat(format);
            return formatter.parse(value).getTime();
        } catch (ParseException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Treats both a null reference and the literal text "null" as missing and returns "" for them;
     * anything else is trimmed. The literal check runs before trimming, so " null " becomes
     * "null", not "".
     */
    public static String trimOrEmpty(String value) {
        if (value == null || TextUtils.equals("null", value)) {
            return "";
        }

        return value.trim();
    }

    /**
     * Prefers the user-set device name from global settings on API 17 and up. It falls back to
     * Build.MODEL when that name is absent or reading it fails. The result is URL-encoded as
     * UTF-8, so "My Phone" becomes "My+Phone". Returns null if encoding throws.
     */
    public static String getUrlEncodedDeviceName(Context context) {
        String str = null;

        try {
            if (Build.VERSION.SDK_INT >= 17) {
                str = Settings.Global.getString(context.getContentResolver(), "device_name");
            }
        } catch (Exception e) {
            SsoLog.warn(e.getMessage());
        }
        if (str == null) {
            str = getDeviceModel();
        }

        String encoded = null;
        try {
            encoded = URLEncoder.encode(str, "utf-8");
        } catch (Exception e) {
            SsoLog.warn(e.getMessage());
        }

        return encoded;
    }

    /**
     * Formats epoch milliseconds with the given pattern in the default locale and time zone;
     * format(Object) accepts the boxed long.
     */
    public static String formatDate(String format, long value) {
        final SimpleDateFormat formatter = new SimpleDateFormat(format);
        return formatter.format(value);
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    /**
     * Always stores and returns the four-character string "null", not a null reference, and never
     * reads the context; trimOrEmpty maps this value to "".
     */
    @SuppressLint("MissingPermission")
    public static String getSerialNumber(Context context) {

        serialNumber = "null";

        return serialNumber;
    }

    /**
     * Reports true only when the device has telephony, runs API 23 or later, and READ_PHONE_STATE
     * is not granted. Before API 23 permissions are granted at install, so false is returned
     * there, as it is on devices without telephony.
     */
    public static Boolean isReadPhoneStateDenied(Context context) {
        Boolean denied = false;
        PackageManager packageManager = context.getPackageManager();
        if (packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                int permissionCheck = androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE);

                if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                    denied = true;
                    SsoLog.debug("READ_PHONE_STATE permission is denied.");
                }
            }
        }

        return denied;
    }

    /**
     * Returns the first package that owns the uid. When several packages share the uid through a
     * shared user ID, all of them are logged but only index 0 is returned. If no package list
     * comes back, getNameForUid is used instead; for a shared uid that yields the shared user name
     * rather than a package. Any exception is logged and gives null.
     */
    public static String getPackageNameForUid(Context context, int uid) {
        String packageName = null;

        try {
            PackageManager packageManager = context.getPackageManager();
            String[] packageNames = packageManager.getPackagesForUid(uid);

            if (packageNames != null && packageNames.length > 0) {
                packageName = packageNames[0];

                if (packageNames.length > 1) {
                    SsoLog.debug(
                            "[FROM UID] shared user id="
                                    + packageManager.getNameForUid(uid)
                                    + ", packageName="
                                    + packageName);
                    int idx = 0;
                    for (String str : packageNames) {
                        SsoLog.debug("[FROM UID] packageName[" + idx + "]=" + str);
                        idx++;
                    }
                }
            } else {
                packageName = packageManager.getNameForUid(uid);

                SsoLog.debug("[FROM UID] use 2nd method, packageName=" + packageName);
            }

        } catch (Exception e) {
            SsoLog.warn(e.toString());
        }

        return packageName;
    }

    /**
     * A non-empty unified ID from the database handler wins. Otherwise the ID comes from
     * preferences, or is created and saved when missing.
     */
    public static String getDeviceId(Context context) {
        String deviceId = SSOInterface.getDBHandler(context).getUnifiedDeviceId();
        if (!TextUtils.isEmpty(deviceId)) {
            return deviceId;
        }

        return getOrCreateDeviceId(context, true);
    }

    /**
     * Returns the stored ID when present. When it is missing and autoSave is true, the Android ID
     * is taken. It is saved and then sent to the sync service as sync type 5 only when
     * isThirdPartyApp is false. A third-party app gets the Android ID back without it being
     * stored. With autoSave false, a missing ID is returned as is (null or empty).
     */
    public static String getOrCreateDeviceId(Context context, boolean autoSave) {
        // 1. load device id
        String deviceId = null;
        SharedPrefStorage pref = new SharedPrefStorage(context);

        deviceId = pref.getDecrypted("PREF_DEVICE_ID", null);

        // 2. check device id
        if (deviceId == null || deviceId.length() <= 0) {
            if (autoSave) {
                deviceId = getAndroidId(context);

                if (!SSOInterface.isThirdPartyApp()) {
                    // Saving first means later calls read the stored value instead of entering
                    // this creation branch again.
                    saveDeviceId(context, deviceId);
                    SsoLog.error(
                            "_DEVICE_ID_, deviceId 가 없고, ACME 대표앱이며 생성옵션이 true 이면 Device ID 저장 및 동기화 수행");
                    // 3. sync device id
                    ServiceConnectionManager manager =
                            new ServiceConnectionManager(
                                    context,
                                    new SyncDelegate() {
                                        @Override
                                        public void syncStatus(int syncType, boolean status, String[] value) {
                                            SsoLog.debug(
                                                    "SyncTokenTask syncType="
                                                            + syncType
                                                            + ", Status="
                                                            + status
                                                            + ", Value="
                                                            + Arrays.toString(value));

                                            // The callback only logs, whatever the type or status,
                                            // so a failed sync leaves the locally saved ID in
                                            // place.
                                            if (syncType == 5) {
                                                SsoLog.debug("_DEVICE_ID_, put new device id");
                                            }
                                        }
                                    });
                    // The array holds the sync type first and the new ID second.
                    manager.StartSync(new Object[] {5, deviceId});
                }
            }
        }

        return deviceId;
    }

    /**
     * Null or empty IDs are ignored, so this method never overwrites a stored ID with an empty
     * one.
     */
    public static void saveDeviceId(Context context, String deviceId) {
        if (deviceId != null && deviceId.length() > 0) {
            // save device id
            SharedPrefStorage s = new SharedPrefStorage(context);
            s.saveEncrypted("PREF_DEVICE_ID", deviceId);
        }
    }

    /**
     * Overwrites the stored ID with the current Android ID without checking it first and returns
     * that value. Unlike getOrCreateDeviceId, it starts no sync.
     */
    public static String resetDeviceId(Context context) {
        String androidId = getAndroidId(context);
        SharedPrefStorage s = new SharedPrefStorage(context);
        s.saveEncrypted("PREF_DEVICE_ID", androidId);

        return androidId;
    }

    /**
     * Returns null rather than throwing when the settings read fails.
     */
    private static String getAndroidId(Context context) {
        String androidId = null;
        try {
            androidId =
                    Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            SsoLog.warn(e.getMessage());
        }

        return androidId;
    }

    /**
     * Appends a fixed suffix to the Android ID, keeps the first 32 characters and Base64-encodes
     * their bytes in the platform charset. With a 16-character Android ID, the key is that ID plus
     * the first 16 suffix characters, giving 44 Base64 characters for 32 bytes. The suffix alone
     * is longer than 32 characters, so the cut cannot run past the end. A null Android ID becomes
     * the text "null" at the front.
     */
    public static String deriveSecretKey(Context mContext) {
        String key = getAndroidId(mContext);
        key += "KEY_DERIVATION_SALT_PLACEHOLDER_VALUE";
        key = key.substring(0, 32);

        return new String(org.apache.commons.codec.binary.Base64.encodeBase64(key.getBytes()));
    }

    /**
     * Encrypts with StringCipher under one of two fixed keys. The first key is used only when
     * DefaultConstants.getHostUrl() equals the exact URL checked; any other host gets the second.
     * A cipher failure is logged and "" is returned instead of an exception.
     */
    public static String encryptWithDefaultKey(String data) {
        String key = "ENCRYPTION_KEY_PRODUCTION_000000";
        if(!DefaultConstants.getHostUrl().equals("https://auth.example")) key = "ENCRYPTION_KEY_DEVELOPMENT_00000";

        String encryptedData = "";
        StringCipher cipher = new StringCipher();

        try {
            encryptedData = cipher.encrypt(data, key);
        } catch (Exception ex) {
            SsoLog.warn(ex.toString());
        }

        return encryptedData;
    }

    /**
     * Returns the 32-byte SHA-256 digest of the package's first signing certificate, or null when
     * the package is not found or anything else fails. A null context falls back to
     * SSOInterface.getContext(). The loop returns inside its first pass, so later signatures are
     * not hashed.
     */
    public static byte[] getPackageSignature(Context context, final String packageName) {
        if (context == null) {
            context = SSOInterface.getContext();
        }

        try {
            PackageInfo pi = null;
            PackageManager manager = context.getPackageManager();

            pi = manager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);

            if (pi != null) {
                for (final Signature sig : pi.signatures) {
                    MessageDigest md;
                    try {
                        md = MessageDigest.getInstance("SHA256");
                        byte[] cert = sig.toByteArray();
                        return md.digest(cert);
                    } catch (NoSuchAlgorithmException e) {
                        SsoLog.warn(e.toString());
                    }
                }
            }
        } catch (Exception ex) {
            SsoLog.warn("PackageInfo:" + ex.toString());
        }

        return null;
    }

    // converts a query string into a flat JSON object string
    public static String queryToJson(String queryString) {

        // Splits on "&", splits each part at its first "=", URL-decodes both halves and quotes
        // them with JSONObject.quote, so "a=1&b&c=x%3Dy" gives {"a":"1","b":"","c":"x=y"}. A part
        // with no "=" maps to "". Null input returns "", not "{}", and an empty string yields
        // {"":""}. Repeated keys are written twice. A malformed percent escape makes URLDecoder
        // throw IllegalArgumentException, which is not caught here.
        StringBuilder json = new StringBuilder();

        if (queryString != null) {
            String q = queryString;
            json.append("{");

            // Controls the comma so that none is written before the first pair.
            boolean first = true;
            for (String param : q.split("&")) {
                int idx = param.indexOf("=");
                if (idx < 0) {
                    try {
                        if (!first) {
                            json.append(",");
                        }
                        json.append(JSONObject.quote(URLDecoder.decode(param, "UTF-8")));
                        json.append(":");
                        json.append("\"\"");
                    } catch (UnsupportedEncodingException e) {
                        SsoLog.error(e.getMessage());
                        continue;
                    }
                } else {
                    String key = param.substring(0, idx);
                    String value = param.substring(idx + 1);
                    if (key == null || value == null) {
                        continue;
                    }
                    try {
                        if (!first) {
                            json.append(",");
                        }
                        json.append(JSONObject.quote(URLDecoder.decode(key, "UTF-8")));
                        json.append(":");
                        json.append(JSONObject.quote(URLDecoder.decode(value, "UTF-8")));
                    } catch (UnsupportedEncodingException e) {
                        SsoLog.error(e.getMessage());
                        continue;
                    }
                }
                first = false;
            }

            json.append("}");
        }

        return json.toString();
    }

    /**
     * Converts the string with the platform default charset, which on Android is UTF-8, before
     * hashing.
     */
    public static String hashSha256String(String value) {
        byte[] bSrc = value.getBytes();

        return hashSha256(bSrc);
    }

    /**
     * Returns the digest as 64 lowercase hex characters, or null if SHA-256 is unavailable.
     */
    public static String hashSha256(byte[] bSrc) {
        String sResult = null;

        MessageDigest md;
        try {
            md = MessageDigest.getInstance("SHA-256");
            md.reset();
            sResult = toHexString(md.digest(bSrc));
        } catch (NoSuchAlgorithmException e) {
            sResult = null;
        }

        return sResult;
    }

    /**
     * Masking with 0xff maps signed bytes to 0..255, and values under 0x10 get a leading zero, so
     * -1 becomes "ff" and 10 becomes "0a". The output is always twice the input length.
     */
    private static String toHexString(byte[] bytes) {
        StringBuffer s = new StringBuffer(bytes.length * 2);
        for (int i = 0; i < bytes.length; i++) {
            if ((bytes[i] & 0xff) < 0x10) s.append("0");
            s.append(Long.toString(bytes[i] & 0xff, 16));
        }
        return s.toString();
    }

    /**
     * Same lookup as the fallback in getPackageNameForUid, but returns "" instead of null when the
     * uid is unknown or the call fails.
     */
    public static String getNameForUid2(Context context, int uid) {
        String str = null;

        try {
            PackageManager packageManager = context.getPackageManager();
            str = packageManager.getNameForUid(uid);
        } catch (Exception e) {
            SsoLog.warn(e.toString());
        }

        if (str == null) {
            str = "";
        }

        return str;
    }

    /**
     * Returns true as soon as any listed package is found; null or empty arrays give false. Only
     * NameNotFoundException is skipped, so other exceptions propagate to the caller.
     */
    public static boolean isAnyPackageInstalled(Context context, final String[] packageNames) {

        if (packageNames == null) return false;

        final PackageManager packageManager = context.getPackageManager();

        for (final String pakageName : packageNames) {
            try {
                packageManager.getPackageInfo(pakageName, PackageManager.GET_ACTIVITIES);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                continue;
            }
        }

        return false;
    }

    /**
     * Splits DefaultConstants.version on literal dots; the escape is needed because a bare dot in
     * a regex matches any character. Returns part 0, 1 or 2. A version with fewer parts than
     * requested throws ArrayIndexOutOfBoundsException.
     */
    public static String getVersionPart(VersionPart versionPart) {
        String parsedVersion = null;
        String[] midle;
        midle = DefaultConstants.version.split("\\.");

        switch (versionPart) {
            case MAJOR:
                parsedVersion = midle[0];
                break;
            case MINOR:
                parsedVersion = midle[1];
                break;
            case BUILD:
                parsedVersion = midle[2];
                break;
        }

        return parsedVersion;
    }

    /**
     * Delegates to UrlBase64, so the input must use the URL-safe alphabet.
     */
    public static byte[] decodeToBytes(String value) {
        return UrlBase64.decodeBase64Url(value);
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        // The unchecked cast is erased at runtime, so the original exception object is thrown as
        // is. T is inferred as RuntimeException at call sites. The RuntimeException return type
        // only lets callers write throw sneakyThrow(e); the method never completes normally.
        throw (T) throwable;
    }

    /**
     * Chooses the index getVersionPart reads: MAJOR 0, MINOR 1, BUILD 2.
     */
    public enum VersionPart {
        MAJOR,
        MINOR,
        BUILD;
    }
}
