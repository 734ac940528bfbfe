package stub.phone;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.ui.ActivityManager;
import zalvitia.client.ResourceIds;
import zalvitia.client.ZalviTiaClient;
import zalvitia.client.ZalviTiaClientHolder;

import static org.robolectric.Shadows.shadowOf;

/**
 * The phone's classroom commands: a plain stand-in for the browser engine of the SDK's web screens
 * (Robolectric's WebView runs no page) and, until the app's own buttons reach the SDK, for the
 * app's calls into it.
 *
 * Pages of the top SDK screen, fetched from the address its WebView last loaded:
 *   page                       prints the page: text, links, form fields
 *   submit [NAME=VALUE ...]    sends the page's form (fields not given keep the page's values)
 *   link "TEXT"                follows the link with that text
 * A meetusclient:// address the page goes to is handed to the SDK's WebViewClient, as the WebView
 * would; other addresses are loaded into the WebView.
 *
 * Addresses the app opens in the browser (ACTION_VIEW http/https) open the phone's browser, a plain
 * stand-in (Browser below) that prints the page and shows its text.
 *
 * The client (ZalviTiaClientHolder): school init | login [AUTHKEYS] | autologin | notices | box |
 * b2b MESSAGE (a message arriving in the call) | groups | admin | begin ROOM | end SCORE CODE | who.
 * The call's other side: school teach USER KIND "TITLE" ["TEXT"] (call member USER, the school's
 * teacher mec-1001, sends a notice from the notice page of this call, then its result into the call
 * as a b2b message, as the teacher's app does) | school inbox USER (the b2b messages that call member
 * USER has received) | school stats (the statistics the classroom server has stored).
 */
public final class ClassroomCommands {
    private static final Map<WebView, String[]> pages = new java.util.WeakHashMap<>(); // {url, html}

    public static void register(Map<String, Consumer<String[]>> commands) {
        commands.put("page", a -> print(current()));
        commands.put("submit", ClassroomCommands::submit);
        commands.put("link", a -> link(unquote(a[1])));
        commands.put("school", ClassroomCommands::school);
        installBrowser();
    }

    private static void installBrowser() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        android.content.ComponentName browser = new android.content.ComponentName(app, Browser.class);
        org.robolectric.shadows.ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.addActivityIfNotPresent(browser);
        android.content.IntentFilter filter = new android.content.IntentFilter(android.content.Intent.ACTION_VIEW);
        filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        filter.addCategory(android.content.Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        pm.addIntentFilterForActivity(browser, filter);
    }

    /** The phone's web browser: fetches the address it is opened with, prints the page and shows its text. */
    public static class Browser extends android.app.Activity {
        @Override
        protected void onCreate(android.os.Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            String url = String.valueOf(getIntent().getData());
            String html;
            try {
                html = http(url, null)[1];
            } catch (IOException e) {
                html = "<p>" + e + "</p>";
            }
            System.out.println("browser:");
            print(new String[]{url, html});
            android.widget.TextView text = new android.widget.TextView(this);
            text.setText(unescape(html.replaceAll("(?s)<title>.*?</title>", "").replaceAll("<[^>]+>", " ").replaceAll("\\s+", " ").trim()));
            setContentView(text);
        }
    }

    private static String unquote(String s) {
        return s.length() > 1 && s.startsWith("\"") && s.endsWith("\"") ? s.substring(1, s.length() - 1) : s;
    }

    // ---- pages -----------------------------------------------------------------------------

    private static WebView webView() {
        if (ActivityManager.getTopActivity() == null) throw new IllegalStateException("no classroom screen is open");
        WebView v = ActivityManager.getTopActivity().findViewById(ResourceIds.web_view);
        if (v == null) throw new IllegalStateException("the classroom screen has no page");
        return v;
    }

    /** {url, html} of the page shown, fetched again when the WebView has loaded another address. */
    private static String[] current() {
        WebView v = webView();
        String url = ((ShadowWebView) shadowOf(v)).getLastLoadedUrl();
        String[] page = pages.get(v);
        if (page == null || !page[0].equals(url)) {
            try {
                page = new String[]{url, http(url, null)[1]};
            } catch (IOException e) {
                // the WebView would report it to its client
                shadowOf(v).getWebViewClient().onReceivedError(v, android.webkit.WebViewClient.ERROR_TIMEOUT, e.toString(), url);
                throw new IllegalStateException("page " + url + ": " + e);
            }
            pages.put(v, page);
            ((ShadowWebView) shadowOf(v)).performSuccessfulPageLoadClientCallbacks();
        }
        return page;
    }

