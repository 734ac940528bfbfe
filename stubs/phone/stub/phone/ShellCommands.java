package stub.phone;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.function.Consumer;

import static org.robolectric.Shadows.shadowOf;

/**
 * A plain stand-in for the parts of the device that the app shell meets at its start: the task
 * list the launcher trampoline reads (one task holding the launched activity), and the system's
 * permission dialog. Commands:
 * grant - allows the permissions the open screen asked for last and hands the result back to it;
 * deny - refuses them (as "don't ask again") and hands the result back;
 * restart - closes every open screen and starts the app again from the launcher, in the same
 * process with the data the app stored kept (a second start after login); what a new process
 * would start without is set back: the start flow's state and the cached terms answer;
 * terms TYPE VERSION - the API server's term of that type changes to a new version;
 * room FROM [MEMBER...] - member FROM hosts a call (with the members named in it) to which the
 * phone's user was invited but hasn't come: the signal server holds it, the API server lists it
 * among the user's open rooms;
 * debug - the app runs as its debug build does from here on (EngineFactory.debugMode, storage
 * allowed, the log file started as TRTCGroupApplication.onCreate starts it); then `restart`;
 * notification ID - taps the app's notification ID (as `notifications` lists it, e.g. the ongoing
 * call's): the system sends its content intent, one that clears the task closing the open screens.
 */
public class ShellCommands {
    private static Activity resumed;
    private static final java.util.List<Activity> open = new java.util.ArrayList<>();

    public static void register(Map<String, Consumer<String[]>> commands) {
        Application app = RuntimeEnvironment.getApplication();
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.numActivities = 1;
        task.baseActivity = new ComponentName(app, "com.skt.prod.together.intro.StartApp");
        task.topActivity = task.baseActivity;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity a, Bundle b) { open.add(a); }
            @Override public void onActivityStarted(Activity a) { }
            @Override public void onActivityResumed(Activity a) { resumed = a; }
            @Override public void onActivityPaused(Activity a) { }
            @Override public void onActivityStopped(Activity a) { }
            @Override public void onActivitySaveInstanceState(Activity a, Bundle b) { }
            @Override public void onActivityDestroyed(Activity a) { open.remove(a); if (resumed == a) resumed = null; }
        });
        commands.put("grant", a -> answer(true));
        commands.put("deny", a -> answer(false));
        commands.put("restart", a -> restart());
        commands.put("notification", a -> {
            for (android.service.notification.StatusBarNotification sbn : ((android.app.NotificationManager)
                    app.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications()) {
                if (sbn.getId() != Integer.parseInt(a[1])) continue;
                android.app.PendingIntent tap = sbn.getNotification().contentIntent;
                if ((shadowOf(tap).getSavedIntent().getFlags() & android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0)
                    for (Activity o : new java.util.ArrayList<>(open)) o.finish();
                try {
                    tap.send();
                } catch (android.app.PendingIntent.CanceledException e) {
                    System.out.println("notification canceled");
                }
                System.out.println("tapped notification " + a[1] + ": " + shadowOf(tap).getSavedIntent());
            }
        });
        commands.put("room", a -> {
            String[] members = Arrays.copyOfRange(a, 2, a.length);
            String roomId = SignalServer.hostRoom(a[1], members);
            java.util.List<String> invited = new java.util.ArrayList<>(Arrays.asList(members));
            invited.add(com.skt.prod.together.service.AuthManager.getInstance().getUserId());
            stub.server.ApiServer.roomOpened(roomId, a[1], "ticket-" + roomId, "", 0, invited);
            for (String m : members) stub.server.ApiServer.roomJoined(roomId, m);
            System.out.println(a[1] + " hosts " + roomId);
        });
        commands.put("debug", a -> {
            com.skt.trtc.EngineFactory.debugMode = true;
            shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            System.out.println("debug build, file log: " + com.skt.trtc.TrtcLog.getInstance().configureFileLog(true));
        });
        commands.put("terms", a -> {
            stub.server.ApiServer.termsChanged(Integer.parseInt(a[1]), a[2]);
            System.out.println("terms " + a[1] + " now version " + a[2]);
        });
    }

    private static void restart() {
        for (Activity a : new java.util.ArrayList<>(open)) a.finish();
        com.skt.prod.together.application.StartStateManager.getInstance().setState(
                com.skt.prod.together.application.StartStateManager.StartState.STATE_PERMISSION);
        com.skt.prod.together.service.TermsManager.getInstance().reset();
        Application app = RuntimeEnvironment.getApplication();
        android.content.Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        launch.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
        app.startActivity(launch);
        System.out.println("restarting " + launch.getComponent().getClassName());
    }

    private static void answer(boolean allow) {
        if (resumed == null) {
            System.out.println("no open screen");
            return;
        }
        ShadowActivity.PermissionsRequest request = shadowOf(resumed).getLastRequestedPermission();
        if (request == null) {
            System.out.println("no permission was asked for");
            return;
        }
        String[] permissions = request.requestedPermissions;
        int[] results = new int[permissions.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (allow) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        } else {
            shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(permissions);
        }
        System.out.println((allow ? "granted: " : "denied: ") + String.join(", ", permissions));
        resumed.onRequestPermissionsResult(request.requestCode, permissions, results);
        Phone.idle();
    }
}
