/*
 * Checks, under Robolectric, the rules beneath the UAF client and authenticator. TLV register
 * commands and GetInfo responses are built and parsed back, facet IDs and policies are matched
 * against inputs built from JSON, the counter store is driven up and down, and ASM replies go
 * through the response classes. The JSON inputs are parsed by the one shared Gson instance. The
 * ASM tests give each ClientRequest a single reply. The dropped-reply test depends on the order of
 * its execute calls, and only the last call is passed true.
 */
package com.skplanet.fido.uaf.tidclient;

import android.app.Application;
import android.content.Context;

import com.google.gson.Gson;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.asm.GetInfoResponse;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.authenticator.PrefsCounterStore;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.authenticator.RegisterCommand;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.codec.tlv.TlvBuilder;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.CommonConstants;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.authenticator.FingerprintAuthenticator;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.metadata.AuthenticatorTlvInfo;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.response.AuthenticatorTlvParser;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.response.ResponseBuilder;
import com.skplanet.fido.uaf.tidclient.combolib.client.asm.service.AuthenticateResponse;
import com.skplanet.fido.uaf.tidclient.combolib.client.asm.service.RegisterResponse;
import com.skplanet.fido.uaf.tidclient.combolib.client.client.FacetValidator;
import com.skplanet.fido.uaf.tidclient.combolib.client.client.PolicyMatcher;
import com.skplanet.fido.uaf.tidclient.combolib.client.client.request.ClientRequest;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.AuthenticationRequest;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.Policy;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.RegistrationRequest;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.TrustedFacetsList;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.asm.AuthenticatorInfo;
import com.skplanet.fido.uaf.tidclient.combolib.common.exception.ProtocolException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The rules under the FIDO jobs: the authenticator TLV codec, facet and policy matching, the
 * counters and the client's check of ASM replies.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FidoRulesTest {
    /**
     * One Gson serves every test and fills the protocol classes from the JSON strings by field
     * name.
     */
    private static final Gson GSON = new Gson();

    @Test
    public void registerCommandRoundTripsAndNeedsItsMandatoryTags() {
        // The final challenge hash is 32 bytes. Its first byte is non-zero, so a round trip that
        // lost or zeroed the bytes fails the array comparison.
        byte[] fc = new byte[32];
        fc[0] = 7;
        byte[] token = new byte[]{1, 2, 3};
        // ResponseBuilder encodes the command and AuthenticatorTlvParser decodes it. The cast
        // holds only when the parser yields a RegisterCommand.
        byte[] cmd = new ResponseBuilder().buildRegisterCommand((short) 1, "app", "dora", 0x3E08, token, null, fc);
        RegisterCommand parsed = (RegisterCommand) new AuthenticatorTlvParser().parseCommand(cmd);
        assertEquals("app", parsed.getAppID());
        assertEquals("dora", parsed.getUsername());
        assertArrayEquals(fc, parsed.getFinalChallengeHash());
        assertArrayEquals(token, parsed.getAccessToken());

        // The same command is built by hand in little-endian TLV with index, final challenge and
        // access token but no user name tag. The parser must refuse it.
        byte[] noUser = new TlvBuilder(ByteOrder.LITTLE_ENDIAN)
                .beginConstructed(CommonConstants.CommandTag.TAG_UAFV1_REGISTER_CMD.getValue())
                .addTlv(CommonConstants.AuthCmdTag.TAG_AUTHENTICATOR_INDEX.getValue(), new byte[]{1})
                .addTlv(CommonConstants.UAFProtocolTag.TAG_FINAL_CHALLENGE.getValue(), fc)
                .addTlv(CommonConstants.AuthCmdTag.TAG_KEYHANDLE_ACCESS_TOKEN.getValue(), token)
                .endConstructed().build();
        // Any Exception counts as a refusal. fail throws AssertionError, which is an Error and not
        // an Exception, so the empty catch does not swallow it.
        try {
            new AuthenticatorTlvParser().parseCommand(noUser);
            fail("a register command without user name was accepted");
        } catch (Exception expected) {
        }
    }

    @Test
    public void getInfoResponseKeepsSchemeAndContentTypeApart() {
        Context context = RuntimeEnvironment.getApplication();
        // The infos asked for with "PIN" are encoded into a GetInfo response by a second
        // authenticator instance, and only the first parsed entry is checked.
        List<AuthenticatorTlvInfo> infos = new FingerprintAuthenticator(context, null).getAuthenticatorInfos("PIN");
        byte[] resp = new FingerprintAuthenticator(context, null).buildGetInfoResponse(infos);
        GetInfoResponse parsed = (GetInfoResponse) new AuthenticatorTlvParser().parseResponse(resp);
        AuthenticatorTlvInfo info = parsed.getAuthenticatorInfos().get(0);
        assertEquals("CD01#07D1", info.getAaid());
        // Scheme and content type are separate values, so a parser that read one tag into the
        // other fails one of these two assertions.
        assertEquals("UAFV1TLV", info.getAssertionScheme());
        assertEquals("image/png", info.getContentType());
        assertEquals(1, info.getAuthenticatorIndex());
    }

    @Test
    public void facetsAreMatchedByVersionAndId() {
        // The list has two entries, at version 1.1 and 1.0. The assertions show that only IDs
        // under the 1.0 entry are accepted, so an ID listed only at 1.1 is refused.
        TrustedFacetsList list = GSON.fromJson("{\"trustedFacets\":["
                + "{\"version\":{\"major\":1,\"minor\":1},\"ids\":[\"android:apk-key-hash:old\"]},"
                + "{\"version\":{\"major\":1,\"minor\":0},\"ids\":[\"android:apk-key-hash:abc\","
                + "\"http://pay.rp.example\",\"https://login.rp.example\"]}]}", TrustedFacetsList.class);
        String appID = "rp.example";
        assertTrue(FacetValidator.isValidatedFacetId(appID, "android:apk-key-hash:abc", list));
        assertFalse(FacetValidator.isValidatedFacetId(appID, "android:apk-key-hash:old", list));
        assertFalse(FacetValidator.isValidatedFacetId(appID, "android:apk-key-hash:other", list));
        assertTrue(FacetValidator.isValidatedFacetId(appID, "https://login.rp.example", list));
        // The list holds this host only under http, so an https facet of the same host is refused.
        // Scheme counts in the match.
        assertFalse(FacetValidator.isValidatedFacetId(appID, "https://pay.rp.example", list));
        // isSameOrigin compares the app ID URL with the facet list URL. The same scheme and host
        // with other paths is one origin, while a different host is not.
        assertTrue(FacetValidator.isSameOrigin("https://rp.example/app", "https://rp.example/facets"));
        assertFalse(FacetValidator.isSameOrigin("https://rp.example/app", "https://other.example/facets"));
    }

    /**
     * Builds an authenticator with the given AAID, user-verification value and key IDs, and a
     * fixed UAFV1TLV scheme. Passing no key IDs gives an empty list, not null.
     */
    private static AuthenticatorInfo authenticator(String aaid, int userVerification, String... keyIDs) {
        AuthenticatorInfo info = new AuthenticatorInfo();
        info.setAaid(aaid);
        info.setUserVerification(userVerification);
        info.setAssertionScheme("UAFV1TLV");
        info.setKeyIDs(Arrays.asList(keyIDs));
        return info;
    }

    @Test
    public void policyMatching() {
        // finger holds key k1 with verification 2. pin holds no keys and has verification 4.
        AuthenticatorInfo finger = authenticator("CD01#07D2", 2, "k1");
        AuthenticatorInfo pin = authenticator("CD01#07D1", 4);
        List<AuthenticatorInfo> both = Arrays.asList(finger, pin);

        // There are two alternatives, key k1 or key k2. Only the first finds an authenticator, so
        // the result has one entry, a list holding finger alone.
        Policy byKey = GSON.fromJson("{\"accepted\":[[{\"keyIDs\":[\"k1\"]}],[{\"keyIDs\":[\"k2\"]}]]}", Policy.class);
        assertEquals(Collections.singletonList(finger), PolicyMatcher.match(byKey, both).get(0));
        assertEquals(1, PolicyMatcher.match(byKey, both).size());

        // Vendor ID CD01 accepts both authenticators, but the disallowed AAID removes finger and
        // leaves pin.
        Policy disallowed = GSON.fromJson("{\"accepted\":[[{\"vendorID\":[\"CD01\"]}]],\"disallowed\":[{\"aaid\":[\"CD01#07D2\"]}]}", Policy.class);
        assertEquals(Collections.singletonList(pin), PolicyMatcher.match(disallowed, both).get(0));

        // One alternative needs both verification values at once. The match lists both
        // authenticators in order, and with pin alone the result is empty.
        Policy twoFactors = GSON.fromJson("{\"accepted\":[[{\"userVerification\":2},{\"userVerification\":4}]]}", Policy.class);
        assertEquals(Arrays.asList(finger, pin), PolicyMatcher.match(twoFactors, both).get(0));
        assertTrue(PolicyMatcher.match(twoFactors, Collections.singletonList(pin)).isEmpty());

        // Neither authenticator satisfies this verification value, so the match is empty.
        Policy all = GSON.fromJson("{\"accepted\":[[{\"userVerification\":1030}]]}", Policy.class);
        assertTrue(PolicyMatcher.match(all, both).isEmpty());
    }

    @Test
    public void countersOnlyGrowPerKey() {
        // Sign counters are kept per key name, and one registration counter is kept for the store.
        PrefsCounterStore store = new PrefsCounterStore(RuntimeEnvironment.getApplication());
        // update returns true when the value is taken. The first 1 for key a is taken, a repeat of
        // 1 is refused, and key b counts on its own.
        assertTrue(store.updateSignCounter("a", 1));
        assertFalse(store.updateSignCounter("a", 1));
        assertTrue(store.updateSignCounter("b", 1));
        assertEquals(1, store.getSignCounter("a"));
        // Clearing a sets its counter back to 0 and leaves b at 1.
        store.clearSignCounter("a");
        assertEquals(0, store.getSignCounter("a"));
        assertEquals(1, store.getSignCounter("b"));
        // The registration counter takes 3, refuses the lower 2 and keeps 3.
        assertTrue(store.updateRegCounter(3));
        assertFalse(store.updateRegCounter(2));
        assertEquals(3, store.getRegCounter());
    }

    /**
     * Runs one reply through AuthenticateResponse and returns 0 when it passes, or the
     * ProtocolException's error code when it is refused.
     */
    private static int asmReplyError(String reply) {
        android.app.Activity activity = Robolectric.buildActivity(android.app.Activity.class).get();
        ClientRequest request = new ClientRequest.ClientRequestBuilder(activity, null).setMessage(reply).build();
        // The request carries only a header with version 1.0 and op Auth.
        AuthenticationRequest auth = GSON.fromJson("{\"header\":{\"upv\":{\"major\":1,\"minor\":0},\"op\":\"Auth\"}}", AuthenticationRequest.class);
        try {
            // execute is called once with false, and its returned message is ignored here.
            new AuthenticateResponse(request, null, auth, "fc").execute(false);
            return 0;
        } catch (ProtocolException e) {
            return e.getErrorCode();
        }
    }

    /** Replies kept for an operation that then fails are not sent with the next operation's. */
    @Test
    public void aFailedAsmReplyDropsTheRepliesKeptBeforeIt() {
        android.app.Activity activity = Robolectric.buildActivity(android.app.Activity.class).get();
        String kept = "{\"statusCode\":0,\"responseData\":{\"assertion\":\"OLD\",\"assertionScheme\":\"UAFV1TLV\"}}";
        String next = "{\"statusCode\":0,\"responseData\":{\"assertion\":\"NEW\",\"assertionScheme\":\"UAFV1TLV\"}}";
        AuthenticationRequest auth = GSON.fromJson("{\"header\":{\"upv\":{\"major\":1,\"minor\":0},\"op\":\"Auth\"}}", AuthenticationRequest.class);
        RegistrationRequest reg = GSON.fromJson("{\"header\":{\"upv\":{\"major\":1,\"minor\":0},\"op\":\"Reg\"}}", RegistrationRequest.class);
        // There are two kinds of failure: a non-zero status, and status 0 with no response data.
        // Each is tried for both authenticate and register.
        for (String failed : new String[]{"{\"statusCode\":3}", "{\"statusCode\":0}"}) {
            for (boolean register : new boolean[]{false, true}) {
                String message = null;
                // A passing reply, the failing one and a passing one come in that order, and only
                // the last call gets execute(true). The == checks work because the loop hands out
                // the same string objects.
                for (String reply : new String[]{kept, failed, next}) {
                    ClientRequest request = new ClientRequest.ClientRequestBuilder(activity, null).setMessage(reply).build();
                    try {
                        message = register ? new RegisterResponse(request, null, reg, "fc").execute(reply == next)
                                : new AuthenticateResponse(request, null, auth, "fc").execute(reply == next);
                    } catch (ProtocolException e) {
                        // Only the failing reply may throw.
                        assertTrue(reply == failed);
                    }
                }
                // message is the one returned by the final call. It must carry the new assertion
                // and nothing of the one kept before the failure.
                assertTrue(message, message.contains("NEW") && !message.contains("OLD"));
            }
        }
    }

    @Test
    public void asmAuthenticateRepliesAreChecked() {
        // Status 0 with an assertion passes (0). A non-zero status comes back as the error code
        // (3), and an empty assertion or missing response data both give code 1.
        assertEquals(0, asmReplyError("{\"statusCode\":0,\"responseData\":{\"assertion\":\"AT4\",\"assertionScheme\":\"UAFV1TLV\"}}"));
        assertEquals(3, asmReplyError("{\"statusCode\":3}"));
        assertEquals(1, asmReplyError("{\"statusCode\":0,\"responseData\":{\"assertion\":\"\",\"assertionScheme\":\"UAFV1TLV\"}}"));
        assertEquals(1, asmReplyError("{\"statusCode\":0}"));
    }

    @Test
    public void uafContextKeepsItsPolicyId() {
        // Both constructors, with and without the two extra trailing arguments, must keep policy
        // ID 7. getPolicyID returns an Integer, hence Integer.valueOf.
        assertEquals(Integer.valueOf(7), new com.skplanet.fido.uaf.tidclient.uafmessage.transport.common.UAFContext("app", "dora", 7, null, null, "tx").getPolicyID());
        assertEquals(Integer.valueOf(7), new com.skplanet.fido.uaf.tidclient.uafmessage.transport.common.UAFContext("app", "dora", 7, null, null, null, null).getPolicyID());
    }
}
