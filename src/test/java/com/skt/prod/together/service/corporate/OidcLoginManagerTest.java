/*
 * Drives a corporate login through LoginActivity under Robolectric, against local API and OIDC
 * servers. Clicking the corporate button loads a sign-in page into a WebView. signIn requests that
 * page itself and returns the redirect target. Handing that target to the WebView client's
 * onPageFinished finishes the login, which is confirmed when TermAgreeActivity is the next
 * activity started. Two refreshLogin calls follow: the first must succeed and change the id token,
 * and the second, made after the OIDC server is reset, must fail. Shared singletons are cleared in
 * the @Before method and reset again in the @After method.
 */
package com.skt.prod.together.service.corporate;

import android.webkit.WebView;

import com.skt.prod.together.R;
import com.skt.prod.together.activity.Login.LoginActivity;
import com.skt.prod.together.activity.TermsAgree.TermAgreeActivity;
import com.skt.prod.together.service.ApiManager;
import com.skt.prod.together.service.AuthManager;
import com.skt.prod.together.service.ZalviTiaClientManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import stub.server.ApiServer;
import stub.server.OidcServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Corporate login from the login screen's button against the API and OIDC stand-ins: the sign-in
 * page's redirect brings the code, its tokens lead to GetAccessToken2, which asks for the terms;
 * later starts refresh the tokens without the page.
 */
@RunWith(RobolectricTestRunner.class)
public class OidcLoginManagerTest {
    static {
        // This runs in a static initializer, so the property is set before any @Before or test
        // method runs.
        System.setProperty("together.local", "127.0.0.1");
    }

    @Before
    public void servers() {
        // Each server is started and then reset, so rooms, grants or tokens left by an earlier
        // test do not carry into this one.
        ApiServer.start();
        ApiServer.reset();
        OidcServer.start();
        OidcServer.reset();
        // ApiManager's private apiService field is set to null through reflection, so the service
        // object from an earlier test is not kept.
        ReflectionHelpers.setField(ApiManager.getInstance(), "apiService", null);
        AuthManager.getInstance().clearAuthData(); // a first sign-in on this phone
    }

    @After
    public void putBack() {
        ZalviTiaClientManager.getInstance().reset(); // the next tests sign in as plain users
    }

    /**
     * Polls the condition until it holds, failing with an AssertionError after 10 seconds. Each
     * round idles the main looper so main-thread work posted by the app runs, then sleeps 10 ms. A
     * condition that is already true returns at once, without idling.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** What the WebView does with the sign-in page: loads it and reports where its redirect leads. */
    private static String signIn(WebView page) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(shadowOf(page).getLastLoadedUrl()).openConnection();
        // With redirects off, the 302 itself is returned, and its Location header still carries
        // the redirect URL with the code and state.
        c.setInstanceFollowRedirects(false);
        assertEquals(302, c.getResponseCode());
        return c.getHeaderField("Location");
    }

    @Test
    public void corporateButtonSignsInAndAsksForTheTerms() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.llBottomButtonLoginCorporate).performClick();
        // Both parts are needed: the WebView has to exist and has to have loaded a URL, because
        // signIn reads getLastLoadedUrl.
        await(() -> login.findViewById(R.id.webview) != null && shadowOf((WebView) login.findViewById(R.id.webview)).getLastLoadedUrl() != null);
        WebView page = login.findViewById(R.id.webview);
        OidcLoginManager oidc = ZalviTiaClientManager.getInstance().getCorporateClient();

        String redirect = signIn(page);
        // The numeric state is replaced with "x", so for example "...&state=123" becomes
        // "...&state=x". A redirect whose state does not match must be ignored, which leaves the
        // id token null.
        oidc.onUrlLoaded(redirect.replaceFirst("state=\\d+", "state=x")); // another login's redirect
        assertEquals(null, oidc.getIdToken());
        shadowOf(page).getWebViewClient().onPageFinished(page, redirect);
        await(() -> TermAgreeActivity.class.getName().equals(nextActivity()));

        String idToken = oidc.getIdToken();
        AtomicReference<Boolean> refreshed = new AtomicReference<>();
        // Only the first callback argument, the success flag, is kept. The reference starts null,
        // so null means the callback has not run yet.
        oidc.refreshLogin((ok, code, msg) -> refreshed.set(ok));
        await(() -> refreshed.get() != null);
        assertTrue(refreshed.get());
        assertNotEquals(idToken, oidc.getIdToken());

        OidcServer.reset(); // the sign-in service forgot the grant: the refresh is refused
        // The reference is cleared so the await below waits for this second callback rather than
        // seeing the first result.
        refreshed.set(null);
        oidc.refreshLogin((ok, code, msg) -> refreshed.set(ok));
        await(() -> refreshed.get() != null);
        assertFalse(refreshed.get());
    }

    private static String nextActivity() {
        // peekNextStartedActivity does not consume the intent. The method returns null when no
        // activity was started or when the intent has no component.
        android.content.Intent i = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        return i == null || i.getComponent() == null ? null : i.getComponent().getClassName();
    }
}
