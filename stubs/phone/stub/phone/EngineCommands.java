package stub.phone;

import java.util.Map;
import java.util.function.Consumer;

import com.skt.trtc.EngineFactory;

import org.robolectric.shadows.ShadowLog;

/**
 * Phone commands of the engine part, acting as the other members of a group call:
 * `call FROM` presents an incoming call from member FROM (the push the server sends; its room is
 * set up by SignalServer when the app presents), `leave USER` makes member USER hang up in every
 * room it is in, `say FROM TEXT` sends a chat message from member FROM to its rooms,
 * `speak USER [LEVEL]` makes member USER's voice reach the phone at LEVEL (default 9; 0: silence)
 * and his app publish it, so the server ranks the speakers again, `share USER on|off` makes member
 * USER start or stop sharing his screen, `mic USER on|off` makes member USER turn his mic on or off,
 * `logcat` writes the log so far, and from then on every log line, to the phone's stderr,
 * `engine` prints what the engine has built, the source of the video it sends (camera, screen or
 * view), and the signalling stand-in's registration and rooms (with each member's state as sent).
 * With TRTC_DEBUG set in the environment the engine starts in its debug mode (its own log on).
 */
public class EngineCommands {

    public static void register(Map<String, Consumer<String[]>> commands) {
        commands.put("call", EngineCommands::call);
        commands.put("leave", EngineCommands::leave);
        commands.put("say", EngineCommands::say);
        commands.put("speak", EngineCommands::speak);
        commands.put("share", a -> told(a, SignalServer.memberState(a[1], "screen_share_state", a[2].equals("on") ? 1 : 0)));
        commands.put("mic", a -> told(a, SignalServer.memberState(a[1], "mic_state", a[2].equals("on") ? 1 : 0)));
        commands.put("logcat", EngineCommands::logcat);
        commands.put("engine", EngineCommands::engine);
        if (System.getenv("TRTC_DEBUG") != null) {
            EngineFactory.debugMode = true;
        }
    }

    static void engine(String[] a) {
        EngineFactory f = EngineFactory.getInstance();
        System.out.println("engine: context=" + (f.getContext() != null) + " mediaConfig=" + (f.getMediaConfig() != null)
                + " callManager=" + (f.getCallManager() != null) + " audio=" + (f.getAudioManager() != null)
                + " camera=" + (f.getCameraManager() != null) + " ar=" + (f.getArManager() != null)
                + " sessions=" + (f.getGroupSessionFactory() != null) + " serverType=" + EngineFactory.serverType);
        try {
            java.lang.reflect.Field holder = EngineFactory.class.getDeclaredField("sharedFactory");
            holder.setAccessible(true);
            java.lang.reflect.Field renderer = holder.getType().getDeclaredField("localRenderer");
            renderer.setAccessible(true);
            com.skt.trtc.view.ScreenCapturer video = (com.skt.trtc.view.ScreenCapturer) renderer.get(holder.get(f));
            if (video != null) System.out.println("video source: " + video.getSource() + ", frames " + video.getFramesDelivered());
        } catch (ReflectiveOperationException e) {
            System.out.println("engine: " + e);
        }
        System.out.println("signal: user=" + SignalServer.getLocalUserId() + " config=" + SignalServer.getConfig());
        for (SignalServer.Room room : SignalServer.rooms()) {
            StringBuilder m = new StringBuilder();
            for (SignalServer.Member member : room.members.values()) {
                m.append(' ').append(member.userId).append('=').append(member.status)
                        .append(member.subGroupId != null ? "@" + member.subGroupId : "")
                        .append(member.payloadInfo.isEmpty() ? "" : " " + member.payloadInfo);
            }
            System.out.println("room " + room.rid + " (" + room.roomId + ", master " + room.master + "):" + m);
        }
    }

    static void told(String[] a, int calls) {
        System.out.println(calls > 0 ? String.join(" ", a) + ": told " + calls + " call(s)" : a[1] + " is in no call");
    }

    static void speak(String[] a) {
        int level = a.length > 2 ? Integer.parseInt(a[2]) : 9;
        String ssrc = null;
        for (SignalServer.Room room : SignalServer.rooms()) {
            SignalServer.Member m = room.member(a[1]);
            SignalServer.Member me = room.member(SignalServer.getLocalUserId());
            if (m != null && me != null && m.status.equals("Join") && me.status.equals("Join")) {
                SignalServer.setSpeakerLevel(room.rid, a[1], level);
                SignalServer.speakerPublish(room.rid, me.speakerLevel); // the server ranks the speakers again
                ssrc = m.ssrc;
            }
        }
        if (ssrc == null) {
            System.out.println(a[1] + " is in no call");
            return;
        }
        try {
            org.webrtc.PeerConnection.voice(new org.json.JSONObject(ssrc).getLong("AUDIO"), level);
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
        System.out.println(a[1] + (level > 0 ? " speaks" : " is silent"));
    }

    static void logcat(String[] a) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            System.err.println("??VDIWEA".charAt(Math.min(item.type, 7)) + "/" + item.tag + ": " + item.msg
                    + (item.throwable != null ? "\n" + android.util.Log.getStackTraceString(item.throwable) : ""));
        }
        ShadowLog.stream = System.err;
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
                SignalServer.information(room.rid, a[1], null, payload);
            }
        }
    }
}
