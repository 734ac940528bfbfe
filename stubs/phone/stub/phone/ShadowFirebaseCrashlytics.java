package stub.phone;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.crashlytics.internal.common.CrashlyticsCore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

/**
 * A plain stand-in for the Crashlytics crash-report service (a Robolectric shadow): no report
 * leaves this machine. The app turns collection on and names the user; this keeps both and
 * sends nothing.
 */
@Implements(FirebaseCrashlytics.class)
public class ShadowFirebaseCrashlytics {
    private static FirebaseCrashlytics instance;
    static boolean collectionEnabled;
    static String userId;

    @Implementation
    protected static synchronized FirebaseCrashlytics getInstance() {
        if (instance == null) {
            instance = ReflectionHelpers.callConstructor(FirebaseCrashlytics.class,
                    ReflectionHelpers.ClassParameter.from(CrashlyticsCore.class, null));
        }
        return instance;
    }

    @Implementation
    protected void setCrashlyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }

    @Implementation
    protected void setUserId(String id) {
        userId = id;
    }

    @Implementation
    protected void log(String message) {
    }

    @Implementation
    protected void recordException(Throwable throwable) {
        System.out.println("crash report (kept here): " + throwable);
    }
}
