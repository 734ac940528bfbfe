/*
 * A plain stand-in for the SSO library's native part (libSSO, tid.sktelecom.ssolib.JNIModule),
 * which can't be had: no library is loaded; the signature check (AuthCheck) always refuses; the
 * list of peer apps is empty; no build type and no native encryption key are known.
 */
package stub.phone;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import tid.sktelecom.ssolib.JNIModule;

@Implements(JNIModule.class)
public class ShadowJNIModule {

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static int AuthCheck(String packageName) {
        return -1;
    }

    @Implementation
    protected static String getPackageName(int uid) {
        return null;
    }

    @Implementation
    protected static String getPackageList() {
        return "";
    }

    @Implementation
    protected static String getPackageListVersion() {
        return "";
    }

    @Implementation
    protected static String getBuildType() {
        return "release";
    }

    @Implementation
    protected static byte[] getEncKey(String pkgName) {
        return null;
    }
}
