package stub.phone;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import com.skt.prod.together.service.PcidManager;

import stub.server.ApiServer;

/**
 * Phone commands of the share part, playing the people and the system screens the link join and
 * sharing meet:
 * `meeting FROM [PASSWORD]` member FROM starts a meeting under its meeting id (PCID), with that
 * entry password if given (stored as FROM's app sends it), and the phone prints the id and link to
 * enter on Home's "Join meeting"; FROM, hosting it, accepts the phone's entry request.
 * `typeid FIELD [link]` types the last such meeting id (or its link) into text field FIELD, as a
 * user who was sent it would.
 * It also makes the phone a 64-bit arm device, as the phones the app's AR effects (virtual
 * backgrounds) run on are; this takes effect only when it is registered before the app starts.
 */
public class ShareCommands {

    public static void register(Map<String, Consumer<String[]>> commands) {
        commands.put("meeting", ShareCommands::meeting);
        commands.put("typeid", ShareCommands::typeId);
        // The phone is a 64-bit arm device (the engine enables AR effects only on 64-bit ones).
        org.robolectric.util.ReflectionHelpers.setStaticField(android.os.Build.class, "SUPPORTED_64_BIT_ABIS", new String[] {"arm64-v8a"});
    }

    private static String lastPcid;

    static void meeting(String[] a) {
        if (a.length < 2) {
            System.out.println("usage: meeting FROM [PASSWORD]");
            return;
        }
        String from = a[1];
        String pcid = ApiServer.pcid(from, null);
        if (pcid == null) {
            System.out.println("no member " + from);
            return;
        }
        ApiServer.pcid(from, a.length > 2 ? PcidManager.getInstance().encrypt(a[2], pcid) : "");
        String roomId = SignalServer.hostRoom(from);
        ApiServer.roomOpened(roomId, from, UUID.randomUUID().toString(), "127.0.0.1", 18707, null);
        lastPcid = pcid;
        System.out.println("meeting of " + from + ": id " + pcid + ", link https://meeting.example/room/" + pcid);
    }

    static void typeId(String[] a) {
        if (a.length < 2 || lastPcid == null) {
            System.out.println(lastPcid == null ? "no meeting yet" : "usage: typeid FIELD [link]");
            return;
        }
        View v = find(top().getWindow().getDecorView(), a[1]);
        if (!(v instanceof EditText)) {
            System.out.println("no text field " + a[1]);
            return;
        }
        v.requestFocus();
        ((EditText) v).setText(a.length > 2 ? "https://meeting.example/room/" + lastPcid : lastPcid);
    }

    static Activity top() {
        for (Activity act : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)) return act;
        throw new IllegalStateException("no activity is open");
    }

    /** The shown view with that id name; the last drawn first. */
    static View find(View v, String idName) {
        if (v.getVisibility() != View.VISIBLE) return null;
        try {
            if (v.getId() != View.NO_ID && idName.equals(v.getResources().getResourceEntryName(v.getId()))) return v;
        } catch (RuntimeException ignored) {
            // an id without a name
        }
        if (v instanceof ViewGroup) {
            for (int i = ((ViewGroup) v).getChildCount() - 1; i >= 0; i--) {
                View f = find(((ViewGroup) v).getChildAt(i), idName);
                if (f != null) return f;
            }
        }
        return null;
    }
}
