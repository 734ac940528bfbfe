package tid.sktelecom.ssolib.customtabs;

import b.c.b.b_2;

/**
 * Receives the connection events forwarded by ServiceConnectionCallback.
 */
public interface ClientCallback {

    /**
     * This method is called when client becomes available for other operations.
     */
    void onClientConnected(b_2 client);

    /**
     * This method is called when client is disconnected from the service.
     */
    void onClientDisconnected();
}
