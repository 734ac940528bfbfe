package stub.phone;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import static org.robolectric.Shadows.shadowOf;

/**
 * A plain stand-in for the apps that start this one: the phone's dialer (the video-call actions of
 * the app's phone account), a browser or a message opening a meeting link, another app asking for
 * a call by a call link and getting the call's answer back. Command:
 * intent ACTION [URI|-] [NAME=VALUE | NAME=[V1,V2,...] ...] - hands the app that intent as the
 * system does: resolved through the manifest's intent filters (an intent that no filter takes
 * reaches nothing), started in a new task, with the extras given (a string, or a list of strings).
 * A call link's payload may be written as JSON after /call/ (spaces allowed): the asking app
 * encodes it as the app reads it (URL-safe base64), and it is installed under the payload's
 * "scheme": each address the app opens there (the call's answer) is printed as
 * `answer to SCHEME: JSON`.
 * The phone also has a share target, an app taking plain text sent to it (ACTION_SEND text/plain):
 * it prints what it got as `shared [to ADDRESS]: TEXT`.
 */
public final class IntentCommands {
    private static final Set<String> answerAddresses = new LinkedHashSet<>();

    private IntentCommands() {
    }

    public static void register(Map<String, Consumer<String[]>> commands) {
        commands.put("intent", IntentCommands::intent);
        Application app = RuntimeEnvironment.getApplication();
        android.content.ComponentName target = new android.content.ComponentName(app, ShareTarget.class);
        org.robolectric.shadows.ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.addActivityIfNotPresent(target);
        IntentFilter filter = IntentFilter.create(Intent.ACTION_SEND, "text/plain");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(target, filter);
    }

    private static void intent(String[] a) {
        if (a.length < 2) {
            System.out.println("usage: intent ACTION [URI|-] [NAME=VALUE | NAME=[V1,V2,...] ...]");
            return;
        }
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(a[1]);
        int i = 2;
        if (i < a.length) {
            StringBuilder uri = new StringBuilder(a[i++]);
            while (depth(uri) > 0 && i < a.length) uri.append(' ').append(a[i++]); // a JSON payload with spaces
            if (!uri.toString().equals("-")) intent.setData(Uri.parse(callLink(uri.toString())));
        }
        for (; i < a.length; i++) {
            int eq = a[i].indexOf('=');
            String name = a[i].substring(0, eq), value = a[i].substring(eq + 1);
            if (value.startsWith("[") && value.endsWith("]"))
                intent.putStringArrayListExtra(name, new ArrayList<>(Arrays.asList(value.substring(1, value.length() - 1).split(","))));
            else intent.putExtra(name, value);
        }
        ResolveInfo target = app.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (target == null) {
            System.out.println("no app takes " + intent);
            return;
        }
        intent.setClassName(target.activityInfo.packageName, target.activityInfo.name);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        System.out.println("intent to " + target.activityInfo.name + ": " + intent.toUri(0));
        app.startActivity(intent);
    }

    private static int depth(CharSequence s) {
        int d = 0;
        for (int i = 0; i < s.length(); i++) d += s.charAt(i) == '{' ? 1 : s.charAt(i) == '}' ? -1 : 0;
        return d;
    }

    /** A call link with its payload as JSON: the asking app installed under its scheme, the payload encoded. */
    private static String callLink(String uri) {
        int at = uri.indexOf("/call/{");
        if (at < 0) return uri;
        String json = uri.substring(at + 6);
        try {
            String answerTo = new JSONObject(json).getString("scheme");
            if (answerAddresses.add(answerTo)) install(Uri.parse(answerTo).getScheme());
        } catch (Exception e) {
            System.out.println("payload without its scheme: " + e);
        }
        return uri.substring(0, at + 6) + Base64.getUrlEncoder().withoutPadding().encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }

    private static void install(String scheme) {
        Application app = RuntimeEnvironment.getApplication();
        android.content.ComponentName asker = new android.content.ComponentName(app, AskingApp.class);
        org.robolectric.shadows.ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.addActivityIfNotPresent(asker);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        pm.addIntentFilterForActivity(asker, filter);
    }

    /** The app that asked for a call: prints each answer it is opened with, then goes back. */
    public static class AskingApp extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            String uri = String.valueOf(getIntent().getData());
            for (String to : answerAddresses) {
                if (uri.startsWith(to)) {
                    byte[] json = Base64.getUrlDecoder().decode(uri.substring(to.length()));
                    uri = to + ": " + new String(json, StandardCharsets.UTF_8);
                }
            }
            System.out.println("answer to " + uri);
            finish();
        }
    }

    /** The share target: prints the text it is sent (and the address given with it), then goes back. */
    public static class ShareTarget extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            String to = getIntent().getStringExtra("address");
            System.out.println("shared" + (to == null ? "" : " to " + to) + ": " + getIntent().getStringExtra(Intent.EXTRA_TEXT));
            finish();
        }
    }
}
