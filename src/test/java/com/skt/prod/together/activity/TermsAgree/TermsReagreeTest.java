package com.skt.prod.together.activity.TermsAgree;

import static com.skt.prod.together.service.ServiceJobsTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.skt.prod.together.activity.Main.MainActivity;
import com.skt.prod.together.application.StartStateManager;
import com.skt.prod.together.service.AccessTokenManager;
import com.skt.prod.together.service.AuthManager;
import com.skt.prod.together.service.TermsManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import stub.server.ApiServer;

/**
 * Sign-in by SMS code refuses a wrong code; the re-agree step of the start then goes on to the main
 * screen while the terms stand, and asks again once a required term changes on the server.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class TermsReagreeTest {
    static {
        System.setProperty("together.local", "127.0.0.1");
    }

    /** The server's terms and the start state (a process-wide singleton) start afresh for the next test. */
    @After
    public void forgetChangedTerms() {
        ApiServer.reset();
        StartStateManager.getInstance().setState(StartStateManager.StartState.STATE_PERMISSION);
    }


    private static String nextScreen(Application app) {
        AtomicReference<String> next = new AtomicReference<>();
        await(() -> {
            android.content.Intent i = shadowOf(app).getNextStartedActivity();
            if (i != null && i.getComponent() != null) next.set(i.getComponent().getClassName());
            return next.get() != null;
        });
        return next.get();
    }

    @Test
    public void aWrongCodeIsRefusedAndChangedTermsAreAskedAgainAtTheNextStart() {
        ApiServer.start(); // before the app, whose start asks the server for the latest version
        ApiServer.reset();
        Application app = RuntimeEnvironment.getApplication();
        String mdn = "01020000003"; // a member who agreed to the terms
        AuthManager auth = AuthManager.getInstance();
        auth.setMyMdn(mdn);
        AtomicReference<Boolean> ok = new AtomicReference<>();
        auth.requestSmsAuthCode(mdn, null, (s, c, r) -> ok.set(s));
        await(() -> ok.get() != null);
        assertTrue(ok.get());
        ok.set(null);
        auth.requestSubscription("000000".equals(ApiServer.lastSmsCode(mdn)) ? "111111" : "000000", null, (s, c, r) -> ok.set(s));
        await(() -> ok.get() != null);
        assertEquals("a wrong code is refused", false, ok.get());
        ok.set(null);
        auth.requestSubscription(ApiServer.lastSmsCode(mdn), null, (s, c, r) -> ok.set(s));
        await(() -> ok.get() != null);
        assertTrue(ok.get());
        ok.set(null);
        AccessTokenManager.getInstance().requestAccessTokenWithOptions(true, false, "Park Soyeon", (s, t, c, r) -> ok.set(s));
        await(() -> ok.get() != null);
        assertTrue(ok.get());
        shadowOf(app).clearNextStartedActivities();

        Activity start = Robolectric.buildActivity(Activity.class).setup().get();
        TermsManager.getInstance().reset();
        TermAgreeActivityForRestart.startForRestart(start, null);
        assertEquals(MainActivity.class.getName(), nextScreen(app));

        ApiServer.termsChanged(101, "4");
        TermsManager.getInstance().reset(); // a new start knows nothing of the terms yet
        TermAgreeActivityForRestart.startForRestart(Robolectric.buildActivity(Activity.class).setup().get(), null);
        assertEquals(TermAgreeActivityForRestart.class.getName(), nextScreen(app));
    }
}
