/*
 * Callback that receives a single string value when it is delivered.
 */
package zalvitia.client;

import app.registry.Callback;

public interface TextCallback extends Callback {
    void onText(String param1);
}
