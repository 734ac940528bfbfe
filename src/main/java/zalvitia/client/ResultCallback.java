/*
 * Callback that receives two strings when an operation reports its result.
 */
package zalvitia.client;

import app.registry.Callback;

public interface ResultCallback extends Callback {
    void onResult(String param1, String param2);
}
