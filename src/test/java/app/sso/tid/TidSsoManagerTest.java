/*
 * Runs the SSO login under Robolectric against local API and SSO servers, then simulates a process
 * restart and checks that the app's start-up path reuses the stored session. The test steps
 * through the SDK's activity chain: it takes each started intent and builds the next activity from
 * it. It then plays the login page itself over HTTP and hands the page's result to the web view's
 * JavaScript interface. A class-level setup points together.local at the loopback address and
 * restores the earlier value afterwards, and an after-method resets the singletons.
 */
package app.sso.tid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.skt.prod.together.activity.Login.LoginActivity;
import com.skt.prod.together.service.ZalviTiaClientManager;

import stub.server.ApiServer;
import stub.server.SsoServer;
import tid.sktelecom.ssolib.CustomTabAuthResultActivity;
import tid.sktelecom.ssolib.SSOInterface;
import tid.sktelecom.ssolib.SSOWebViewActivity;
import tid.sktelecom.ssolib.http.WebViewInterface;

/**
 * SSO login as the app starts it: TidSsoManager asks the app's server for the SSO client, starts
 * the SDK, logs in in the SSO login page and tells its listener; the id token is kept. After a
 * restart the app's start check (LoginActivity) validates the kept session and logs in with it.
 */
@RunWith(RobolectricTestRunner.class)
public class TidSsoManagerTest {

    /**
     * Holds the value of together.local from before this class changed it; null means it was
     * unset, and restoreHost then clears the property, because System.setProperty rejects a null
     * value.
     */
    private static String previousHost;

    /**
     * The servers start once for the whole class; the property is set first so it is in place
     * before either server starts.
     */
    @BeforeClass
    public static void startServers() {
        previousHost = System.getProperty("together.local");
        System.setProperty("together.local", "127.0.0.1");
        ApiServer.start();
        SsoServer.start();
    }

    @AfterClass
    public static void restoreHost() {
        if (previousHost == null) System.clearProperty("together.local");
        else System.setProperty("together.local", previousHost);
    }

    /** Puts back what the app keeps in its singletons, so later tests start logged out. */
    @After
    public void forgetLogin() {
        // The stored session is cleared first, then the manager's in-memory state is reset, and
        // then the client manager is reset.
        TidSsoManager.getInstance().clearSession();
        TidSsoManager.getInstance().reset();
        ZalviTiaClientManager.getInstance().reset();
    }

    /**
     * Polls up to 500 times, running the main looper and sleeping 10 ms each round, so about 5
     * seconds at most. On timeout it returns without failing and leaves the next assertion to
     * report it; the final idle runs callbacks posted by the last change.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Escapes spaces in the URL as %20. With a form, setting doOutput and writing the body turns
     * the HttpURLConnection request into a POST, otherwise it stays a GET. Returns the whole body
     * decoded as UTF-8; a non-2xx status throws from getInputStream.
     */
    private static String http(String url, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url.replace(" ", "%20")).openConnection();
        if (form != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void loginInTheSsoPageReachesTheListenerAndSurvivesARestart() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Fixes ANDROID_ID before initTid, so any value read from it is the same before and after
        // the simulated restart.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TidSsoManager sso = TidSsoManager.getInstance();
        // One-element arrays let the lambdas hand values to the test thread; null means the
        // callback has not arrived yet.
        Boolean[] inited = new Boolean[1];
        sso.setInitCallback(ok -> inited[0] = ok);
        sso.initTid(activity);
        await(() -> inited[0] != null);
        assertTrue(inited[0]);

        String[] finished = new String[1];
        sso.addListener((ok, code, desc) -> finished[0] = ok + ":" + code);
        sso.login();
        Intent[] started = new Intent[1];
        // login starts the custom-tab result activity; once that is built, it starts the SDK's web
        // view activity, whose intent is awaited in the same way.
        await(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        Robolectric.buildActivity(CustomTabAuthResultActivity.class, started[0]).setup();
        await(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        SSOWebViewActivity host = Robolectric.buildActivity(SSOWebViewActivity.class, started[0]).setup().get();

        // The web view is the first child of the content root. Its last loaded URL is fetched
        // directly, and the hidden request field is pulled out of the returned HTML.
        WebView webView = (WebView) ((ViewGroup) host.findViewById(android.R.id.content)).getChildAt(0);
        Matcher request = Pattern.compile("name=\"request\" value=\"(\\w+)\"").matcher(http(shadowOf(webView).getLastLoadedUrl(), null));
        request.find();
        // Posting the request value with the credentials returns a script that calls loginResult
        // with a single-quoted argument. The captured text is unescaped for \' and \\ before it
        // reaches the AndroidAppSSO interface.
        Matcher result = Pattern.compile("loginResult\\('(.*)'\\);").matcher(http("http://127.0.0.1:" + SsoServer.PORT + "/auth/login.do",
                "request=" + request.group(1) + "&id=minji.kim&pw=tid-pass-1"));
        result.find();
        ((WebViewInterface) shadowOf(webView).getJavascriptInterface("AndroidAppSSO")).loginResult(result.group(1).replace("\\'", "'").replace("\\\\", "\\"));
        await(() -> finished[0] != null);

        // The listener's ok flag and code joined by a colon: success with code 0.
        assertEquals("true:0", finished[0]);
        assertEquals("minji.kim", SsoServer.loginIdOf(sso.getIdToken()));
        assertEquals("minji.kim", sso.getLoginId());

        // A restart: what the process held is gone, what the app and the SDK stored stays.
        Field initedFlag = TidSsoManager.class.getDeclaredField("inited");
        initedFlag.setAccessible(true);
        initedFlag.set(null, false);
        Field store = SSOInterface.class.getDeclaredField("dbHandler");
        store.setAccessible(true);
        store.set(null, null);
        String[] restarted = new String[1];
        // The start check ends in onSkipped or onFinished; the test records which one, and expects
        // a successful finish, a re-initialized manager and the same login in the id token.
        LoginActivity.startWorkItem(activity, new LoginActivity.WorkItemCallback() {
            @Override
            public void onSkipped() {
                restarted[0] = "skipped";
            }

            @Override
            public void onFinished(boolean ok) {
                restarted[0] = "finished " + ok;
            }
        });
        await(() -> restarted[0] != null);

        assertEquals("finished true", restarted[0]);
        assertTrue(sso.isInited());
        assertEquals("minji.kim", SsoServer.loginIdOf(sso.getIdToken()));
    }
}
