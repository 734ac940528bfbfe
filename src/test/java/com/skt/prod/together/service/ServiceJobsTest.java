/*
 * Tests the service facades against the API stub under Robolectric, and provides the await and
 * signIn helpers that other test classes import. await polls a condition and idles the main looper
 * between polls, so callbacks posted there run. signIn chains the SMS code request, the
 * subscription with the stub's last code and the access-token request, waiting on each. Setup
 * starts and resets the stub and clears ApiManager's proxy before each test.
 */
package com.skt.prod.together.service;

import android.os.Looper;

import com.skt.prod.together.contact.provider.data.ContactEntry;
import com.skt.prod.together.contact.provider.data.FavoriteData;
import com.skt.prod.together.service.api.Subscriber;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import stub.server.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The service facades against the API stand-in: sign-in by SMS code, the member check of phone
 * numbers, a favourite group kept on the server, and the envelope's error codes (16000 and 30018
 * reset the app; 4, 30010 and 30014 during the token request reset it instead of answering).
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceJobsTest {
    static {
        // Set when the class loads, before any test's setup runs.
        System.setProperty("together.local", "127.0.0.1");
    }

    @Before
    public void server() {
        ApiServer.start();
        ApiServer.reset();
        // The app built its API proxy at start-up, before this class set together.local.
        ReflectionHelpers.setField(ApiManager.getInstance(), "apiService", null);
    }

    /**
     * Polls for up to 15 seconds and fails with AssertionError after that. Each round runs the
     * main looper's posted work, then sleeps 10 ms so that background threads can make progress.
     */
    public static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * The steps must run in this order, each one succeeding, because the subscription takes the
     * code the stub sent in the first step.
     */
    public static void signIn(String mdn) {
        AuthManager auth = AuthManager.getInstance();
        auth.setMyMdn(mdn);
        // Each callback fills an AtomicReference, which stays null until it is called. await waits
        // on that null.
        AtomicReference<Boolean> sent = new AtomicReference<>();
        auth.requestSmsAuthCode(mdn, null, (ok, code, ret) -> sent.set(ok));
        await(() -> sent.get() != null);
        assertTrue(sent.get());
        AtomicReference<Boolean> verified = new AtomicReference<>();
        auth.requestSubscription(ApiServer.lastSmsCode(mdn), null, (ok, code, ret) -> verified.set(ok));
        await(() -> verified.get() != null);
        assertTrue(verified.get());
        AtomicReference<Boolean> token = new AtomicReference<>();
        AccessTokenManager.getInstance().requestAccessTokenWithOptions(true, false, "Tester", (ok, t, code, ret) -> token.set(ok));
        await(() -> token.get() != null);
        assertTrue(token.get());
    }

    @Test
    public void signedInUserFindsMembersAndKeepsAFavouriteGroupOnTheServer() {
        signIn("01020000004");
        assertTrue(AuthManager.getInstance().isLoggedIn());

        AtomicReference<List<Subscriber>> members = new AtomicReference<>();
        // Of two numbers in dashed form, the stub knows only 010-2000-0001, so one subscriber
        // comes back with user id 100000001. A failed call gives an empty list, so the await still
        // ends.
        ContactManager.getInstance().getSubscriberListByNumbers(Arrays.asList("010-2000-0001", "010-5555-0100"),
                (ok, list) -> members.set(ok ? list : new ArrayList<>()));
        await(() -> members.get() != null);
        assertEquals(1, members.get().size());
        assertEquals("100000001", members.get().get(0).userId);

        // A favourite group with one contact is created on the server. The group names are then
        // read back from it.
        FavoriteData group = FavoriteData.create();
        group.setName("가족");
        ContactEntry member = new ContactEntry();
        member.uniqueKey = "100000001";
        member.number = "01020000001";
        group.contacts.add(member);
        AtomicReference<Boolean> created = new AtomicReference<>();
        ContactManager.getInstance().createFavoriteGroup(group, (ok, data) -> created.set(ok));
        await(() -> created.get() != null);
        assertTrue(created.get());
        AtomicReference<List<String>> names = new AtomicReference<>();
        ContactManager.getInstance().getFavoriteGroupNames((ok, list) -> names.set(list));
        await(() -> names.get() != null);
        assertEquals(Arrays.asList("가족"), names.get());
    }

    /**
     * Puts a token expiry far in the future into the prefs. The tests below treat that as logged
     * in without a server call.
     */
    private static void pretendSignedIn() {
        AuthManager.getInstance().getPrefs().putString2("ACCESS_TOKEN_EXPIRE_YMDT", "2099-01-01T00:00:00+0900");
    }

    @Test
    public void sessionErrorCodesResetTheApp() {
        pretendSignedIn();
        // 30016 leaves the login alone, while 16000 and 30018 each clear it. The login is set up
        // again between them.
        TServiceCallback.handleSessionError(30016);
        assertTrue(AuthManager.getInstance().isLoggedIn());
        TServiceCallback.handleSessionError(16000);
        assertFalse(AuthManager.getInstance().isLoggedIn());
        pretendSignedIn();
        TServiceCallback.handleSessionError(30018);
        assertFalse(AuthManager.getInstance().isLoggedIn());
    }

    @Test
    public void criticalTokenErrorsResetInsteadOfAnswering() {
        // 30010: a plain token request while a T ID login is still going on.
        pretendSignedIn();
        // While a T ID login is marked in progress, a plain token request never calls back. After
        // one idle pass, the app is logged out.
        AccessTokenManager.getInstance().setTidLoginInProgress(1);
        AtomicReference<Boolean> answered = new AtomicReference<>();
        AccessTokenManager.getInstance().requestAccessToken((ok, t, code, ret) -> answered.set(ok));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(answered.get());
        assertFalse(AuthManager.getInstance().isLoggedIn());

        // 30018: the server knows no verified account for this number.
        pretendSignedIn();
        // A number for which the stub has no verified account. The request ends in a log-out, and
        // the callback is never called.
        AuthManager.getInstance().setMyMdn("01077770002");
        AccessTokenManager.getInstance().requestAccessTokenWithOptions(true, false, "Tester", (ok, t, code, r) -> answered.set(ok));
        await(() -> !AuthManager.getInstance().isLoggedIn());
        assertNull(answered.get());
    }
}
