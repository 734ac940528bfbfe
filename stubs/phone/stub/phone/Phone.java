/*
 * Runs the app on Robolectric as one JUnit test, which main starts, and drives it from standard
 * input one line at a time until quit or the end of input. run starts each listed server and
 * registers each listed command class by reflection, skipping any class that is absent. It then
 * launches the launcher intent and calls settle after each command. settle idles the main looper,
 * starts the activities the app asked for, destroys finished ones and hands their results back to
 * their callers. launch and settle share the activity stack and the callers map. show, tap, type
 * and shot look into the latest showing dialog, or else the top activity's window.
 */
package stub.phone;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The phone: a plain stand-in for the device that runs the app, on Robolectric. It starts the
 * stand-in servers of stubs/server on this machine, the Application named in the manifest, then
 * the launcher activity, and reads commands from standard input, one a line:
 * show | tap ID | tap "TEXT" | type ID TEXT | back | home | wait [ms] | shot FILE.png | quit,
 * and the commands that the parts' stub.phone.*Commands classes register. An activity started for
 * a result hands its result to the activity that started it when it ends, as on a device.
 * Start: bash tools/phone.sh
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Phone {
    static final String[] SERVERS = {"ApiServer", "OidcServer", "SsoServer", "ClassroomServer", "RpServer", "SpeechServer",
            "StatlogServer"};
    // The device's providers (ContactsCommands: the dialer's setting) stand before GroupCommands starts the app.
    static final String[] COMMANDS = {"EngineCommands", "ContactsCommands", "GroupCommands", "ShellCommands",
            "SsoCommands", "FidoCommands", "ClassroomCommands", "ShareCommands", "ServerCommands", "IntentCommands"};

    public static void main(String[] args) {
        Result r = JUnitCore.runClasses(Phone.class);
        r.getFailures().forEach(f -> System.out.println("phone stopped: " + f.getTrace()));
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /** An activity started for a result: its caller and request code, to hand the result back when it ends. */
    private final Map<Activity, Object[]> callers = new HashMap<>();
    private final Map<String, Consumer<String[]>> commands = new HashMap<>();
    private String lastToast;

    @Test
    public void run() throws Exception {
        // A phone of today is 64-bit (Robolectric leaves the list empty; the AR config needs a 64-bit process).
        org.robolectric.util.ReflectionHelpers.setStaticField(android.os.Build.class, "SUPPORTED_64_BIT_ABIS", new String[]{"arm64-v8a"});
        // Frames come with the clock, as on a device: an endless animation (a connecting member's ripple)
        // is drawn frame by frame, not run ahead of the clock.
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
        for (String s : SERVERS) call("stub.server." + s, "start");
        for (String c : COMMANDS) call("stub.phone." + c, "register", commands);
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("started " + app.getClass().getName());
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        launch(launch);
        settle(300);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        System.out.println("ready");
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            String[] a = split(line);
            try {
                if (a[0].equals("quit")) break;
                command(a);
                settle(a[0].equals("wait") ? 0 : 200);
            } catch (Throwable t) {
                System.out.println("error: " + t);
                t.printStackTrace(System.out);
            }
        }
        System.out.println("bye");
    }

    private void command(String[] a) throws Exception {
        switch (a[0]) {
            case "show": show(); break;
            case "tap": tap(a[1]); break;
            case "type": type(a[1], a.length > 2 ? a[2] : ""); break;
            case "back": back(); break;
            case "home": home(); break;
            case "wait": settle(a.length > 1 ? Long.parseLong(a[1]) : 1000); break;
            case "shot": shot(a[1]); break;
            default:
                Consumer<String[]> c = commands.get(a[0]);
                if (c == null) System.out.println("unknown command: " + a[0]);
                else c.accept(a);
        }
    }

    static String[] split(String line) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < line.length(); ) {
            if (line.charAt(i) == ' ') { i++; continue; }
            if (line.charAt(i) == '"') {
                int e = line.indexOf('"', i + 1);
                if (e < 0) e = line.length();
                out.add("\"" + line.substring(i + 1, e) + "\"");
                i = e + 1;
            } else {
                int e = out.size() == 2 && out.get(0).equals("type") ? line.length() : line.indexOf(' ', i);
                if (e < 0) e = line.length();
                out.add(line.substring(i, e));
                i = e;
            }
        }
        return out.toArray(new String[0]);
    }

    private static void call(String cls, String method, Object... args) throws Exception {
        Class<?> c;
        try {
            c = Class.forName(cls);
        } catch (ClassNotFoundException e) {
            return;
        }
        for (java.lang.reflect.Method m : c.getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) m.invoke(null, args);
        }
    }

    // ---- activities ------------------------------------------------------------------------

    private void launch(Intent intent) {
        ComponentName cn = intent.getComponent();
        if (cn == null) cn = intent.resolveActivity(RuntimeEnvironment.getApplication().getPackageManager());
        if (cn == null) {
            // Unlike Android, which answers a permission request with the system's dialog, nothing
            // is started here; the request only prints a prompt.
            if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction()))
                System.out.println("permission dialog: answer grant or deny");
            else
                System.out.println("no activity for " + intent);
            return;
        }
        try {
            String name = cn.getClassName();
            try {
                android.content.pm.ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(cn, 0);
                if (info.targetActivity != null) name = info.targetActivity; // an activity-alias opens its target
            } catch (Exception ignored) {
            }
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(name);
            Activity caller = stack.isEmpty() ? null : top();
            org.robolectric.shadows.ShadowActivity.IntentForResult forResult;
            int requestCode = -1;
            while (caller != null && (forResult = shadowOf(caller).getNextStartedActivityForResult()) != null) {
                if (forResult.intent == intent) requestCode = forResult.requestCode;
            }
            if (!stack.isEmpty() && !top().isFinishing()) stack.get(stack.size() - 1).pause();
            ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
            if (requestCode >= 0) {
                shadowOf(c.get()).setCallingPackage(caller.getPackageName());
                callers.put(c.get(), new Object[]{caller, requestCode, intent});
            }
            stack.add(c);
            c.setup();
            System.out.println("activity: " + cls.getName());
        } catch (Throwable t) {
            System.out.println("activity " + cn.getClassName() + " failed: " + t);
            t.printStackTrace(System.out);
        }
    }

    private Activity top() {
        return stack.get(stack.size() - 1).get();
    }

    /** Runs the main looper and pending replies for ms milliseconds, opening and closing activities as the app asks. */
    private void settle(long ms) {
        long end = System.currentTimeMillis() + ms;
        long step = System.currentTimeMillis();
        do {
            ShadowLooper.idleMainLooper();
            Intent next;
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                launch(next);
                ShadowLooper.idleMainLooper();
            }
            boolean topGone = false;
            for (int i = stack.size() - 1; i >= 0; i--) {
                ActivityController<? extends Activity> c = stack.get(i);
                if (c.get().isFinishing() || c.get().isDestroyed()) {
                    topGone |= i == stack.size() - 1;
                    stack.remove(i);
                    if (!c.get().isDestroyed()) c.pause().stop().destroy();
                    Object[] caller = callers.remove(c.get());
                    if (caller != null && !((Activity) caller[0]).isDestroyed()) {
                        // the caller gets the result of the activity it started for one, as on a device
                        shadowOf((Activity) caller[0]).callOnActivityResult((Integer) caller[1],
                                shadowOf(c.get()).getResultCode(), shadowOf(c.get()).getResultIntent());
                    }
                }
            }
            if (topGone && !stack.isEmpty()) {
                ActivityController<? extends Activity> c = stack.get(stack.size() - 1);
                try {
                    c.resume();
                } catch (Throwable ignored) {
                }
                System.out.println("back to: " + c.get().getClass().getName());
            }
            String toast = ShadowToast.getTextOfLatestToast();
            if (toast != null && !toast.equals(lastToast)) System.out.println("toast: " + toast);
            lastToast = toast;
            if (System.currentTimeMillis() < end) {
                try { Thread.sleep(10); } catch (InterruptedException e) { return; }
                long now = System.currentTimeMillis(); // the phone's clock keeps pace with the time gone by
                ShadowLooper.idleMainLooper(now - step, java.util.concurrent.TimeUnit.MILLISECONDS);
                step = now;
            }
        } while (System.currentTimeMillis() < end);
        if (stack.isEmpty()) System.out.println("no activity is open");
    }

    // ---- views -----------------------------------------------------------------------------

    private View root() {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) return d.getWindow().getDecorView();
        return top().getWindow().getDecorView();
    }

    private void back() {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) d.onBackPressed(); // an open dialog takes the back key first
        else top().onBackPressed();
    }

    /** The home key: the launcher comes up, and the app's screens are stopped (the app in the background). */
    private void home() {
        // Unlike Android, no launcher activity is started: the app's activities are only paused
        // and stopped, and they stay on the stack.
        stack.get(stack.size() - 1).pause();
        for (ActivityController<? extends Activity> c : stack) c.stop();
    }

    private void show() {
        Activity a = top();
        System.out.println("activity " + a.getClass().getName());
        if (a instanceof FragmentActivity) fragments(((FragmentActivity) a).getSupportFragmentManager().getFragments(), "  ");
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) System.out.println("dialog " + d.getClass().getName());
        views(root(), "  ");
    }

    private void fragments(List<Fragment> fs, String indent) {
        for (Fragment f : fs) {
            if (!f.isAdded() || f.isHidden()) continue;
            System.out.println(indent + "fragment " + f.getClass().getName());
            fragments(f.getChildFragmentManager().getFragments(), indent + "  ");
        }
    }

    private void views(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) return;
        StringBuilder s = new StringBuilder(indent).append(v.getClass().getSimpleName());
        String id = idName(v);
        if (id != null) s.append(" #").append(id);
        CharSequence text = v instanceof TextView ? ((TextView) v).getText() : v.getContentDescription();
        if (text != null && text.length() > 0) s.append(" \"").append(text.toString().replace('\n', ' ')).append('"');
        if (v instanceof Checkable) s.append(((Checkable) v).isChecked() ? " [checked]" : " [unchecked]");
        if (!v.isEnabled()) s.append(" [disabled]");
        if (id != null || (text != null && text.length() > 0) || v instanceof Checkable || v.hasOnClickListeners())
            System.out.println(s);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            String sub = id != null || text != null ? indent + "  " : indent;
            for (int i = 0; i < g.getChildCount(); i++) views(g.getChildAt(i), sub);
        }
    }

    private static String idName(View v) {
        if (v.getId() == View.NO_ID || v.getId() < 0x01000000) return null;
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (Exception e) {
            return null;
        }
    }

    private View find(View v, String key) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (key.startsWith("\"")) {
            String text = key.substring(1, key.length() - 1);
            CharSequence t = v instanceof TextView ? ((TextView) v).getText() : v.getContentDescription();
            if (t != null && t.toString().equals(text)) return v;
        } else if (key.equals(idName(v))) {
            return v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = g.getChildCount() - 1; i >= 0; i--) { // the last drawn lies on top
                View f = find(g.getChildAt(i), key);
                if (f != null) return f;
            }
        }
        return null;
    }

    private View need(String key) {
        View v = find(root(), key);
        if (v == null) throw new IllegalArgumentException("no view " + key);
        return v;
    }

    private void tap(String key) {
        // Unlike a finger, this dispatches no touch events: the nearest clickable ancestor gets
        // performClick directly.
        View v = need(key);
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        if (!v.isEnabled()) System.out.println("disabled: " + key); // a finger can't press it
        else v.performClick();
    }

    private void type(String key, String text) {
        View v = need(key);
        if (!(v instanceof EditText)) throw new IllegalArgumentException(key + " is no text field");
        if (text.length() > 1 && text.startsWith("\"") && text.endsWith("\"")) text = text.substring(1, text.length() - 1);
        // Unlike a keyboard, no key events are sent: the field's whole text is replaced by
        // setText.
        v.requestFocus();
        ((EditText) v).setText(text);
    }

    private void shot(String file) throws Exception {
        View v = root();
        // The window is drawn into a bitmap by View.draw, not captured from the screen, so
        // anything outside this root, such as the status bar or other windows, is missing.
        Bitmap b = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        try (OutputStream out = new FileOutputStream(file)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + file + " " + b.getWidth() + "x" + b.getHeight());
    }

    /** For the parts' commands: runs the main looper once so their work takes effect. */
    public static void idle() {
        if (Looper.myLooper() == Looper.getMainLooper()) ShadowLooper.idleMainLooper();
    }
}
