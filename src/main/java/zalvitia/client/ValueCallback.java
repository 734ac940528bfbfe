/*
 * Callback that receives three strings, used by startUserLogin.
 */
package zalvitia.client;

import app.registry.Callback;

public interface ValueCallback extends Callback {
    void onValue(String param1, String param2, String param3);
}
