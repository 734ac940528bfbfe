/*
 * Manages one binding to a Custom Tabs service. bind picks a browser package through
 * CustomTabsHelper and binds with a ServiceConnectionCallback, which reports back through the
 * ClientCallback methods. On connect the client is stored and warmed up, and then the listener is
 * notified; getSession lazily creates a single session with a no-op callback. unbind or a
 * disconnect clears client and session, and a new bind is refused while a client or binding is
 * still held.
 */
package tid.sktelecom.ssolib.customtabs;

import android.app.Activity;
import android.os.Bundle;

import androidx.browser.customtabs.CustomTabsCallback;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;

public class CustomTabsConnection implements ClientCallback{

    private CustomTabsClient client;
    private CustomTabsSession session;
    private CustomTabsServiceConnection serviceConnection;

    private ConnectionListener listener;

    /**
     * Returns null until connected; the session is created once and reused until unbind or a
     * disconnect clears it.
     */
    public CustomTabsSession getSession() {
        if (client == null) {
            session = null;
        } else if (session == null) {
            session = client.newSession(new CustomTabsConnection.NoOpCallback());
        }

        return session;
    }

    public void unbind(Activity activity) {
        // Without a held connection unbindService is not called, so repeated unbind calls do
        // nothing.
        if (serviceConnection == null) return;
        activity.unbindService(serviceConnection);
        client = null;
        session = null;
        serviceConnection = null;
    }

    @Override
    public void onClientConnected(CustomTabsClient client) {
        this.client = client;
        client.warmup(0L);

        if(listener != null){
            listener.onConnected();
        }
    }

    public void setConnectionListener(ConnectionListener listener){
        this.listener = listener;
    }

    @Override
    public void onClientDisconnected() {
        // serviceConnection is kept here, so bind keeps returning false until unbind releases it.
        client = null;
        session = null;
        if(listener != null){
            listener.onDisconnected();
        }
    }

    /**
     *
     * @param activity
     * @return true if the binding request was accepted
     */
    public boolean bind(Activity activity) {

        // Returns false while a client is connected or a binding is still held.
        if (client != null || serviceConnection != null) {
            return false;
        }

        String packageName = CustomTabsHelper.getPackageNameToUse(activity);
        // No Custom Tabs capable browser package was found, so nothing is bound.
        if (packageName == null) return false;

        this.serviceConnection = new ServiceConnectionCallback(this);
        return CustomTabsClient.bindCustomTabsService(activity, packageName, serviceConnection);
    }

    public interface ConnectionListener{
        void onConnected();
        void onDisconnected();
    }

    /**
     * Ignores every session event; it exists so newSession has a callback to receive.
     */
    private static class NoOpCallback extends CustomTabsCallback {
        @Override
        public void onNavigationEvent(int navigationEvent, Bundle extras) {
        }

        @Override
        public void extraCallback(String callbackName, Bundle args) {
        }

        @Override
        public void onPostMessage(String message, Bundle extras) {
        }

        @Override
        public void onMessageChannelReady(Bundle extras) {
        }
    }
}
