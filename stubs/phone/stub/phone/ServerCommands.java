/*
 * The signin command takes the first WebView in the last resumed activity, which register's
 * lifecycle callbacks track, requests the address that view last loaded without following
 * redirects, and prints the page as text.
 */
package stub.phone;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.function.Consumer;

import static org.robolectric.Shadows.shadowOf;

/**
 * A plain stand-in for the browser of the corporate sign-in page (Robolectric's WebView runs no
 * page). Command:
 * signin [LOGIN_ID] - opens the address the web view on screen last loaded (with login_id added when
 * given), prints the page, and follows the sign-in service's redirect as the WebView would: the
 * page it leads to is reported to the web view's client (onPageStarted, onPageFinished).
 */
public final class ServerCommands {
    private static Activity resumed;

    private ServerCommands() {
    }

    public static void register(Map<String, Consumer<String[]>> commands) {
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity a, Bundle b) { }
            @Override public void onActivityStarted(Activity a) { }
            @Override public void onActivityResumed(Activity a) { resumed = a; }
            @Override public void onActivityPaused(Activity a) { }
            @Override public void onActivityStopped(Activity a) { }
            @Override public void onActivitySaveInstanceState(Activity a, Bundle b) { }
            @Override public void onActivityDestroyed(Activity a) { if (resumed == a) resumed = null; }
        });
        commands.put("signin", ServerCommands::signin);
    }

    private static void signin(String[] args) {
        WebView page = resumed == null ? null : find(resumed.getWindow().getDecorView());
        String url = page == null ? null : shadowOf(page).getLastLoadedUrl();
        if (url == null) {
            System.out.println("no sign-in page is open");
            return;
        }
        if (args.length > 1) url += "&login_id=" + URLEncoder.encode(args[1], StandardCharsets.UTF_8);
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setInstanceFollowRedirects(false);
            int code = c.getResponseCode();
            String location = c.getHeaderField("Location");
            try (InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream()) {
                String html = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
                System.out.println("page " + code + ": " + html.replaceAll("<[^>]+>", " ").replaceAll("\\s+", " ").trim());
            }
            if (location == null) return;
            System.out.println("page goes to " + location);
            // Unlike a WebView, only this one redirect is followed and its page is never fetched;
            // the client only hears that it started and finished.
            shadowOf(page).getWebViewClient().onPageStarted(page, location, null);
            shadowOf(page).getWebViewClient().onPageFinished(page, location);
            Phone.idle();
        } catch (Exception e) {
            System.out.println("signin failed: " + e);
        }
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
}
