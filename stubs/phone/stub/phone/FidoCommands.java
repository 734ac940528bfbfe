/*
 * The phone's FIDO setup: installs the stand-in AndroidKeyStore (FidoKeyStore) before the app
 * starts, gives the installed app its signing certificate (a self-signed stand-in; the FIDO client
 * names the app by its hash) and the fingerprint permission a device grants at install, and adds
 * the commands:
 * finger enroll|ok|fail - enroll reports the fingerprint hardware present with one enrolled finger
 *   (Robolectric's fingerprint shadow); ok / fail then answer the fingerprint prompt that is waiting;
 *   as the platform does, the fifth failure in a row locks the sensor (error LOCKOUT).
 * fido [reg|auth|dereg fpt|pin | discover | policy fpt|pin | continue] - a plain stand-in for the
 *   browser engine of the SSO page that offers fingerprint and PIN sign-in (SsoServer's page after
 *   "ssologin ID PASSWORD fido"), which Robolectric's web view doesn't run: without arguments it
 *   prints the page's buttons; otherwise it presses the button (id reg-fpt, discover, ...) and plays
 *   its script: rpclient.postMessage(...) to the page's FIDO bridge, uafclient.discover /
 *   checkPolicy to its UAF client bridge, AndroidAppSSO.loginResult for Continue. The answers the
 *   bridges hand the page (javascript:CALLBACK(...)) are played as the page's script does
 *   (onPrepare sends the authorize message) and printed as "sso page got CALLBACK(...)".
 */
package stub.phone;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.skplanet.fido.uaf.tidclient.WebViewInterface;
import com.skplanet.fido.uaf.tidclient.util.WebBridge;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowWebView;

import java.util.Base64;
import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.robolectric.Shadows.shadowOf;

public final class FidoCommands {
    /** A self-signed certificate standing for the app's signing certificate. */
    private static final byte[] CERT = Base64.getDecoder().decode(
            "MIIBiDCCAS2gAwIBAgIUFnAcVFvgsY73qZTqfpxkGZhHSiMwCgYIKoZIzj0EAwIwGDEWMBQGA1UEAwwNdG9nZXRoZXItdGVzdDAg"
            + "Fw0yNjEyMTcwNDMwMDFaGA8yMTI2MTEyMzA0MzAwMVowGDEWMBQGA1UEAwwNdG9nZXRoZXItdGVzdDBZMBMGByqGSM49AgEG"
            + "CCqGSM49AwEHA0IABBWWlJLDVQbrB6KitFtMFTh5EsXmWjHMBYOQUH4DCRnaj1w9DNLQy40qdJEplHi8BRI6Nl2VgZCmqsZv"
            + "gRHwK5WjUzBRMB0GA1UdDgQWBBTij/MXCPFQBNrXGIjzaPVJmy0scjAfBgNVHSMEGDAWgBTij/MXCPFQBNrXGIjzaPVJmy0s"
            + "cjAPBgNVHRMBAf8EBTADAQH/MAoGCCqGSM49BAMCA0kAMEYCIQCXd2C4FHE+7c13SrzHD/MKfKD08FgTEPmo9WyJNMvnggIh"
            + "AOhmrqPBgJBWwmlO6iVogovUZg1+IZfUIgOguPCRNdME");

    /** The web view whose page script runs, and the last javascript: address it played. */
    private static WebView running;
    private static String played;
    private static int failures;

    private FidoCommands() {
    }

    public static void register(Map<String, Consumer<String[]>> commands) {
        FidoKeyStore.install();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        try {
            PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
            info.signatures = new Signature[]{new Signature(CERT)};
            shadowOf(app.getPackageManager()).setPackagesForUid(app.getApplicationInfo().uid, app.getPackageName());
        } catch (RuntimeException e) {
            System.out.println("fido: the app's signature is not set: " + e);
        }
        commands.put("finger", args -> {
            FingerprintManager fm = (FingerprintManager) RuntimeEnvironment.getApplication()
                    .getSystemService(Context.FINGERPRINT_SERVICE);
            ((ShadowFingerprintManager) Shadow.extract(fm)).setIsHardwareDetected(true);
            ((ShadowFingerprintManager) Shadow.extract(fm)).setDefaultFingerprints(1);
            String what = args.length > 1 ? args[1] : "ok";
            FingerprintManager.AuthenticationCallback waiting =
                    org.robolectric.util.ReflectionHelpers.getStaticField(ShadowFingerprintManager.class, "pendingCallback");
            if (!what.equals("enroll") && waiting == null) {
                System.out.println("no fingerprint prompt is waiting");
                return;
            }
            if (what.equals("fail")) {
                ((ShadowFingerprintManager) Shadow.extract(fm)).authenticationFails();
                if (++failures == 5) {
                    failures = 0;
                    waiting.onAuthenticationError(FingerprintManager.FINGERPRINT_ERROR_LOCKOUT, "Too many attempts. Try again later.");
                    System.out.println("finger fail: the sensor is locked");
                    return;
                }
            } else if (what.equals("ok")) {
                failures = 0;
                ((ShadowFingerprintManager) Shadow.extract(fm)).authenticationSucceeds();
            }
            System.out.println("finger " + what);
        });
        commands.put("fido", FidoCommands::fido);
    }