    private static void print(String[] page) {
        System.out.println("page " + page[0]);
        String html = page[1];
        String text = html.replaceAll("(?s)<title>.*?</title>", "").replaceAll("(?s)<select.*?</select>", "")
                .replaceAll("<[^>]+>", " ").replaceAll("[ \\t]+", " ");
        for (String line : text.split("\n")) if (!line.isBlank()) System.out.println("  " + unescape(line.trim()));
        Matcher a = Pattern.compile("<a href=\"([^\"]*)\">(.*?)</a>").matcher(html);
        while (a.find()) System.out.println("  link \"" + unescape(a.group(2)) + "\" -> " + unescape(a.group(1)));
        for (Map.Entry<String, String> f : fields(html).entrySet()) System.out.println("  field " + f.getKey() + "=" + f.getValue());
    }

    private static String unescape(String s) {
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&");
    }

    private static Map<String, String> fields(String html) {
        Map<String, String> out = new LinkedHashMap<>();
        Matcher m = Pattern.compile("<input type=\"[^\"]*\" name=\"([^\"]*)\" value=\"([^\"]*)\">"
                + "|<select name=\"([^\"]*)\"><option value=\"([^\"]*)\"|<textarea name=\"([^\"]*)\">([^<]*)</textarea>").matcher(html);
        while (m.find()) {
            if (m.group(1) != null) out.put(m.group(1), unescape(m.group(2)));
            else if (m.group(3) != null) out.put(m.group(3), unescape(m.group(4)));
            else out.put(m.group(5), unescape(m.group(6)));
        }
        return out;
    }

