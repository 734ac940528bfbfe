package tid.sktelecom.ssolib.customtabs;

import android.content.ComponentName;

import java.lang.ref.WeakReference;

import b.c.b.b_2;
import b.c.b.d_2;

/**
 * A weak reference lets the callback be collected while the binding is still pending. After that,
 * events are dropped.
 */
public class ServiceConnectionCallback extends d_2 {
    private WeakReference<ClientCallback> connectionCallbackRef;

    public ServiceConnectionCallback(ClientCallback connectionCallback) {
        this.connectionCallbackRef = new WeakReference<>(connectionCallback);
    }

    @Override
    public void onCustomTabsServiceConnected(ComponentName name, b_2 client) {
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