    private static String html(WebView page) {
        ShadowWebView.LoadDataWithBaseURL data = page == null ? null : shadowOf(page).getLastLoadDataWithBaseURL();
        return data == null || data.data == null || !data.data.contains("rpclient.postMessage") ? null : data.data;
    }

    private static void fido(String[] args) {
        WebView page = SsoCommands.page();
        String html = html(page);
        if (html == null) {
            System.out.println("no SSO page with fingerprint or PIN sign-in is open");
            return;
        }
        Matcher buttons = Pattern.compile("<button id=\"([^\"]+)\" onclick=\"([^\"]+)\">([^<]*)</button>").matcher(html);
        String id = args.length > 2 ? args[1] + "-" + args[2] : args.length > 1 ? args[1] : null;
        while (buttons.find()) {
            if (id == null) {
                System.out.println("  " + buttons.group(1) + "  \"" + buttons.group(3) + "\"");
            } else if (id.equals(buttons.group(1))) {
                System.out.println("sso page: " + buttons.group(3));
                run(page, html, buttons.group(2));
                return;
            }
        }
        if (id != null) System.out.println("the page has no button " + id);
    }

    private static JsonObject var(String html, String name) {
        Matcher m = Pattern.compile("var " + name + " = (\\{.*\\});").matcher(html);
        return m.find() ? JsonParser.parseString(m.group(1)).getAsJsonObject() : null;
    }

    /** The button's script: the page's own functions, as it writes them. */
    private static void run(WebView page, String html, String onclick) {
        watch(page);
        Matcher call;
        if ((call = Pattern.compile("^fido\\('([^']*)','([^']*)'\\)$").matcher(onclick)).find()) {
            JsonObject prepare = var(html, "PREPARE");
            prepare.addProperty("state", call.group(1) + " " + call.group(2));
            ((WebBridge) shadowOf(page).getJavascriptInterface("rpclient")).postMessage(prepare.toString());
        } else if ((call = Pattern.compile("^uafclient\\.discover\\('([^']*)','([^']*)'\\)$").matcher(onclick)).find()) {
            ((WebViewInterface) shadowOf(page).getJavascriptInterface("uafclient")).discover(call.group(1), call.group(2));
        } else if ((call = Pattern.compile("^uafclient\\.checkPolicy\\(JSON\\.stringify\\(POLICY\\['([^']*)'\\]\\),'([^']*)'\\)$").matcher(onclick)).find()) {
            String message = var(html, "POLICY").getAsJsonObject(call.group(1)).toString();
            ((WebViewInterface) shadowOf(page).getJavascriptInterface("uafclient")).checkPolicy(message, call.group(2));
        } else if (onclick.equals("done()")) {
            Matcher result = Pattern.compile("loginResult\\('(.*)'\\);").matcher(html);
            if (result.find()) {
                ((tid.sktelecom.ssolib.http.WebViewInterface) shadowOf(page).getJavascriptInterface("AndroidAppSSO"))
                        .loginResult(result.group(1).replace("\\'", "'").replace("\\\\", "\\"));
            }
        } else {
            System.out.println("the page's script has no " + onclick);
        }
    }

    /** The page's script engine: runs each javascript: address the bridges load into the page. */
    private static void watch(WebView page) {
        if (running == page) return;
        running = page;
        played = shadowOf(page).getLastLoadedUrl();
        Handler main = new Handler(Looper.getMainLooper());
        main.post(new Runnable() {
            @Override
            public void run() {
                if (running != page) return;
                if (((android.app.Activity) page.getContext()).isDestroyed()) {
                    running = null; // the page is gone
                    return;
                }
                String url = shadowOf(page).getLastLoadedUrl();
                if (url != null && url != played && url.startsWith("javascript:")) {
                    played = url;
                    answer(page, url.substring("javascript:".length()));
                }
                main.postDelayed(this, 20);
            }
        });
    }

    private static void answer(WebView page, String script) {
        Matcher call = Pattern.compile("^(\\w+)\\((.*)\\);?$", Pattern.DOTALL).matcher(script);
        if (!call.find()) {
            System.out.println("sso page ran " + script);
            return;
        }
        if (call.group(1).equals("onPrepare")) {
            JsonObject answer = JsonParser.parseString(call.group(2)).getAsJsonObject();
            if (answer.get("code").getAsInt() == 0) {
                // onPrepare: the authorize message of the prompt, with the first provider app
                String[] state = answer.get("state").getAsString().split(" ");
                JsonObject authorize = var(html(page), "AUTHORIZE");
                JsonObject result = answer.getAsJsonObject("result");
                authorize.add("prepare", result);
                authorize.add("authenticator", result.getAsJsonArray("authenticators").get(0));
                authorize.getAsJsonObject("parameters").addProperty("prompt", state[0]);
                authorize.getAsJsonObject("parameters").addProperty("acrValues", state[1]);
                authorize.addProperty("state", answer.get("state").getAsString());
                ((WebBridge) shadowOf(page).getJavascriptInterface("rpclient")).postMessage(authorize.toString());
                return;
            }
        }
        System.out.println("sso page got " + call.group(1) + "(" + call.group(2) + ")");
    }
}
