/*
 * Holds process-wide static state: setPackageName stores a package name, and recordTimestamp
 * stores the current wall-clock time in milliseconds.
 */
package tid.sktelecom.ssolib.common;

public class SessionTracker {
	private static long startTime;
	private static long lastTimestamp;
	private static String packageName;

	public static void clearState() {

	}

	public static void setSyncTarget(int syncType, int syncStatus) {

	}

	public static void setPackageName(String name) {
		// The field is static, so each call replaces the name for every user of the class.
		packageName = name;
	}

	public static void finishSync() {

	}

	public static void recordTimestamp() {
		try {
			lastTimestamp = System.currentTimeMillis();
		} catch (Exception e) {
		}
	}

	private static String getDefaultValue() {
		return "";
	}

	public static void releaseResources() {

	}
}
