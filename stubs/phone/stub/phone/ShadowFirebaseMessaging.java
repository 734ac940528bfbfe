package stub.phone;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.util.UUID;

/**
 * A plain stand-in for Firebase Cloud Messaging registration (a Robolectric shadow): nothing
 * leaves this machine. Each run of the phone gets one push token of its own, which the app
 * registers on the API stand-in; pushes reach the app through the phone's push command.
 */
@Implements(FirebaseMessaging.class)
public class ShadowFirebaseMessaging {
    private static FirebaseMessaging instance;
    private static String token;

    @Implementation
    protected static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = Shadow.newInstanceOf(FirebaseMessaging.class);
            token = "fcm-" + UUID.randomUUID();
        }
        return instance;
    }

    @Implementation
    protected Task<String> getToken() {
        return Tasks.forResult(token);
    }
}
