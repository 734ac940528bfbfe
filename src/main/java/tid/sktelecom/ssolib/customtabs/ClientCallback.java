package tid.sktelecom.ssolib.customtabs;

import androidx.browser.customtabs.CustomTabsClient;

/**
 * Receives the connection events forwarded by ServiceConnectionCallback.
 */
public interface ClientCallback {

    /**
     * This method is called when client becomes available for other operations.
     */
    void onClientConnected(CustomTabsClient client);

    /**
     * This method is called when client is disconnected from the service.
     */
    void onClientDisconnected();
}
