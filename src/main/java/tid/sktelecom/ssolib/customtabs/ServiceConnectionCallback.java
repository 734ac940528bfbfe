/*
 * Forwards Custom Tabs service connect and disconnect events to a ClientCallback held through a
 * weak reference, so the binding does not keep that callback reachable. Once the callback has been
 * collected, events are dropped silently.
 */
package tid.sktelecom.ssolib.customtabs;

import android.content.ComponentName;

import java.lang.ref.WeakReference;

import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsServiceConnection;

public class ServiceConnectionCallback extends CustomTabsServiceConnection {
    private WeakReference<ClientCallback> connectionCallbackRef;

    public ServiceConnectionCallback(ClientCallback connectionCallback) {
        this.connectionCallbackRef = new WeakReference<>(connectionCallback);
    }

    @Override
    public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
        // Null once the callback has been garbage-collected.
        ClientCallback connectionCallback = connectionCallbackRef.get();
        if (connectionCallback != null) {
            connectionCallback.onClientConnected(client);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        ClientCallback connectionCallback = connectionCallbackRef.get();
        if (connectionCallback != null) {
            connectionCallback.onClientDisconnected();
        }
    }
}
