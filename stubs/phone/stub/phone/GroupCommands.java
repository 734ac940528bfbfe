package stub.phone;

import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * A plain stand-in for the push service's side of an incoming group call (group part). The phone
 * command `push FROM [MDN] [CID] [video]` builds the FCM data message the call server sends
 * (TYPE 150, or 151 for video) with a fresh room and ticket, and hands it to
 * MyGcmListenerService.onMessageReceived, the path a real push takes. The app's classes are reached
 * by name, so this file builds while they are still out of the build. It also gives the phone's
 * media player a length for every sound, so ringtones and tones "play" (silently).
 */
public class GroupCommands {

    public static void register(Map<String, Consumer<String[]>> commands) {
        commands.put("push", GroupCommands::push);
        commands.put("log", GroupCommands::log);
        // The phone's media player plays ringtones and call tones as one second of silence.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /** `log [TAG...]`: the app's and engine's debug log (TrtcLog) goes to the phone's stderr, all or the tags given. */
    static void log(String[] a) {
        java.util.List<String> tags = java.util.Arrays.asList(a).subList(1, a.length);
        org.robolectric.shadows.ShadowLog.stream = new java.io.PrintStream(new java.io.OutputStream() {
            private final StringBuilder line = new StringBuilder();
            @Override
            public void write(int b) {
                if (b != '\n') {
                    line.append((char) b);
                    return;
                }
                String l = line.toString();
                line.setLength(0);
                if (tags.isEmpty() || tags.stream().anyMatch(l::contains)) System.err.println(l);
            }
        }, true);
        try {
            java.lang.reflect.Field f = Class.forName("com.skt.trtc.TrtcLog").getDeclaredField("currentSeverity");
            f.setAccessible(true);
            f.set(null, org.webrtc.Logging.Severity.LS_DEBUG);
        } catch (ReflectiveOperationException e) {
            System.out.println("log: " + e);
        }
        org.webrtc.Logging.enableLogToDebugOutput(org.webrtc.Logging.Severity.LS_DEBUG);
        System.out.println("logging " + (tags.isEmpty() ? "all" : tags));
    }

    static void push(String[] a) {
        String from = a.length > 1 ? a[1] : "caller";
        String mdn = a.length > 2 && !a[2].equals("video") ? a[2] : "01000000000";
        String cid = a.length > 3 && !a[3].equals("video") ? a[3] : from;
        boolean video = a[a.length - 1].equals("video");
        try {
            Object auth = Class.forName("com.skt.prod.together.service.AuthManager").getMethod("getInstance").invoke(null);
            String callee = (String) auth.getClass().getMethod("getUserId").invoke(auth);
            Bundle data = new Bundle();
            data.putString("payload", buildPayload(from, mdn, cid, callee, video).toString());
            Class<?> service = Class.forName("com.skt.prod.together.service.MyGcmListenerService");
            service.getMethod("onMessageReceived", RemoteMessage.class).invoke(service.getConstructor().newInstance(), new RemoteMessage(data));
            System.out.println("pushed call from " + from);
        } catch (ReflectiveOperationException | JSONException e) {
            System.out.println("push failed: " + e);
        }
    }

    static JSONObject buildPayload(String from, String mdn, String cid, String callee, boolean video) throws JSONException {
        JSONObject caller = new JSONObject();
        caller.put("USER_ID", from);
        caller.put("MDN", mdn);
        caller.put("CID", cid);
        caller.put("MASTER_USER_ID", from);
        caller.put("MASTER_CID", cid);
        caller.put("UUID", UUID.randomUUID().toString());

        JSONArray members = new JSONArray();
        members.put(new JSONObject().put("USER_ID", from));
        members.put(new JSONObject().put("USER_ID", callee));

        JSONObject data = new JSONObject();
        data.put("CALL_TICKET", UUID.randomUUID().toString());
        data.put("ROOM_ID", "room-" + UUID.randomUUID().toString().substring(0, 8));
        data.put("CALLER_INFO", caller.toString());
        data.put("CALLEE", callee);
        data.put("PCID", "");
        data.put("MEMBER_COUNT", members.length());
        data.put("MEMBER_LIST", members);

        JSONObject payload = new JSONObject();
        payload.put("TYPE", video ? 151 : 150);
        payload.put("DATA", data);
        return payload;
    }
}
