package stub.phone;

import android.app.Activity;
import android.app.KeyguardManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowKeyguardManager;

/**
 * The phone's keyguard: Robolectric's, except that a dismiss request without a callback (which
 * the platform allows) is taken without calling back.
 */
@Implements(KeyguardManager.class)
public class ShadowKeyguard extends ShadowKeyguardManager {
    @Implementation
    @Override
    protected void requestDismissKeyguard(Activity activity, KeyguardManager.KeyguardDismissCallback callback) {
        if (callback != null) super.requestDismissKeyguard(activity, callback);
    }
}
