/*
 * Exercises the FIDO UAF stack end to end under Robolectric. RpClient fetches a request from the
 * local RP server and starts ClientActivity, which starts ASMActivity for each authenticator
 * request; the outcome travels back through RpClient.onActivityResult to the RP and the listener.
 * Robolectric only records started activities, so runClient builds each recorded intent into a
 * real activity and returns its result with receiveResult, while the pin and FINGER helpers act on
 * the prompt. setUp gives every test a fresh key database, an empty key store, a signed package
 * and an enrolled fingerprint. Other tests build clients from OperationFactory, send raw ASM
 * messages, or drive the SSO page's bridge.
 */
package com.skplanet.fido.uaf.tidclient;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.asm.ASMActivity;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.asm.db.KeyInfoDbHelper;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.authenticator.AuthenticatorStatus;
import com.skplanet.fido.uaf.tidclient.combolib.client.client.ClientActivity;
import com.skplanet.fido.uaf.tidclient.data.FidoProcessResult;
import com.skplanet.fido.uaf.tidclient.util.WebBridge;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.function.Consumer;

import stub.phone.FidoKeyStore;
import stub.server.RpServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The FIDO jobs from their entry points: RpClient (getUAFRequest / onActivityResult) against the
 * RP stand-in, the UAF client (ClientActivity, intent FIDO_OPERATION) and the ASM (ASMActivity)
 * with the PIN and fingerprint authenticators.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FidoJobsTest {
    static {
        // Set in a static block so the property is already in place before setUp or any app code
        // in this class reads it.
        System.setProperty("together.local", "127.0.0.1");
    }

    /** A self-signed certificate standing for the app's signing certificate (its apk-key-hash). */
    private static final byte[] CERT = Base64.getDecoder().decode(
            "MIIBiDCCAS2gAwIBAgIUFnAcVFvgsY73qZTqfpxkGZhHSiMwCgYIKoZIzj0EAwIwGDEWMBQGA1UEAwwNdG9nZXRoZXItdGVzdDAg"
            + "Fw0yNjEyMTcwNDMwMDFaGA8yMTI2MTEyMzA0MzAwMVowGDEWMBQGA1UEAwwNdG9nZXRoZXItdGVzdDBZMBMGByqGSM49AgEG"
            + "CCqGSM49AwEHA0IABBWWlJLDVQbrB6KitFtMFTh5EsXmWjHMBYOQUH4DCRnaj1w9DNLQy40qdJEplHi8BRI6Nl2VgZCmqsZv"
            + "gRHwK5WjUzBRMB0GA1UdDgQWBBTij/MXCPFQBNrXGIjzaPVJmy0scjAfBgNVHSMEGDAWgBTij/MXCPFQBNrXGIjzaPVJmy0s"
            + "cjAPBgNVHRMBAf8EBTADAQH/MAoGCCqGSM49BAMCA0kAMEYCIQCXd2C4FHE+7c13SrzHD/MKfKD08FgTEPmo9WyJNMvnggIh"
            + "AOhmrqPBgJBWwmlO6iVogovUZg1+IZfUIgOguPCRNdME");

    private Application app;
    private Activity host;
    /**
     * Filled by the listener on the main looper for both success and failure; each job clears it
     * first and then reads element 0.
     */
    private final List<FidoProcessResult> results = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // the ASM's key table is a process-wide singleton; each test starts with a new database
        java.lang.reflect.Field db = KeyInfoDbHelper.class.getDeclaredField("instance");
        db.setAccessible(true);
        // The old helper is closed before the static instance is set to null, so its database
        // connection is not left open once the field is cleared.
        if (db.get(null) != null) {
            ((KeyInfoDbHelper) db.get(null)).close();
        }
        db.set(null, null);
        RpServer.start();
        RpServer.reset();
        FidoKeyStore.install();
        FidoKeyStore.forgetAll();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        // Gives the app's package the certificate as its only signature and maps the app's uid to
        // its own package, so a lookup of the calling package and its signature finds this
        // certificate.
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.signatures = new Signature[]{new Signature(CERT)};
        shadowOf(app.getPackageManager()).setPackagesForUid(app.getApplicationInfo().uid, app.getPackageName());
        // Detected hardware with one enrolled fingerprint makes a fingerprint present; FINGER
        // later makes the shadow report a match.
        FingerprintManager fm = (FingerprintManager) app.getSystemService(Context.FINGERPRINT_SERVICE);
        ((ShadowFingerprintManager) Shadow.extract(fm)).setIsHardwareDetected(true);
        ((ShadowFingerprintManager) Shadow.extract(fm)).setDefaultFingerprints(1);
        host = Robolectric.buildActivity(Activity.class).setup().get();
        RpClient.initialize(app, "together-test");
        // Both callbacks add to the same list, so a test tells failure from success only by the
        // result's code.
        RpClient.setListener(new RpClient.FidoListener() {
            @Override
            public void onFailure(int errorCode, FidoProcessResult result) {
                results.add(result);
            }

            @Override
            public void onResult(FidoProcessResult result) {
                results.add(result);
            }
        });
    }

    /**
     * Runs the main-looper tasks that fall due within the given span, advancing the looper clock;
     * idle(0) runs only what is due now.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Lets the RP client's network thread answer (its callbacks come on the main looper). */
    private void awaitResult() throws InterruptedException {
        // Up to 500 rounds of 10 ms, about 5 seconds; a result posted from another thread only
        // arrives while the main looper is idled.
        for (int i = 0; i < 500 && results.isEmpty(); i++) {
            idle(0);
            Thread.sleep(10);
        }
        assertTrue("no result from the RP client", !results.isEmpty());
    }

    /**
     * Runs a FIDO client intent to its end: every ASM request it starts is run in an ASMActivity,
     * with user() acting on the prompt when the ASM waits for the user. Returns the client's
     * activity with its result set.
     */
    private ClientActivity runClient(Intent intent, Consumer<ASMActivity> user) {
        ActivityController<ClientActivity> c = Robolectric.buildActivity(ClientActivity.class, intent);
        // The calling package is set before create, so it is already in place when onCreate runs;
        // using the app's own package makes the caller the app itself.
        shadowOf(c.get()).setCallingPackage(app.getPackageName());
        c.create();
        ClientActivity client = c.get();
        // At most 20 rounds. Each round idles and takes the next ASM request the client started; a
        // round with no request simply idles again, until the client finishes or the rounds run
        // out.
        for (int i = 0; i < 20 && !client.isFinishing(); i++) {
            idle(0);
            ShadowActivity.IntentForResult next = shadowOf(client).getNextStartedActivityForResult();
            if (next == null) {
                continue;
            }
            ActivityController<ASMActivity> a = Robolectric.buildActivity(ASMActivity.class, next.intent);
            shadowOf(a.get()).setCallingPackage(app.getPackageName());
            a.setup();
            // 600 ms of looper time lets the ASM finish on its own when no user step is needed;
            // otherwise user acts on its prompt and the looper runs again. user may be null only
            // when no ASM waits, as for the completion notice.
            idle(600);
            if (!a.get().isFinishing()) {
                user.accept(a.get());
                idle(600);
            }
            assertTrue("the ASM is still waiting", a.get().isFinishing());
            // The ASM's result code and intent go back to the client as the answer to that very
            // request intent.
            shadowOf(client).receiveResult(next.intent, shadowOf(a.get()).getResultCode(), shadowOf(a.get()).getResultIntent());
        }
        assertTrue("the client did not finish", client.isFinishing());
        return client;
    }

    /** RpClient's job: UAF request from the RP, the client and ASM, the response back to the RP. */
    private FidoProcessResult rpJob(String user, int requestCode, RpClient.FidoType type, Consumer<ASMActivity> userAction) throws InterruptedException {
        return rpJob(user, null, requestCode, type, userAction);
    }

    private FidoProcessResult rpJob(String user, String transactionId, int requestCode, RpClient.FidoType type, Consumer<ASMActivity> userAction) throws InterruptedException {
        results.clear();
        // Drains the launches left by earlier jobs so that the next one taken is this job's client
        // launch; taking each intent is the whole step, so the loop body is empty.
        while (shadowOf(host).getNextStartedActivityForResult() != null) {
            // the completion notices of earlier jobs
        }
        Bundle bundle = new Bundle();
        // The FIDO type travels in the bundle under fidoType; a null transactionId means there is
        // no transaction text to confirm.
        bundle.putSerializable("fidoType", type);
        RpClient.getUAFRequest(host, transactionId, user, requestCode, null, false, bundle);
        ShadowActivity.IntentForResult started = null;
        // Stops as soon as a client launch appears, or as soon as the listener already holds a
        // result such as an RP failure; the assertion then shows the collected results.
        for (int i = 0; i < 500 && started == null && results.isEmpty(); i++) {
            idle(0);
            Thread.sleep(10);
            started = shadowOf(host).getNextStartedActivityForResult();
        }
        assertNotNull("RpClient started no FIDO client: " + results, started);
        ClientActivity client = runClient(started.intent, userAction);
        // The client's result is given to RpClient under the request code it was launched with,
        // which carries the job on to the listener.
        RpClient.onActivityResult(host, started.requestCode, shadowOf(client).getResultCode(), shadowOf(client).getResultIntent());
        awaitResult();
        return results.get(0);
    }

    /**
     * Types the PIN and presses OK on the ASM's passcode screen; it is returned as a Consumer so
     * tests can chain more steps with andThen.
     */
    private static Consumer<ASMActivity> pin(String pin) {
        return asm -> {
            ((EditText) asm.findViewById(tid.sktelecom.ssolib.R.id.fido_combo_passcode_input)).setText(pin);
            asm.findViewById(tid.sktelecom.ssolib.R.id.fido_combo_passcode_ok).performClick();
        };
    }

    /**
     * Makes the fingerprint shadow report a successful match for the ASM's pending authentication.
     */
    private static final Consumer<ASMActivity> FINGER = asm ->
            ((ShadowFingerprintManager) Shadow.extract(asm.getSystemService(Context.FINGERPRINT_SERVICE))).authenticationSucceeds();

    @Test
    public void registerWithPin() throws Exception {
        FidoProcessResult r = rpJob("alice", 2, RpClient.FidoType.PIN, pin("2468"));
        // assertEquals(message, expected, actual): r.result serves as the failure message and the
        // code must be 0.
        assertEquals(r.result, 0, r.code);
        assertEquals(1, RpServer.registrations("alice").size());
        // The AAID the PIN authenticator registers under; the fingerprint test expects the other
        // one.
        assertEquals("CD01#07D1", RpServer.registrations("alice").get(0).aaid);

        // the server's status goes back to the client as a completion notice
        Intent notice = shadowOf(host).getNextStartedActivity();
        assertEquals("UAF_OPERATION_COMPLETION_STATUS", notice.getStringExtra("UAFIntentType"));
        assertEquals(1200, notice.getShortExtra("responseCode", (short) 0));
        assertEquals(Activity.RESULT_OK, shadowOf(runClient(notice, null)).getResultCode());
    }

    @Test
    public void registerWithFingerprint() throws Exception {
        FidoProcessResult r = rpJob("bob", 2, RpClient.FidoType.FINGER, FINGER);
        assertEquals(r.result, 0, r.code);
        assertEquals("CD01#07D2", RpServer.registrations("bob").get(0).aaid);
    }

    @Test
    public void authenticateKeepsTheCounterAndRefusesAWrongPin() throws Exception {
        assertEquals(0, rpJob("carol", 2, RpClient.FidoType.PIN, pin("1357")).code);
        FidoProcessResult auth = rpJob("carol", 3, RpClient.FidoType.PIN, pin("1357"));
        assertEquals(auth.result, 0, auth.code);
        // The counter after the first authentication; a further authentication must raise it by
        // exactly one.
        long first = RpServer.registrations("carol").get(0).signCounter;
        assertEquals(0, rpJob("carol", 3, RpClient.FidoType.PIN, pin("1357")).code);
        assertEquals(first + 1, RpServer.registrations("carol").get(0).signCounter);

        // After the first wrong PIN the ASM must still be waiting; four more wrong entries follow
        // on the same prompt, five in all, and the job then fails with the PIN failure count
        // status.
        FidoProcessResult wrong = rpJob("carol", 3, RpClient.FidoType.PIN, pin("9999").andThen(asm -> {
            assertFalse("a wrong PIN must not sign", asm.isFinishing());
            for (int i = 2; i <= 5; i++) {
                pin("9999").accept(asm);
            }
        }));
        assertEquals(AuthenticatorStatus.PIN_FAILURE_COUNT.getCode(), wrong.code);
        // The refused sign leaves the server's counter unchanged.
        assertEquals(first + 1, RpServer.registrations("carol").get(0).signCounter);
        // getRegistrations(1) reads authenticator index 1, which the assertion message ties to the
        // PIN registration; it must be empty after the wrong PINs.
        assertTrue("five wrong PINs drop the user's PIN registration",
                new com.skplanet.fido.uaf.tidclient.combolib.authenticator.asm.ASMEnvironmentImpl(app).getRegistrations(1).isEmpty());
    }

    @Test
    public void authenticateWithTransactionConfirmation() throws Exception {
        assertEquals(0, rpJob("erin", 2, RpClient.FidoType.FINGER, FINGER).code);
        // The transaction is registered with the RP first. The ASM shows its text in a dialog
        // whose message must match exactly, and the fingerprint succeeds only after the positive
        // button is pressed and the looper runs.
        RpServer.addTransaction("tx-1", "Pay 1,000 to Frank");
        FidoProcessResult r = rpJob("erin", "tx-1", 4, RpClient.FidoType.FINGER, asm -> {
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals("Pay 1,000 to Frank", shadowOf(dialog).getMessage().toString());
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle(0);
            FINGER.accept(asm);
        });
        assertEquals(r.result, 0, r.code);
        // A counter of 1 after one authentication following the registration.
        assertEquals(1, RpServer.registrations("erin").get(0).signCounter);
    }

    /** An ASM request straight to the ASM, as the user userName: the status of its answer. */
    private int asmStatus(String message, String userName) {
        // Builds the ASM intent by hand with the FIDO_OPERATION action and the ASM MIME type. The
        // activity result is RESULT_OK even for a refused request, so the outcome is read from
        // statusCode inside the JSON message extra.
        Intent intent = new Intent("org.fidoalliance.intent.FIDO_OPERATION").setType("application/fido.uaf_asm+json")
                .putExtra("message", message).putExtra("userName", userName);
        ActivityController<ASMActivity> a = Robolectric.buildActivity(ASMActivity.class, intent);
        shadowOf(a.get()).setCallingPackage(app.getPackageName());
        a.setup();
        idle(600);
        assertEquals(Activity.RESULT_OK, shadowOf(a.get()).getResultCode());
        return new Gson().fromJson(shadowOf(a.get()).getResultIntent().getStringExtra("message"), JsonObject.class).get("statusCode").getAsInt();
    }

    @Test
    public void anEmptyAsmRequestIsRefused() {
        // An empty message must give the unknown-error status.
        assertEquals(AuthenticatorStatus.ERR_UNKNOWN.getCode(), asmStatus("", "alice"));
    }

    /** Keys of two users match; a third user's sign finds none of them and must not pass as OK. */
    @Test
    public void aSignWithNoKeyOfTheUserFails() throws Exception {
        assertEquals(0, rpJob("lena", 2, RpClient.FidoType.FINGER, FINGER).code);
        assertEquals(0, rpJob("mark", 2, RpClient.FidoType.FINGER, FINGER).code);
        // The app ID is read from the first registration of authenticator index 0, so the request
        // names an app the device has keys for; signing as a user with no key must give access
        // denied.
        String appID = new com.skplanet.fido.uaf.tidclient.combolib.authenticator.asm.ASMEnvironmentImpl(app).getRegistrations(0).get(0).getAppId();
        String sign = "{\"requestType\":\"Authenticate\",\"authenticatorIndex\":0,\"args\":{\"appID\":\"" + appID
                + "\",\"finalChallenge\":\"ZmM\"}}";
        assertEquals(AuthenticatorStatus.AUTHENTICATOR_ACCESS_DENIED.getCode(), asmStatus(sign, "nina"));
    }

    /** A client intent as the RP client's operations build it, run through the client and the ASM. */
    private ClientActivity clientJob(com.skplanet.fido.uaf.tidclient.operataion.Operation op, Consumer<ASMActivity> userAction) {
        // Drains earlier launches for the same reason as in rpJob, so the launch taken below is
        // this operation's.
        while (shadowOf(host).getNextStartedActivityForResult() != null) {
            // the completion notices of earlier jobs
        }
        // The operation must report that it ran; the client intent it started on host is then
        // taken and run.
        assertTrue(op.setRequestCode(7).execute());
        return runClient(shadowOf(host).getNextStartedActivityForResult().intent, userAction);
    }

    private static String regMessage(String aaid) {
        // A Reg protocol message for a fixed user whose policy accepts only the given AAID, nested
        // as escaped JSON inside the uafProtocolMessage string.
        return "{\"uafProtocolMessage\":\"[{\\\"header\\\":{\\\"upv\\\":{\\\"major\\\":1,\\\"minor\\\":0},"
                + "\\\"op\\\":\\\"Reg\\\",\\\"appID\\\":\\\"\\\"},\\\"challenge\\\":\\\"c2VydmVyLWNoYWxsZW5nZQ\\\","
                + "\\\"username\\\":\\\"gina\\\",\\\"policy\\\":{\\\"accepted\\\":[[{\\\"aaid\\\":[\\\"" + aaid + "\\\"]}]]}}]\"}";
    }

    @Test
    public void checkPolicy() {
        // With a Reg message, the outcome depends only on the policy: an AAID the device supports
        // gives errorCode 0, while an unknown AAID gives no suitable authenticator.
        ClientActivity ok = clientJob(com.skplanet.fido.uaf.tidclient.operataion.OperationFactory.newAuthenticate(host, regMessage("CD01#07D2"), null, true), null);
        assertEquals(Activity.RESULT_OK, shadowOf(ok).getResultCode());
        assertEquals(0, shadowOf(ok).getResultIntent().getIntExtra("errorCode", -1));

        ClientActivity refused = clientJob(com.skplanet.fido.uaf.tidclient.operataion.OperationFactory.newAuthenticate(host, regMessage("ABCD#0001"), null, true), null);
        assertEquals(AuthenticatorStatus.NO_SUITABLE_AUTHENTICATOR.getCode(), shadowOf(refused).getResultIntent().getIntExtra("errorCode", -1));
    }

    @Test
    public void discover() throws Exception {
        assertEquals(0, rpJob("hank", 2, RpClient.FidoType.FINGER, FINGER).code);
        ClientActivity client = clientJob(com.skplanet.fido.uaf.tidclient.operataion.OperationFactory.newDiscover(host, null, true), null);
        // The discovery data lists the available authenticators; after the fingerprint
        // registration the first one must carry the fingerprint AAID.
        JsonObject data = new Gson().fromJson(shadowOf(client).getResultIntent().getStringExtra("discoveryData"), JsonObject.class);
        assertEquals("CD01#07D2", data.getAsJsonArray("availableAuthenticators").get(0).getAsJsonObject().get("aaid").getAsString());

        results.clear();
        // Fed back to RpClient under request code 1, the discovery result reaches the listener
        // synchronously with code 3, so no wait is needed.
        RpClient.onActivityResult(host, 1, shadowOf(client).getResultCode(), shadowOf(client).getResultIntent());
        assertEquals(3, results.get(0).code);
    }

    /** While a client waits on its ASM, each further launch is refused, not only the first. */
    @Test
    public void furtherClientsAreRefusedWhileOneRuns() {
        // The first client is created but never finished, so it is still running. Each of two
        // further launches with the same intent must finish at once with WAIT_USER_ACTION, and
        // finally closes the first client even when an assertion fails.
        assertTrue(com.skplanet.fido.uaf.tidclient.operataion.OperationFactory.newDiscover(host, null, true).setRequestCode(7).execute());
        Intent intent = shadowOf(host).getNextStartedActivityForResult().intent;
        ActivityController<ClientActivity> first = Robolectric.buildActivity(ClientActivity.class, intent);
        shadowOf(first.get()).setCallingPackage(app.getPackageName());
        first.create();
        assertFalse(first.get().isFinishing());
        try {
            for (int i = 0; i < 2; i++) {
                ActivityController<ClientActivity> again = Robolectric.buildActivity(ClientActivity.class, intent);
                shadowOf(again.get()).setCallingPackage(app.getPackageName());
                again.create();
                assertTrue("launch " + (i + 2) + " ran beside the first", again.get().isFinishing());
                assertEquals(AuthenticatorStatus.WAIT_USER_ACTION.getCode(), shadowOf(again.get()).getResultIntent().getIntExtra("errorCode", -1));
                again.destroy();
            }
        } finally {
            first.get().finish();
        }
    }

    @Test
    public void deregister() throws Exception {
        assertEquals(0, rpJob("ivan", 2, RpClient.FidoType.PIN, pin("1111")).code);
        String keyID = RpServer.registrations("ivan").get(0).keyID;
        // The Dereg message names the PIN AAID and the keyID the RP recorded; after success the
        // device must hold no registration at all.
        String message = "{\"uafProtocolMessage\":\"[{\\\"header\\\":{\\\"upv\\\":{\\\"major\\\":1,\\\"minor\\\":0},"
                + "\\\"op\\\":\\\"Dereg\\\",\\\"appID\\\":\\\"\\\"},\\\"authenticators\\\":[{\\\"aaid\\\":\\\"CD01#07D1\\\","
                + "\\\"keyID\\\":\\\"" + keyID + "\\\"}]}]\"}";
        ClientActivity client = clientJob(com.skplanet.fido.uaf.tidclient.operataion.OperationFactory.newDeregister(host, message, "{}", null, true)
                .setFidoType(RpClient.FidoType.PIN), null);
        assertEquals(0, shadowOf(client).getResultIntent().getIntExtra("errorCode", -1));
        assertTrue(new com.skplanet.fido.uaf.tidclient.combolib.authenticator.asm.ASMEnvironmentImpl(app).getAllRegistrations().isEmpty());
    }

    /** The SSO page's script, through its FIDO bridge (rpclient): the answer the page gets. */
    private static JsonObject pageGets(android.webkit.WebView page, WebBridge bridge, String message, String callback) {
        // The bridge answers by loading a javascript: URL that calls the callback. After reading
        // it, the page loads about:blank so that the next wait cannot match this old answer. The
        // JSON argument is cut from between "callback(" and the final character.
        bridge.postMessage(message);
        com.skt.prod.together.service.ServiceJobsTest.await(() -> String.valueOf(shadowOf(page).getLastLoadedUrl()).startsWith("javascript:" + callback));
        String url = shadowOf(page).getLastLoadedUrl();
        page.loadUrl("about:blank");
        return new Gson().fromJson(url.substring(("javascript:" + callback + "(").length(), url.length() - 1), JsonObject.class);
    }

    /**
     * A fingerprint check from the SSO page: the bridge lists the sign-in methods (the device's
     * registration), the authorize message runs the check in the app as the provider, through the
     * FIDO client and the ASM; the page gets the RP's location and the RP the signed assertion.
     */
    @Test
    public void authenticateFromTheSsoPageBridge() throws Exception {
        // the SSO library starts the RP client under its own client
        new tid.sktelecom.ssolib.SSOInterface().initializeSDK(app, "meeting-tid-android", "AOS ZalviTia", true, false);
        tid.sktelecom.ssolib.http.SSOWebView page = new tid.sktelecom.ssolib.http.SSOWebView(host);
        host.setContentView(page);
        page.setFIDOJavascript(host);
        // setFIDOJavascript registers the bridge on the page, which is then fetched under the name
        // rpclient.
        WebBridge bridge = (WebBridge) shadowOf(page).getJavascriptInterface("rpclient");
        String prepare = "{\"method\":\"prepare\",\"path\":\"prepare\",\"value\":\"\",\"state\":\"p\",\"callback\":\"onPrepare\"}";
        // prepare returns code 0 even before any registration; after the fingerprint registration,
        // a second prepare lists FPT as the device's method.
        assertEquals(0, pageGets(page, bridge, prepare, "onPrepare").get("code").getAsInt());
        assertEquals(0, rpJob("kate", 2, RpClient.FidoType.FINGER, FINGER).code);

        JsonObject methods = pageGets(page, bridge, prepare, "onPrepare").getAsJsonObject("result");
        assertEquals("[\"FPT\"]", methods.getAsJsonArray("device_amrs").get(0).getAsJsonObject().get("amrs").toString());
        JsonObject authorize = new Gson().fromJson("{\"method\":\"authorize\",\"parameters\":{\"state\":\"st1\",\"nonce\":\"n1\","
                + "\"responseType\":\"code\",\"display\":\"none\",\"prompt\":\"fido_auth\",\"redirectUri\":\"https://www.redirect.example\","
                + "\"maxAge\":\"0\",\"acrValues\":\"bio-fpt\"},\"state\":\"a\",\"callback\":\"onAuthorize\"}", JsonObject.class);
        // The authorize request embeds the whole prepare result and its first authenticator.
        authorize.add("prepare", methods);
        authorize.add("authenticator", methods.getAsJsonArray("authenticators").get(0));
        bridge.postMessage(authorize.toString());

        Intent[] provider = new Intent[1];
        // The bridge starts RpExternalReceptionActivity, which the test builds. The next wait
        // takes started launches until one has request code 3, the FIDO client launch.
        com.skt.prod.together.service.ServiceJobsTest.await(() -> (provider[0] = shadowOf(app).getNextStartedActivity()) != null
                && provider[0].getComponent().getClassName().endsWith("RpExternalReceptionActivity"));
        Activity reception = Robolectric.buildActivity(com.skplanet.fido.uaf.tidclient.scenes.RpExternalReceptionActivity.class, provider[0]).setup().get();
        ShadowActivity.IntentForResult[] client = new ShadowActivity.IntentForResult[1];
        com.skt.prod.together.service.ServiceJobsTest.await(() -> (client[0] = shadowOf(reception).getNextStartedActivityForResult()) != null
                && client[0].requestCode == 3);
        ClientActivity done = runClient(client[0].intent, FINGER);
        // Handing the client's result back to the reception activity lets it complete the job and
        // answer the page through onAuthorize.
        shadowOf(reception).receiveResult(client[0].intent, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        com.skt.prod.together.service.ServiceJobsTest.await(() -> String.valueOf(shadowOf(page).getLastLoadedUrl()).startsWith("javascript:onAuthorize"));

        String answer = shadowOf(page).getLastLoadedUrl();
        assertTrue(answer, answer.contains("\"code\":0") && answer.contains("https://www.redirect.example?code") && answer.contains("state\\u003dst1"));
        assertEquals(1, RpServer.registrations("kate").get(0).signCounter);
    }

    /** RpClient deregisters on its own: the RP drops the keys it names, the device drops them too. */
    @Test
    public void deregisterThroughRpClient() throws Exception {
        assertEquals(0, rpJob("judy", 2, RpClient.FidoType.FINGER, FINGER).code);
        results.clear();
        Bundle bundle = new Bundle();
        bundle.putSerializable("fidoType", RpClient.FidoType.FINGER);
        // Request code 5 with FPT runs without any client activity, so only the listener is
        // awaited. Code 2 reports the result, and both the RP's and the device's registrations
        // must end empty.
        RpClient.getUAFRequest(host, null, "judy", 5, "FPT", false, bundle);
        awaitResult();
        assertEquals(2, results.get(0).code);
        assertTrue(RpServer.registrations("judy").isEmpty());
        assertTrue(new com.skplanet.fido.uaf.tidclient.combolib.authenticator.asm.ASMEnvironmentImpl(app).getAllRegistrations().isEmpty());
    }
}
