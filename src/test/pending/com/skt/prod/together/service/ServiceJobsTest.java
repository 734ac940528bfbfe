package com.skt.prod.together.service;

import android.os.Looper;

import com.skt.prod.together.R;
import com.skt.prod.together.application.TRTCGroupApplication;
import com.skt.prod.together.contact.provider.data.ContactEntry;
import com.skt.prod.together.contact.provider.data.FavoriteData;
import com.skt.prod.together.service.api.Subscriber;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import stub.server.ApiServer;

import static org.junit.Assert.assertEquals;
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
        System.setProperty("together.local", "127.0.0.1");
    }

    @Before
    public void server() {
        ApiServer.start();
        ApiServer.reset();
    }

    static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10_000;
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

    static void signIn(String mdn) {
        AuthManager auth = AuthManager.getInstance();
        auth.setMyMdn(mdn);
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
        signIn("01077770001");
        assertTrue(AuthManager.getInstance().isLoggedIn());

        AtomicReference<List<Subscriber>> members = new AtomicReference<>();
        ContactManager.getInstance().getSubscriberListByNumbers(Arrays.asList("010-2000-0001", "010-5555-0100"),
                (ok, list) -> members.set(ok ? list : new ArrayList<>()));
        await(() -> members.get() != null);
        assertEquals(1, members.get().size());
        assertEquals("100000001", members.get().get(0).userId);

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

    @Test
    public void sessionErrorCodesResetTheApp() {
        String message = TRTCGroupApplication.getInstance2().getString(R.string.logout_by_invalid_auth);
        TServiceCallback.handleSessionError(30016);
        assertNull(ShadowToast.getTextOfLatestToast());
        TServiceCallback.handleSessionError(16000);
        assertEquals(message, ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        TServiceCallback.handleSessionError(30018);
        assertEquals(message, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void criticalTokenErrorsResetInsteadOfAnswering() {
        String message = TRTCGroupApplication.getInstance2().getString(R.string.logout_by_invalid_auth);
        // 30010: a plain token request while a T ID login is still going on.
        AccessTokenManager.getInstance().setTidLoginInProgress(1);
        AtomicReference<Boolean> answered = new AtomicReference<>();
        AccessTokenManager.getInstance().requestAccessToken((ok, t, code, ret) -> answered.set(ok));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(answered.get());
        assertEquals(message, ShadowToast.getTextOfLatestToast());

        // 30018: the server knows no verified account for this number.
        ShadowToast.reset();
        AccessTokenManager.getInstance().setTidLoginInProgress(0);
        AuthManager.getInstance().setMyMdn("01077770002");
        AccessTokenManager.getInstance().requestAccessTokenWithOptions(true, false, "Tester", (ok, t, code, r) -> answered.set(ok));
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertNull(answered.get());
    }
}
