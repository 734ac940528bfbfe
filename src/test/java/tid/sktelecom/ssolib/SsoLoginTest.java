package tid.sktelecom.ssolib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import androidx.browser.customtabs.CustomTabsService;
import androidx.browser.customtabs.CustomTabsSessionToken;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stub.server.SsoServer;
import tid.sktelecom.ssolib.db.SharedPrefStorage;
import tid.sktelecom.ssolib.http.WebViewInterface;

/**
 * The SSO login job through the library as the app drives it: the login page in the web view
 * host, then the saved-token login, the validation and the logout; and the error codes that send
 * the user back to the login page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SsoLoginTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SSOInterface sso = new SSOInterface();
    /**
     * A one-slot array lets the callback lambda store the result; tests set it back to null before
     * each call whose result they wait for.
     */
    private final HashMap<String, String>[] answer = new HashMap[1];
    private final SSOInterface.ResultCallback callback = result -> answer[0] = result;

    /**
     * The together.local value from before the class ran, put back afterwards so later test
     * classes see what they had.
     */
    private static String previousHost;

    @BeforeClass
    public static void startServer() {
        // Saved before it is overwritten so restoreHost can put it back.
        previousHost = System.getProperty("together.local");
        System.setProperty("together.local", "127.0.0.1");
        SsoServer.start();
    }

    @AfterClass
    public static void restoreHost() {
        // A null previous value means the property was unset, so it is cleared rather than set to
        // null, which System.setProperty does not accept.
        if (previousHost == null) System.clearProperty("together.local");
        else System.setProperty("together.local", previousHost);
    }

    @Before
    public void setUp() throws Exception {
        // Server state from an earlier test must not reach this one.
        SsoServer.reset();
        // SSOInterface keeps these two in static fields; setting them to null drops the instances
        // an earlier test created against its own setup.
        for (String name : new String[]{"dbHandler", "syncManager"}) {
            Field f = SSOInterface.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, null);
        }
        android.provider.Settings.Secure.putString(app.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        // The helper caches the browser package it found, so it is cleared to keep one test's
        // browser from carrying over to the next.
        Field cached = tid.sktelecom.ssolib.customtabs.CustomTabsHelper.class.getDeclaredField("cachedPackageName");
        cached.setAccessible(true);
        cached.set(null, null);
        // The server URL points the SDK at the local server's port before the SDK is initialised.
        sso.setServerURL("http://127.0.0.1:" + SsoServer.PORT);
        sso.initializeSDK(app, "meeting-tid-android", "AOS ZalviTia", true, false);
    }

    /**
     * OIDC parameters passed on every call; the redirect_uri is the address the Custom Tab tests
     * later redirect to.
     */
    private HashMap<String, String> oidc() {
        HashMap<String, String> p = new HashMap<>();
        p.put("client_id", "meeting-tid-android");
        p.put("client_secret", "tid-secret-7d81e0");
        p.put("redirect_uri", "https://www.redirect.example");
        p.put("scope", "openid");
        p.put("response_type", "id_token");
        p.put("state", "s1");
        p.put("nonce", "n1");
        return p;
    }

    /**
     * Polls up to 500 times with 10 ms sleeps, about five seconds, draining the main looper each
     * round so posted callbacks run; on timeout it returns quietly and leaves the failure to the
     * caller's assertion, after one last drain.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits for the app to start an activity, checks it is the expected class, and builds it from
     * that very intent through setup, which runs it up to resumed.
     */
    private <T extends Activity> T next(Class<T> type) throws InterruptedException {
        Intent[] started = new Intent[1];
        await(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(type.getName(), started[0].getComponent().getClassName());
        return Robolectric.buildActivity(type, started[0]).setup().get();
    }

    /** Plays the browser: fetches the login page the web view shows, signs in, hands the answer to the page's bridge. */
    private void signIn(SSOWebViewActivity host, String id, String password) throws Exception {
        // The web view is the first child of the content view, and its last loaded URL is the
        // login page.
        WebView webView = (WebView) ((ViewGroup) host.findViewById(android.R.id.content)).getChildAt(0);
        String page = http(shadowOf(webView).getLastLoadedUrl(), null);
        // The page's hidden request field is posted back together with the credentials.
        Matcher request = Pattern.compile("name=\"request\" value=\"(\\w+)\"").matcher(page);
        request.find();
        String done = http("http://127.0.0.1:" + SsoServer.PORT + "/auth/login.do",
                "request=" + request.group(1) + "&id=" + id + "&pw=" + password);
        // The server's reply calls loginResult with a single-quoted JavaScript string; escaped
        // quotes and backslashes are undone so the bridge gets the text as the page's script would
        // pass it.
        Matcher result = Pattern.compile("loginResult\\('(.*)'\\);").matcher(done);
        result.find();
        ((WebViewInterface) shadowOf(webView).getJavascriptInterface("AndroidAppSSO")).loginResult(result.group(1).replace("\\'", "'").replace("\\\\", "\\"));
    }

    private static String http(String url, String form) throws Exception {
        // Spaces are percent-encoded because java.net.URL does not encode them.
        HttpURLConnection c = (HttpURLConnection) new URL(url.replace(" ", "%20")).openConnection();
        if (form != null) {
            // setDoOutput makes HttpURLConnection send a POST with the form as body; with a null
            // form the request stays a GET.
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
    public void webLoginThenTokenLoginValidateAndLogout() throws Exception {
        // No browser is installed here, so the flow goes from the result activity to the in-app
        // web view host.
        sso.loginForceInApp(null, oidc(), "android.support.customtabs.action.CustomTabsService", callback);
        next(CustomTabAuthResultActivity.class);
        signIn(next(SSOWebViewActivity.class), "minji.kim", "tid-pass-1");
        await(() -> answer[0] != null);
        assertEquals("0", answer[0].get("error"));
        // The id token names the user who signed in.
        assertEquals("minji.kim", SsoServer.loginIdOf(answer[0].get("id_token")));
        // The token saved by the web login, kept to compare with the one the token login stores.
        String firstToken = SSOInterface.getDBHandler(app).getTokenInfo("minji.kim", false).getSSOToken();

        answer[0] = null;
        sso.ssoAutoLogin(null, oidc(), "minji.kim", false, false, false, callback);
        await(() -> answer[0] != null);
        assertEquals("0", answer[0].get("error"));
        // The saved-token login must store a new token in place of the first.
        assertNotEquals(firstToken, SSOInterface.getDBHandler(app).getTokenInfo("minji.kim", false).getSSOToken());

        // Validation runs synchronously and returns its map directly, without the callback.
        assertEquals("Y", sso.ssoValidateSync(null, oidc(), "minji.kim", false).get("validate_yn"));

        answer[0] = null;
        sso.ssoLogout(null, oidc(), "minji.kim", false, callback);
        await(() -> answer[0] != null);
        assertEquals("0", answer[0].get("error"));
        // Logout removes the stored token entry.
        assertNull(SSOInterface.getDBHandler(app).getTokenInfo("minji.kim", false));
    }

    /** A browser offering Custom Tabs: its tab service answers every call as done. */
    private void installBrowser() {
        // An http VIEW intent resolving to this package makes it a browser; the service entry
        // below makes it offer Custom Tabs.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("http://"));
        ResolveInfo activity = new ResolveInfo();
        activity.activityInfo = new ActivityInfo();
        activity.activityInfo.packageName = "org.example.browser";
        activity.activityInfo.name = "org.example.browser.Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(view, activity);
        ResolveInfo service = new ResolveInfo();
        service.serviceInfo = new ServiceInfo();
        service.serviceInfo.packageName = "org.example.browser";
        service.serviceInfo.name = "org.example.browser.Tabs";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION).setPackage("org.example.browser"), service);
        CustomTabsService tabs = new CustomTabsService() {
            @Override protected boolean warmup(long flags) { return true; }
            @Override protected boolean newSession(CustomTabsSessionToken token) { return true; }
            @Override protected boolean mayLaunchUrl(CustomTabsSessionToken token, Uri url, Bundle extras, List<Bundle> others) { return true; }
            @Override protected Bundle extraCommand(String name, Bundle args) { return null; }
            @Override protected boolean updateVisuals(CustomTabsSessionToken token, Bundle bundle) { return true; }
            @Override protected boolean requestPostMessageChannel(CustomTabsSessionToken token, Uri origin) { return false; }
            @Override protected int postMessage(CustomTabsSessionToken token, String message, Bundle extras) { return 0; }
            @Override protected boolean validateRelationship(CustomTabsSessionToken token, int relation, Uri origin, Bundle extras) { return false; }
            @Override protected boolean receiveFile(CustomTabsSessionToken token, Uri uri, int purpose, Bundle extras) { return false; }
        };
        // Binding to the tab service component gets this in-process service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName("org.example.browser", "org.example.browser.Tabs"), tabs.onBind(new Intent()));
    }

    /** Starts the Custom Tab login; tab[0] is the browser's intent, the result activity waits. */
    private ActivityController<CustomTabAuthResultActivity> openTab(Intent[] tab) throws InterruptedException {
        // The browser must be registered before the login starts so the library finds Custom Tabs
        // support.
        installBrowser();
        sso.loginForceInApp(null, oidc(), "android.support.customtabs.action.CustomTabsService", callback);
        // The first started intent is for the result activity; that activity is then built from it
        // and starts the browser's VIEW intent, which overwrites tab[0].
        await(() -> (tab[0] = shadowOf(app).getNextStartedActivity()) != null);
        ActivityController<CustomTabAuthResultActivity> waiting = Robolectric.buildActivity(CustomTabAuthResultActivity.class, tab[0]).setup();
        await(() -> (tab[0] = shadowOf(waiting.get()).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, tab[0].getAction());
        // Paused and stopped as if the browser now covered it; redirect brings it back.
        return waiting.pause().stop();
    }

    private void redirect(ActivityController<CustomTabAuthResultActivity> waiting, String location) {
        // The redirect receiver takes the callback URL and starts the result activity again; that
        // intent goes to the waiting one through newIntent, followed by restart and resume as when
        // returning from the browser.
        Robolectric.buildActivity(RedirectUriReceiverActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(location))).setup();
        waiting.newIntent(shadowOf(app).getNextStartedActivity()).restart().resume();
    }

    @Test
    public void customTabLoginExchangesTheCodeForAnAccessToken() throws Exception {
        Intent[] started = new Intent[1];
        ActivityController<CustomTabAuthResultActivity> waiting = openTab(started);
        // The tab's data is the authorize URL, and fetching it gives the login page.
        String page = http(started[0].getDataString(), null);
        Matcher request = Pattern.compile("name=\"request\" value=\"(\\w+)\"").matcher(page);
        request.find();
        HttpURLConnection login = (HttpURLConnection) new URL("http://127.0.0.1:" + SsoServer.PORT + "/auth/login.do").openConnection();
        // Redirects are not followed so the 302's Location, the redirect URI carrying the code,
        // can be handed to the app.
        login.setInstanceFollowRedirects(false);
        login.setDoOutput(true);
        try (OutputStream out = login.getOutputStream()) {
            out.write(("request=" + request.group(1) + "&id=minji.kim&pw=tid-pass-1").getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(302, login.getResponseCode());

        redirect(waiting, login.getHeaderField("Location"));
        await(() -> answer[0] != null);
        assertEquals("0", answer[0].get("error"));
        assertEquals("minji.kim", SsoServer.loginIdOf(answer[0].get("id_token")));
        // The access token stored after the code exchange must also reach the Blockstore shadow,
        // together with the tidSDKData entry.
        String accessToken = SSOInterface.getDBHandler(app).getAccessToken("minji.kim");
        await(() -> stub.phone.ShadowBlockstore.storedText().contains(accessToken));
        assertTrue(stub.phone.ShadowBlockstore.storedText().contains("tidSDKData"));

        answer[0] = null;
        sso.ssoAutoLogin(null, oidc(), "minji.kim", false, false, false, callback);
        await(() -> answer[0] != null);
        assertEquals("0", answer[0].get("error"));
        // The token login replaces the access token.
        assertNotEquals(accessToken, SSOInterface.getDBHandler(app).getAccessToken("minji.kim"));

        answer[0] = null;
        // With the saved key id emptied and a client id the server does not know, the token login
        // ends in the RSA key error.
        new SharedPrefStorage(app).saveEncrypted("PREF_RSA_KID", "");
        HashMap<String, String> unknownClient = oidc();
        unknownClient.put("client_id", "unknown-client");
        sso.ssoAutoLogin(null, unknownClient, "minji.kim", false, false, false, callback);
        await(() -> answer[0] != null);
        assertEquals(ResultCode.COMMON_ERROR_RSA_KEY_FAIL.getCode(), answer[0].get("error"));
    }

    @Test
    public void customTabErrorCodeRestartsLoginInThePageWithItsServiceType() throws Exception {
        ActivityController<CustomTabAuthResultActivity> waiting = openTab(new Intent[1]);
        // This error code in the redirect restarts the login in the web view instead of answering
        // the callback, and the page URL carries service_type=22.
        redirect(waiting, "https://www.redirect.example?error=3801&error_description=again");
        SSOWebViewActivity host = next(SSOWebViewActivity.class);
        WebView webView = (WebView) ((ViewGroup) host.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(shadowOf(webView).getLastLoadedUrl().contains("service_type=22&"));
        assertNull(answer[0]);
    }

    @Test
    public void wrongPasswordIsRefusedWithTheServersError() throws Exception {
        sso.loginForceInApp(null, oidc(), "android.support.customtabs.action.CustomTabsService", callback);
        next(CustomTabAuthResultActivity.class);
        signIn(next(SSOWebViewActivity.class), "minji.kim", "wrong");
        await(() -> answer[0] != null);
        // The server's error code is passed through unchanged and nothing is stored.
        assertEquals("3003", answer[0].get("error"));
        assertNull(SSOInterface.getDBHandler(app).getTokenInfo("minji.kim", false));
    }

    @Test
    public void tokenTheServerRefusesIsDroppedAndLoginRestartsInThePage() throws Exception {
        // A stored token the server refuses: the token login deletes it and opens the login page
        // without calling back, and a sign-in there then completes with a new token.
        SSOInterface.getDBHandler(app).saveTokenEntry("junho.lee", "ss-old", "stale-token", "Y", System.currentTimeMillis(), false, "", "", "");
        sso.ssoAutoLogin(null, oidc(), "junho.lee", false, false, false, callback);
        SSOWebViewActivity host = next(SSOWebViewActivity.class);
        assertNull(SSOInterface.getDBHandler(app).getTokenInfo("junho.lee", false));
        assertNull(answer[0]);
        signIn(host, "junho.lee", "tid-pass-2");
        await(() -> answer[0] != null);
        assertEquals("0", answer[0].get("error"));
        assertNotNull(SSOInterface.getDBHandler(app).getTokenInfo("junho.lee", false));
    }

    @Test
    public void noStoredTokenMeansNoTokenLogin() {
        sso.ssoAutoLogin(null, oidc(), "soyeon.park", false, false, false, callback);
        // No await is used: without a stored token the callback has already run when ssoAutoLogin
        // returns.
        assertEquals(ResultCode.COMMON_ERROR_NO_TOKENS.getCode(), answer[0].get("error"));
    }
}
