/*
 * Loads the native "SSO" library when the class is first used, declares its native methods, and
 * passes a stored Context to getFingerprint.
 */
package tid.sktelecom.ssolib;

import android.content.Context;

import tid.sktelecom.ssolib.common.CommonUtil;

/**
 * JNI wrapper for Security features.
 */
public class JNIModule {

    /**
     * Set by each AuthCheck call, so getFingerprint uses the context from the latest call and gets
     * null before any call.
     */
    private static Context mContext = null;

    static { System.loadLibrary("SSO"); }   //Load native library at runtime

    public static int AuthCheck(Context context, String packageName){
        mContext = context;
        return AuthCheck(packageName);
    }

    private static native int AuthCheck(String packageName);

    public static native String getPackageName(int uid);

    public static native String getPackageList();

    public static native String getPackageListVersion();

    /**
     * Returns the signature of the named package through CommonUtil, using the context stored by
     * AuthCheck.
     */
    public static byte[] getFingerprint(String PkgName) {
        return CommonUtil.getPackageSignature(mContext, PkgName);
    }

    public static native String getBuildType();

    public static native byte[] getEncKey(String pkgName);

}
