package stub.phone;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.sso.tid.TidSsoManager;
import stub.server.StatlogServer;
import tid.sktelecom.ssolib.http.WebViewInterface;

import static org.robolectric.Shadows.shadowOf;

/**
 * A plain stand-in for what the device gives the SSO library: an ANDROID_ID (its device id), the
 * error-log host (StatlogServer), and the browser of the SSO login page, which Robolectric's web
 * view doesn't run. Command:
 * ssologin ID PASSWORD [fido] - fills in and sends the login page open in the SSO web view, and hands
 * the page's answer to the page's AndroidAppSSO bridge, as the page's script does; prints the result
 * the app's TidSsoManager hands its listeners. With fido the page's "Set up fingerprint or PIN
 * sign-in" is ticked: the signed-in page then shows its offers first (FidoCommands' fido plays them;
 * its Continue hands the result over).
 * ssostate - prints what the app keeps of its SSO login: the stored ids, the SDK's saved tokens.
 * statlog - prints the error reports the statlog host (StatlogServer) has received.
 * restart (ShellCommands') also sets back what the SSO part holds only while its process lives: the
 * SDK's started flag (TidSsoManager) and the SDK's open token store, as a new process starts.
 */
public class SsoCommands {
    private static Activity resumed;

    private SsoCommands() {
    }

    public static void register(Map<String, Consumer<String[]>> commands) {
        Application app = RuntimeEnvironment.getApplication();
        if (Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID) == null) {
            Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f0c2a9b7d3e11");
        }
        StatlogServer.start();
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity a, Bundle b) { }
            @Override public void onActivityStarted(Activity a) { }
            @Override public void onActivityResumed(Activity a) { resumed = a; }
            @Override public void onActivityPaused(Activity a) { }
            @Override public void onActivityStopped(Activity a) { }
            @Override public void onActivitySaveInstanceState(Activity a, Bundle b) { }
            @Override public void onActivityDestroyed(Activity a) { if (resumed == a) resumed = null; }
        });
        Consumer<String[]> restart = commands.get("restart");
        if (restart != null) commands.put("restart", args -> {
            try {
                java.lang.reflect.Field inited = TidSsoManager.class.getDeclaredField("inited");
                inited.setAccessible(true);
                inited.set(null, false);
                java.lang.reflect.Field store = tid.sktelecom.ssolib.SSOInterface.class.getDeclaredField("dbHandler");
                store.setAccessible(true);
                store.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            restart.accept(args);
        });
        commands.put("ssostate", args -> state());
        commands.put("statlog", args -> {
            System.out.println("statlog received " + StatlogServer.received().size());
            for (com.google.gson.JsonObject e : StatlogServer.received()) System.out.println("  " + e);
        });
        commands.put("ssologin", args -> {
            WebView page = page();
            if (page == null || args.length < 3) {
                System.out.println(page == null ? "no SSO login page is open" : "usage: ssologin ID PASSWORD [fido]");
                return;
            }
            try {
                String form = http(shadowOf(page).getLastLoadedUrl(), null);
                Matcher request = Pattern.compile("name=\"request\" value=\"(\\w+)\"").matcher(form);
                if (!request.find()) {
                    System.out.println("the page has no login form: " + form);
                    return;
                }
                // the page has loaded, as the web view tells its client (which then stops its load timeout)
                shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
                URL url = new URL(shadowOf(page).getLastLoadedUrl().replace(" ", "%20"));
                String done = http(new URL(url, "/auth/login.do").toString(), "request=" + request.group(1)
                        + "&id=" + URLEncoder.encode(args[1], "UTF-8") + "&pw=" + URLEncoder.encode(args[2], "UTF-8")
                        + (args.length > 3 && args[3].equals("fido") ? "&fido=Y" : ""));
                Matcher result = Pattern.compile("loginResult\\('(.*)'\\);").matcher(done);
                if (!result.find()) {
                    System.out.println("the page answered: " + done);
                    return;
                }
                TidSsoManager.getInstance().addListener(new TidSsoManager.SsoListener() {
                    @Override
                    public void onFinishLogin(boolean ok, String errCode, String errDesc) {
                        System.out.println("sso result: " + (ok ? "logged in" : "refused, error " + errCode + " " + errDesc));
                        TidSsoManager.getInstance().removeListener(this);
                    }
                });
                java.lang.reflect.Field waiting = tid.sktelecom.ssolib.SSOInterface.class.getDeclaredField("webViewListener");
                waiting.setAccessible(true);
                if (waiting.get(null) == null) System.out.println("no web login of the SDK waits for this page");
                if (done.contains("rpclient.postMessage")) {
                    // the signed-in page: the web view shows it, its Continue hands the result over
                    page.loadDataWithBaseURL(new URL(url, "/auth/login.do").toString(), done, "text/html", "utf-8", null);
                    System.out.println("ssologin: the page offers fingerprint or PIN sign-in (fido)");
                    return;
                }
                WebViewInterface bridge = (WebViewInterface) shadowOf(page).getJavascriptInterface("AndroidAppSSO");
                bridge.loginResult(result.group(1).replace("\\'", "'").replace("\\\\", "\\"));
                Phone.idle();
                System.out.println("ssologin sent");
            } catch (Exception e) {
                System.out.println("ssologin failed: " + e);
            }
        });
    }

    private static void state() {
        TidSsoManager m = TidSsoManager.getInstance();
        com.skt.prod.together.service.AuthManager auth = com.skt.prod.together.service.AuthManager.getInstance();
        StringBuilder tokens = new StringBuilder();
        for (tid.sktelecom.ssolib.model.SSOToken t : tid.sktelecom.ssolib.SSOInterface.getDBHandler(RuntimeEnvironment.getApplication()).getTokenList())
            tokens.append(' ').append(t.getLoginID());
        System.out.println("sso: inited=" + m.isInited() + " savedSession=" + m.hasSavedSession() + " loginId=" + m.getLoginId()
                + " idToken=" + (m.getIdToken() != null) + " myMdn=" + auth.getMyMdn() + " otherMdn=" + m.getSsoSessionId()
                + " subsId=" + auth.getSubsId() + " sdkTokens=[" + tokens.toString().trim() + "]");
    }

    /** The SSO web view of the activity in front, or null. */
    static WebView page() {
        return resumed == null ? null : find(resumed.getWindow().getDecorView());
    }

    private static WebView find(View v) {
        if (v instanceof WebView) return (WebView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                WebView w = find(((ViewGroup) v).getChildAt(i));
                if (w != null) return w;
            }
        }
        return null;
    }

    private static String http(String url, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url.replace(" ", "%20")).openConnection();
        if (form != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
