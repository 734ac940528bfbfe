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
 * (TYPE 150, or 151 for video) with a fresh room and ticket and the caller's CID (FROM's profile
 * name unless CID is given), and hands it to MyGcmListenerService.onMessageReceived, the path a real push takes. The app's classes are reached
 * by name, so this file builds while they are still out of the build. It also gives the phone's
 * media player a length for every sound, so ringtones and tones "play" (silently).
 * `groups split NAME=USER,USER... | move USER [NAME] | merge`: the simulated host of the call the
 * phone's user joined splits it into the groups named (members named in none stay in the main
 * session), moves a member into a group (no name: the main session) and tells it where, or brings
 * everyone back, through the signal server's split, move and merge, as the app's host asks for them.
 * `askhelp USER`: member USER asks the call's host for help as its app's Help does
 * (SmallGroupProgressView, only from the main session): a group message of CATEGORY 2 to the host.
 * `hostmute on|off`: the host of the call the phone's user joined presses Mute all (on) or Unmute all (off).
 * `network weak|good [USER]` makes the phone's media link (or member USER's) weak or good again.
 */
public class GroupCommands {

    public static void register(Map<String, Consumer<String[]>> commands) {
        commands.put("push", GroupCommands::push);
        commands.put("log", GroupCommands::log);
        commands.put("network", GroupCommands::network);
        commands.put("alone", GroupCommands::alone);
        commands.put("notifications", GroupCommands::notifications);
        commands.put("drag", GroupCommands::drag);
        commands.put("knock", GroupCommands::knock);
        commands.put("groups", GroupCommands::groups);
        commands.put("askhelp", GroupCommands::askHelp);
        commands.put("hostmute", GroupCommands::hostMute);
        // The system starts the providers of the app's merged manifest before the app; of those
        // the phone has only lifecycle-process's, which tells the app when it comes to the
        // foreground (ProcessLifecycleOwner: TLifecycleObserver, the ringing screen's choice).
        org.robolectric.Robolectric.setupContentProvider(androidx.lifecycle.ProcessLifecycleOwnerInitializer.class);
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

    private static android.net.NetworkInfo phoneNetwork;

    /**
     * `network off|on`: the phone loses its data network, or gets it back; `network weak|good [USER]`:
     * the phone's media link (or member USER's, whose app tells the room it is in audio-only mode) turns weak or good.
     */
    static void network(String[] a) {
        if (a.length > 1 && (a[1].equals("weak") || a[1].equals("good"))) {
            int weak = a[1].equals("weak") ? 1 : 0;
            if (a.length > 2) {
                EngineCommands.told(a, SignalServer.memberState(a[2], "audio_only_mode", weak));
            } else {
                org.webrtc.PeerConnection.networkStatus(weak == 1 ? -1 : 1);
                System.out.println("link " + a[1]);
            }
            return;
        }
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) org.robolectric.RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        boolean off = a.length > 1 && a[1].equals("off");
        if (off && cm.getActiveNetworkInfo() != null) {
            phoneNetwork = cm.getActiveNetworkInfo();
        }
        org.robolectric.Shadows.shadowOf(cm).setActiveNetworkInfo(off ? null : phoneNetwork);
        System.out.println("network " + (off ? "off" : "on"));
    }

    /** `alone`: the alone-timeout alarm goes off (AloneTimeoutBroadcastReceiver gets it), as after 20 minutes alone. */
    static void alone(String[] a) {
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        try {
            Object receiver = Class.forName("com.skt.prod.together.group.GroupSessionHandler$AloneTimeoutBroadcastReceiver")
                    .getConstructor().newInstance();
            ((android.content.BroadcastReceiver) receiver).onReceive(app, new android.content.Intent());
            System.out.println("alone timeout fired");
        } catch (ReflectiveOperationException e) {
            System.out.println("alone failed: " + e);
        }
    }

