package stub.phone;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.robolectric.shadows.ShadowActivity;

import java.io.File;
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
 * `draw ID X1 Y1 X2 Y2` drags a finger over the shown view named ID, from (X1,Y1) to (X2,Y2) in
 * that view's pixels, in ten moves; the touch reaches the window at that place, so the views on
 * top see it first, as a finger's does.
 * `answer ok|cancel [FILE]` answers the screen the app opened last for a result (the file chooser,
 * the screen-capture consent) as the user would: OK with FILE (as a file: uri) or nothing (the
 * consent's OK carries the capture grant), or cancel.
 * `pdf FILE PAGES` writes a small PDF document of that many A4 pages to FILE, to pick.
 * It also makes the phone a 64-bit arm device, as the phones the app's AR effects (virtual
 * backgrounds) run on are; this takes effect only when it is registered before the app starts.
 */
public class ShareCommands {

    public static void register(Map<String, Consumer<String[]>> commands) {
        commands.put("meeting", ShareCommands::meeting);
        commands.put("typeid", ShareCommands::typeId);
        commands.put("draw", ShareCommands::draw);
        commands.put("answer", ShareCommands::answer);
        commands.put("pdf", ShareCommands::pdf);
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

    static void draw(String[] a) {
        if (a.length < 6) {
            System.out.println("usage: draw ID X1 Y1 X2 Y2");
            return;
        }
        View window = top().getWindow().getDecorView();
        View v = find(window, a[1]);
        if (v == null) {
            System.out.println("no view " + a[1]);
            return;
        }
        int[] at = new int[2];
        v.getLocationInWindow(at);
        float x1 = at[0] + Float.parseFloat(a[2]), y1 = at[1] + Float.parseFloat(a[3]);
        float x2 = at[0] + Float.parseFloat(a[4]), y2 = at[1] + Float.parseFloat(a[5]);
        long t = SystemClock.uptimeMillis();
        touch(window, t, t, MotionEvent.ACTION_DOWN, x1, y1);
        for (int i = 1; i <= 10; i++) {
            touch(window, t, t + 20 * i, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10);
        }
        touch(window, t, t + 220, MotionEvent.ACTION_UP, x2, y2);
        Phone.idle();
    }

    private static void touch(View v, long down, long at, int action, float x, float y) {
        MotionEvent e = MotionEvent.obtain(down, at, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    static void answer(String[] a) {
        Activity act = top();
        ShadowActivity.IntentForResult asked = org.robolectric.Shadows.shadowOf(act).getNextStartedActivityForResult();
        if (asked == null) {
            System.out.println("nothing asks for an answer");
            return;
        }
        boolean ok = a.length > 1 && a[1].equals("ok");
        Intent data = new Intent();
        if (ok && a.length > 2) data.setData(Uri.fromFile(new File(a[2])));
        android.media.projection.MediaProjectionManager projections = act.getSystemService(android.media.projection.MediaProjectionManager.class);
        if (ok && asked.intent.getComponent() != null && asked.intent.getComponent().equals(projections.createScreenCaptureIntent().getComponent())) {
            data.putExtras(grantedProjection());
        }
        org.robolectric.Shadows.shadowOf(act).receiveResult(asked.intent, ok ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
        Phone.idle();
    }

    /**
     * What the consent screen hands back on OK: the system's screen-capture grant (its
     * IMediaProjection), valid until stopped; the virtual display it mirrors into is the platform's.
     */
    public static android.os.Bundle grantedProjection() {
        android.os.Binder token = new android.os.Binder();
        android.media.projection.IMediaProjectionCallback[] callback = {null};
        boolean[] stopped = {false};
        Object projection = java.lang.reflect.Proxy.newProxyInstance(android.media.projection.IMediaProjection.class.getClassLoader(),
                new Class<?>[] {android.media.projection.IMediaProjection.class}, (p, m, args) -> {
                    switch (m.getName()) {
                        case "asBinder": return token;
                        case "start": callback[0] = (android.media.projection.IMediaProjectionCallback) args[0]; return null;
                        case "stop":
                            stopped[0] = true;
                            if (callback[0] != null) callback[0].onStop();
                            return null;
                        case "isValid": return !stopped[0];
                        case "canProjectVideo": return true;
                        case "applyVirtualDisplayFlags": return args[0];
                        case "getTaskId": return -1;
                        case "equals": return p == args[0];
                        case "toString": return "screen capture grant";
                        default: return m.getReturnType() == boolean.class ? false : m.getReturnType() == int.class ? 0 : null;
                    }
                });
        token.attachInterface((android.media.projection.IMediaProjection) projection, android.media.projection.IMediaProjection.Stub.DESCRIPTOR);
        android.os.Bundle extras = new android.os.Bundle();
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", token);
        return extras;
    }

    static void pdf(String[] a) {
        if (a.length < 3) {
            System.out.println("usage: pdf FILE PAGES");
            return;
        }
        int pages = Integer.parseInt(a[2]);
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < pages; i++) kids.append(3 + i).append(" 0 R ");
        StringBuilder doc = new StringBuilder("%PDF-1.4\n");
        java.util.List<Integer> offsets = new java.util.ArrayList<>();
        offsets.add(doc.length());
        doc.append("1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n");
        offsets.add(doc.length());
        doc.append("2 0 obj << /Type /Pages /Kids [").append(kids).append("] /Count ").append(pages).append(" >> endobj\n");
        for (int i = 0; i < pages; i++) {
            offsets.add(doc.length());
            doc.append(3 + i).append(" 0 obj << /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] >> endobj\n");
        }
        int xref = doc.length();
        doc.append("xref\n0 ").append(offsets.size() + 1).append("\n0000000000 65535 f \n");
        for (int off : offsets) doc.append(String.format(java.util.Locale.ROOT, "%010d 00000 n \n", off));
        doc.append("trailer << /Size ").append(offsets.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        try {
            java.nio.file.Files.write(new File(a[1]).toPath(), doc.toString().getBytes(java.nio.charset.StandardCharsets.US_ASCII));
            System.out.println("wrote " + a[1] + ", " + pages + " pages");
        } catch (java.io.IOException e) {
            System.out.println("pdf failed: " + e);
        }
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