    private static void submit(String[] a) {
        String[] page = current();
        Matcher form = Pattern.compile("<form method=\"post\" action=\"([^\"]*)\">").matcher(page[1]);
        if (!form.find()) throw new IllegalStateException("the page has no form");
        Map<String, String> values = fields(page[1]);
        for (int i = 1; i < a.length; i++) {
            String arg = unquote(a[i]);
            int eq = arg.indexOf('=');
            values.put(arg.substring(0, eq), arg.substring(eq + 1));
        }
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> e : values.entrySet()) {
            if (body.length() > 0) body.append('&');
            body.append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8)).append('=').append(URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8));
        }
        go(URI.create(page[0]).resolve(unescape(form.group(1))).toString(), body.toString());
    }

    private static void link(String text) {
        String[] page = current();
        Matcher a = Pattern.compile("<a href=\"([^\"]*)\">(.*?)</a>").matcher(page[1]);
        while (a.find()) {
            if (unescape(a.group(2)).equals(text)) {
                String href = unescape(a.group(1));
                if (href.startsWith("meetusclient://")) toClient(href);
                else go(URI.create(page[0]).resolve(href).toString(), null);
                return;
            }
        }
        throw new IllegalArgumentException("no link \"" + text + "\"");
    }

    /** Requests the address (POST when a body is given) and goes where the answer leads. */
    private static void go(String url, String body) {
        WebView v = webView();
        try {
            String[] r = http(url, body);
            if (r[0] == null) {
                pages.put(v, new String[]{((ShadowWebView) shadowOf(v)).getLastLoadedUrl(), r[1]});
                print(pages.get(v));
            } else if (r[0].startsWith("meetusclient://")) {
                toClient(r[0]);
            } else {
                v.loadUrl(URI.create(url).resolve(r[0]).toString());
                print(current());
            }
        } catch (IOException e) {
            throw new IllegalStateException(url + ": " + e);
        }
    }

    /** {redirect location or null, body}. */
    private static String[] http(String url, String body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setInstanceFollowRedirects(false);
        c.setConnectTimeout(5000);
        c.setReadTimeout(10000);
        if (body != null) {
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream os = c.getOutputStream()) {
                os.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int code = c.getResponseCode();
        if (code == 301 || code == 302) return new String[]{c.getHeaderField("Location"), ""};
        InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in != null) in.transferTo(out);
        return new String[]{null, out.toString(StandardCharsets.UTF_8)};
    }

    /** Hands a scheme address to the screen's WebViewClient, as the WebView does on navigation. */
    static void toClient(String url) {
        WebView v = webView();
        System.out.println("page goes to " + url);
        shadowOf(v).getWebViewClient().shouldOverrideUrlLoading(v, new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return true; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        });
        Phone.idle();
    }

    // ---- the call's other side -------------------------------------------------------------

    private static void teach(String[] a) {
        SignalServer.Room room = null;
        for (SignalServer.Room r : SignalServer.rooms()) {
            SignalServer.Member me = r.member(com.skt.prod.together.service.AuthManager.getInstance().getUserId());
            if (me != null && me.status.equals("Join")) room = r;
        }
        if (room == null) throw new IllegalStateException("the phone is in no call");
        String web = "http://127.0.0.1:" + stub.server.ClassroomServer.WEB_PORT;
        try {
            String login = Uri.parse(http(web + "/login", "member_id=mec-1001&password=1234")[0]).getQueryParameter("param");
            String token = new org.json.JSONObject(login).getString("token");
            String sent = http(web + "/teacher/archives", "member_id=mec-1001&token=" + token + "&room_id=" + URLEncoder.encode(room.roomId, StandardCharsets.UTF_8)
                    + "&group_id=G31&gubun=" + a[3] + "&title=" + URLEncoder.encode(unquote(a[4]), StandardCharsets.UTF_8)
                    + "&contents=" + URLEncoder.encode(a.length > 5 ? unquote(a[5]) : "", StandardCharsets.UTF_8))[0];
            String message = "teacherNotice=" + Uri.parse(sent).getQueryParameter("param");
            System.out.println(a[2] + " sends into the call: " + message);
            SignalServer.information(room.rid, a[2], null, new org.json.JSONObject().put("type", "b2b_message").put("message", message).toString());
        } catch (IOException | org.json.JSONException e) {
            throw new IllegalStateException("teach: " + e, e);
        }
    }

    // ---- the client ------------------------------------------------------------------------

    private static void school(String[] a) {
        // the app calls with its screen; without an SDK screen open, a context that starts screens as one
        Context ctx = ActivityManager.getTopActivity() != null ? ActivityManager.getTopActivity()
                : new android.content.ContextWrapper(RuntimeEnvironment.getApplication()) {
                    @Override
                    public void startActivity(android.content.Intent intent) {
                        super.startActivity(intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK));
                    }
                };
        String what = a.length > 1 ? a[1] : "who";
        if (what.equals("init")) {
            ZalviTiaClientHolder.initialize(RuntimeEnvironment.getApplication());
            System.out.println("classroom client ready");
            return;
        }
        if (what.equals("teach")) {
            teach(a);
            Phone.idle();
            return;
        }
        if (what.equals("stats")) {
            for (com.google.gson.JsonObject o : stub.server.ClassroomServer.statistics()) System.out.println("statistic " + o);
            return;
        }
        if (what.equals("inbox")) {
            for (SignalServer.Room room : SignalServer.rooms()) {
                SignalServer.Member m = room.member(a[2]);
                if (m == null) continue;
                for (String value : m.inbox) if (value.contains("b2b_message")) System.out.println(a[2] + " got " + value);
            }
            return;
        }
        ZalviTiaClient client = ZalviTiaClientHolder.getInstance();
        if (client == null) throw new IllegalStateException("run: school init");
        switch (what) {
            case "login":
                client.startUserLogin(ctx, (code, msg, memberId) -> System.out.println("school login: " + code + " " + msg + " member " + memberId),
                        a.length > 2 ? unquote(a[2]) : "authKey|nonce|state|" + System.currentTimeMillis());
                break;
            case "autologin":
                client.autoUserLogin(ctx, (code, msg) -> System.out.println("school autologin: " + code + " " + msg));
                break;
            case "notices":
                client.startNotice(ctx, false, text -> System.out.println("to the call: " + text));
                break;
            case "box":
                client.startNoticeBox(ctx, true);
                break;
            case "b2b":
                client.putB2bMessage(unquote(a[2]));
                break;
            case "groups":
                client.requestGroupList((code, msg, list) -> System.out.println("school groups: " + code + " " + msg + " "
                        + (list == null ? "none" : list.size() + " group(s)")));
                break;
            case "admin":
                client.startTeacherAdmin(ctx);
                break;
            case "begin":
                client.startContentCheck(a.length > 2 ? a[2] : "");
                client.startStatistics();
                break;
            case "end":
                client.endStatistics(a[2], a[3]);
                break;
            case "who":
                System.out.println("member " + client.getMemberId() + " name " + client.getUserName() + " school " + client.getSchoolName()
                        + " student " + client.isStudent() + " teacher " + client.isTeacher() + " staff " + client.isLoggedIn());
                break;
            default:
                System.out.println("school: init | login [AUTHKEYS] | autologin | notices | box | b2b MESSAGE | groups | admin | begin ROOM | end SCORE CODE | who"
                        + " | teach USER KIND \"TITLE\" [\"TEXT\"] | inbox USER | stats");
        }
        Phone.idle();
    }
}