    /** `notifications`: the app's notifications in the status bar (id, title, text, actions). */
    static void notifications(String[] a) {
        android.app.NotificationManager nm = (android.app.NotificationManager) org.robolectric.RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        for (android.service.notification.StatusBarNotification sbn : nm.getActiveNotifications()) {
            android.app.Notification n = sbn.getNotification();
            StringBuilder line = new StringBuilder("notification " + sbn.getId() + " [" + n.getChannelId() + "] \""
                    + n.extras.getCharSequence(android.app.Notification.EXTRA_TITLE) + "\" \""
                    + n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT) + "\"");
            if (n.actions != null) {
                for (android.app.Notification.Action action : n.actions) {
                    line.append(" [").append(action.title).append(']');
                }
            }
            if (n.fullScreenIntent != null) {
                line.append(" full-screen");
            }
            System.out.println(line);
        }
    }

    /** `drag accept|reject`: the finger drags the ringing screen's handle to the accept (right) or reject (left) end. */
    static void drag(String[] a) {
        android.view.View widget = null;
        for (android.app.Activity activity : androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry.getInstance()
                .getActivitiesInStage(androidx.test.runner.lifecycle.Stage.RESUMED)) {
            int id = activity.getResources().getIdentifier("incoming_drag_widget", "id", activity.getPackageName());
            widget = activity.findViewById(id);
        }
        if (widget == null || !widget.isShown()) {
            System.out.println("no ringing screen");
            return;
        }
        float y = widget.getHeight() / 2f;
        float to = a.length > 1 && a[1].equals("reject") ? 0 : widget.getWidth() - 1;
        long t = android.os.SystemClock.uptimeMillis();
        widget.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, widget.getWidth() / 2f, y, 0));
        widget.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 100, android.view.MotionEvent.ACTION_MOVE, to, y, 0));
        widget.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 200, android.view.MotionEvent.ACTION_UP, to, y, 0));
        System.out.println("dragged to " + (to == 0 ? "reject" : "accept"));
    }

    /** `knock USER`: member USER asks to enter the call the phone's user hosts (an entry request). */
    static void knock(String[] a) {
        boolean any = false;
        for (SignalServer.Room room : SignalServer.rooms()) {
            if (SignalServer.getLocalUserId().equals(room.master)) {
                any |= SignalServer.addRequest(room.rid, a[1]);
            }
        }
        System.out.println(any ? a[1] + " asks to enter" : "no call hosted here");
    }

    /** The call the phone's user has joined. */
    private static SignalServer.Room phoneCall() {
        for (SignalServer.Room room : SignalServer.rooms()) {
            SignalServer.Member me = room.member(SignalServer.getLocalUserId());
            if (me != null && me.status.equals("Join")) return room;
        }
        return null;
    }

    static void groups(String[] a) {
        SignalServer.Room room = phoneCall();
        if (room == null || SignalServer.getLocalUserId().equals(room.master)) {
            System.out.println("no call of another host");
            return;
        }
        try {
            if (a[1].equals("split")) {
                JSONArray groups = new JSONArray();
                for (int i = 2; i < a.length; i++) {
                    String[] g = a[i].split("=", 2);
                    JSONArray members = new JSONArray();
                    for (String id : g.length > 1 ? g[1].split(",") : new String[0]) members.put(new JSONObject().put("USER_ID", id));
                    groups.put(new JSONObject().put("MEMBER_LIST", members).put("GROUP_NAME", g[0]));
                }
                SignalServer.split(room.rid, groups.toString(), room.subGroupOption);
            } else if (a[1].equals("move")) {
                String group = a.length > 3 ? a[3] : "";
                for (SignalServer.SubGroup g : room.subGroups.values()) if (g.name.equals(group)) group = g.id;
                SignalServer.move(room.rid, new JSONArray().put(new JSONObject().put("USER_ID", a[2])).toString(), group);
                // The host's app tells the member where it went (SmallGroupPresenter.assignPendingMembers).
                JSONObject moved = new JSONObject().put("CATEGORY", 1).put("TARGET_GROUP_NAME", a.length > 3 ? a[3] : "Main session");
                SignalServer.information(room.rid, room.master, new String[] {a[2]},
                        new JSONObject().put("type", "subgroup").put("message", moved).toString());
            } else {
                SignalServer.merge(room.rid, "");
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        System.out.println(room.master + String.join(" ", a).substring(6));
    }

    static void hostMute(String[] a) {
        SignalServer.Room room = phoneCall();
        if (room == null || SignalServer.getLocalUserId().equals(room.master)) {
            System.out.println("no call of another host");
            return;
        }
        // As the host's app sends Mute all (mode 0, MUTE) and Unmute all (1, UNMUTE) to the whole room.
        SignalServer.information(room.rid, room.master, null, "{\"type\":\"presentation_mute\",\"mode\":" + (a[1].equals("on") ? 0 : 1) + "}");
    }

    static void askHelp(String[] a) {
        SignalServer.Room room = phoneCall();
        SignalServer.Member m = room == null ? null : room.member(a[1]);
        if (m == null || !m.status.equals("Join") || m.subGroupId != null) {
            System.out.println(a[1] + " is not in the main session of the phone's call");
            return;
        }
        try {
            JSONObject help = new JSONObject().put("CATEGORY", 2).put("TARGET_GROUP_NAME", "").put("TARGET_GROUP_ID", "")
                    .put("MEMBER_NAME", m.cid).put("USERID", m.userId);
            SignalServer.information(room.rid, m.userId, new String[] {room.master},
                    new JSONObject().put("type", "subgroup").put("message", help).toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    static void push(String[] a) {
        String from = a.length > 1 ? a[1] : "caller";
        String mdn = a.length > 2 && !a[2].equals("video") ? a[2] : "01000000000";
        String cid = a.length > 3 && !a[3].equals("video") ? a[3] : null;
        boolean video = a[a.length - 1].equals("video");
        try {
            Object auth = Class.forName("com.skt.prod.together.service.AuthManager").getMethod("getInstance").invoke(null);
            String callee = (String) auth.getClass().getMethod("getUserId").invoke(auth);
            JSONObject payload = buildPayload(from, mdn, cid != null ? cid : SignalServer.ownCid(from), callee, video);
            JSONObject call = payload.getJSONObject("DATA");
            if (cid != null) SignalServer.pushed(call.getString("ROOM_ID"), from, cid);
            // The call stands open on the API server, so the app can list it and go back into it.
            stub.server.ApiServer.roomOpened(call.getString("ROOM_ID"), from, call.getString("CALL_TICKET"), "", 0,
                    java.util.List.of(callee));
            Bundle data = new Bundle();
            data.putString("payload", payload.toString());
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
