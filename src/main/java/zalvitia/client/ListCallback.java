/*
 * Callback that receives two strings and a list of friend groups.
 */
package zalvitia.client;

import app.model.group.FriendGroup;
import app.registry.Callback;

import java.util.List;

public interface ListCallback extends Callback {
    void onListResult(String param1, String param2, List<FriendGroup> param3);
}
