package stub.phone;

import java.util.Map;
import java.util.function.Consumer;

/**
 * Phone commands of the engine part, acting as the other members of a group call:
 * `call FROM` presents an incoming call from member FROM (the push the server sends; its room is
 * set up by SignalServer when the app presents), `leave USER` makes member USER hang up in every
 * room it is in, `say FROM TEXT` sends the phone's user a chat message from member FROM.
 */
public class EngineCommands {

    public static void register(Map<String, Consumer<String[]>> commands) {
        commands.put("call", EngineCommands::call);
        commands.put("leave", EngineCommands::leave);
        commands.put("say", EngineCommands::say);
    }

    static void call(String[] a) {
        if (a.length < 2) {
            System.out.println("usage: call FROM");
            return;
        }
        try {
            Class.forName("stub.phone.GroupCommands").getDeclaredMethod("push", String[].class)
                    .invoke(null, (Object) new String[] {"push", a[1]});
        } catch (ReflectiveOperationException e) {
            System.out.println("call failed: " + e);
        }
    }

    static void leave(String[] a) {
        if (a.length < 2) {
            System.out.println("usage: leave USER");
            return;
        }
        boolean any = false;
        for (SignalServer.Room room : SignalServer.rooms()) {
            any |= SignalServer.leave(room.rid, a[1]);
        }
        System.out.println(any ? a[1] + " left" : a[1] + " is in no call");
    }

    static void say(String[] a) {
        if (a.length < 3) {
            System.out.println("usage: say FROM TEXT");
            return;
        }
        StringBuilder text = new StringBuilder();
        for (int i = 2; i < a.length; i++) {
            text.append(i > 2 ? " " : "").append(a[i]);
        }
        String payload;
        try {
            payload = new org.json.JSONObject().put("type", "chat").put("text", text.toString()).toString();
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
        for (SignalServer.Room room : SignalServer.rooms()) {
            SignalServer.Member m = room.member(a[1]);
            if (m != null && m.status.equals("Join")) {
                SignalServer.information(room.rid, a[1], new String[] {SignalServer.getLocalUserId()}, payload);
            }
        }
    }
}
