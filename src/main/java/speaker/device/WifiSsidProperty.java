/*
 * Reads a system property by reflection on android.os.SystemProperties.get(key, default),
 * returning its value, or "" when the class or method lookup or the call fails.
 */
package speaker.device;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class WifiSsidProperty {
    public static String getWifiSsid() {
        String result = "";
        try {
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            Method method = clazz.getMethod("get", new Class[] {String.class, String.class});
            // get is static, so the receiver passed to invoke is ignored.
            result = ((String)method.invoke(clazz, "persist.sys.wifi.ssid", ""));
        } catch (ClassNotFoundException | NoSuchMethodException | InvocationTargetException
                | IllegalAccessException e) {
            e.printStackTrace();
        }
        return result;
    }
}
