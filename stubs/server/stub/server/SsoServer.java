/*
 * A plain stand-in for the SSO sign-in service of the SSO library (tid.sktelecom.ssolib), which
 * can't be had. It listens on http://<together.local or 127.0.0.1>:18702, keeps its sessions in
 * memory and reads its accounts from sso-accounts.json (loginId, password). Every POST body is the
 * library's request JSON {client_type, device_info, body_data, oidc}; the client must be the "tid"
 * client of service.json.
 *   POST /auth/api/v1/keys.do         -> {kid, n, e} (RSA public key, big-endian bytes in base64url)
 *   POST /sso/api/v1/ssologin.do      SSO token login: body_data.session_key is the RSA-wrapped AES
 *        key, sso_token (or access_token) is AES-encrypted with it -> {sso_token_set, channel_data,
 *        and access_token_set for an access token}; a token it does not know -> error 5301
 *   POST /sso/api/v1/ssovalidate.do   -> {validate_yn, sso_token_set, channel_data}
 *   POST /sso/api/v1/ssologout.do     ends the session of the token
 *   POST /sso/api/v1/ssotoken.do      the sessions of a device -> {sso_token_set_list}
 *   POST /sso/api/v1/unifiedToken.do  code exchange (code AES-encrypted, code_verifier) or SSO
 *        token (service type 12) -> {access_token_set, unified_device_id, channel_data}
 *   GET  /auth/authorize.do?<request>  the login page; its form posts to /auth/login.do, which
 *        answers a page handing the result to the web view (AndroidAppSSO.loginResult) or, for a
 *        request with code_challenge, a 302 to redirect_uri?code=..; a wrong password is refused
 *        with error 3003. With "Set up fingerprint or PIN sign-in" ticked (fido=Y), the signed-in
 *        page first offers, through the FIDO bridge of the web view (rpclient.postMessage: prepare,
 *        then authorize with the session's access token), registering, checking and removing the
 *        fingerprint or PIN, and through the UAF client bridge (uafclient) the phone's
 *        authenticators (discover) and whether it can use one (checkPolicy); Continue hands the
 *        result to the web view as above.
 * loginIdOf(idToken) tells ApiServer whose id token it is, loginIdOfAccessToken(token) tells
 * RpServer whose access token it is; reset() forgets every session.
 */
package stub.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class SsoServer {
    public static final int PORT = 18702;
    private static final String VERIFIER_KEY = "YOUR_HMAC_KEY_CUSTOM_HOST";
    private static HttpServer server;
    private static KeyPair keyPair;
    private static String kid;
    private static JsonObject client;
    private static final Map<String, String> passwords = new LinkedHashMap<>();
    private static final Map<String, Session> bySsoToken = new HashMap<>(), byAccessToken = new HashMap<>();
    private static final Map<String, String> idTokens = new HashMap<>();
    private static final Map<String, Pending> pending = new HashMap<>(), codes = new HashMap<>();

    static final class Session { String loginId, sessionId, ssoToken, accessToken, deviceId, idToken; boolean local; }

    static final class Pending { Map<String, String> q; byte[] key; String loginId; }

    private SsoServer() {
    }

    public static synchronized void start() {
        if (server != null) return;
        load();
        server = ApiServer.listen(PORT, SsoServer::handle);
    }

    public static synchronized void reset() {
        client = null;
        keyPair = null;
        passwords.clear(); bySsoToken.clear(); byAccessToken.clear(); idTokens.clear(); pending.clear(); codes.clear();
        load();
    }

    public static synchronized String loginIdOf(String idToken) {
        return idTokens.get(idToken);
    }

    public static synchronized String loginIdOfAccessToken(String accessToken) {
        Session s = byAccessToken.get(accessToken);
        return s == null ? null : s.loginId;
    }

    private static void load() {
        if (client != null) return;
        client = ApiServer.readData("service.json").getAsJsonObject().getAsJsonObject("tid");
        for (JsonElement e : ApiServer.readData("sso-accounts.json").getAsJsonArray())
            passwords.put(ApiServer.str(e.getAsJsonObject(), "loginId"), ApiServer.str(e.getAsJsonObject(), "password"));
        try {
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
            g.initialize(2048);
            keyPair = g.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        kid = ApiServer.newToken(4);
    }

    private static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        synchronized (SsoServer.class) {
            if ("GET".equals(ex.getRequestMethod()) && "/auth/authorize.do".equals(path)) {
                authorize(ex, form(ex.getRequestURI().getRawQuery()));
                return;
            }
            if ("POST".equals(ex.getRequestMethod()) && "/auth/login.do".equals(path)) {
                login(ex, form(ApiServer.readBody(ex)));
                return;
            }
            JsonObject req;
            try {
                req = JsonParser.parseString(ApiServer.readBody(ex)).getAsJsonObject();
            } catch (RuntimeException e) {
                ApiServer.send(ex, 400, "text/plain", "body is not a JSON object");
                return;
            }
            JsonObject body = ApiServer.or(ApiServer.obj(req, "body_data"), new JsonObject());
            JsonObject oidc = ApiServer.or(ApiServer.obj(req, "oidc"), new JsonObject());
            JsonObject out;
            try {
                if (!ApiServer.str(client, "clientId").equals(ApiServer.str(oidc, "client_id"))) throw new Refused("3100", "unknown client_id");
                switch (path) {
                    case "/auth/api/v1/keys.do": out = keys(); break;
                    case "/sso/api/v1/ssologin.do": out = ssoLogin(body, deviceId(req)); break;
                    case "/sso/api/v1/ssovalidate.do": out = validate(body); break;
                    case "/sso/api/v1/ssologout.do": out = logout(body); break;
                    case "/sso/api/v1/ssotoken.do": out = tokenList(body); break;
                    case "/sso/api/v1/unifiedToken.do": out = unifiedToken(body, deviceId(req)); break;
                    default: ApiServer.send(ex, 404, "text/plain", "not found"); return;
                }
            } catch (Refused r) {
                out = ApiServer.json("error", r.code, "error_description", r.getMessage(), "channel_data", new JsonObject());
            }
            System.err.println("sso " + path + " -> " + ApiServer.or(ApiServer.str(out, "error"), "0"));
            ApiServer.send(ex, 200, "application/json; charset=utf-8", out.toString());
        }
    }

    static final class Refused extends Exception {
        final String code;

        Refused(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    private static JsonObject keys() {
        RSAPublicKey pub = (RSAPublicKey) keyPair.getPublic();
        return ApiServer.json("kid", kid, "n", unsigned(pub.getModulus()), "e", unsigned(pub.getPublicExponent()));
    }

    private static String unsigned(BigInteger value) {
        byte[] bytes = value.toByteArray();
        if (bytes[0] == 0 && bytes.length > 1) bytes = java.util.Arrays.copyOfRange(bytes, 1, bytes.length);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    // ---- session crypto: RSA-wrapped AES key, AES/ECB fields in base64url ----------------------

    private static byte[] sessionKey(JsonObject body) throws Refused {
        return unwrap(ApiServer.str(body, "session_key"), ApiServer.str(body, "kid"));
    }

    private static byte[] unwrap(String sessionKey, String keyId) throws Refused {
        if (sessionKey == null) throw new Refused("3102", "session_key is missing");
        if (!kid.equals(keyId)) throw new Refused("3103", "unknown kid");
        try {
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
            String keyText = new String(rsa.doFinal(b64(URLDecoder.decode(sessionKey, StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
            return b64(keyText);
        } catch (Exception e) {
            throw new Refused("3104", "session_key can't be unwrapped");
        }
    }

    private static String aes(int mode, byte[] key, String text) throws Refused {
        if (text == null) return null;
        try {
            Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
            c.init(mode, new SecretKeySpec(key, "AES"));
            if (mode == Cipher.ENCRYPT_MODE)
                return Base64.getUrlEncoder().withoutPadding().encodeToString(c.doFinal(text.getBytes(StandardCharsets.UTF_8)));
            return new String(c.doFinal(b64(URLDecoder.decode(text, StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new Refused("3105", "field can't be decrypted");
        }
    }

    private static byte[] b64(String text) {
        return Base64.getUrlDecoder().decode(text.replace('+', '-').replace('/', '_').replace("=", ""));
    }

    // ---- sessions ----------------------------------------------------------------------------

    private static Session newSession(String loginId, String deviceId, boolean local) {
        Session s = new Session();
        s.loginId = loginId; s.deviceId = deviceId; s.local = local;
        s.sessionId = "ss-" + ApiServer.newToken(6);
        s.ssoToken = ApiServer.newToken(24);
        s.accessToken = ApiServer.newToken(24);
        s.idToken = ApiServer.newToken(16);
        bySsoToken.put(s.ssoToken, s);
        byAccessToken.put(s.accessToken, s);
        idTokens.put(s.idToken, loginId);
        return s;
    }

    private static void end(Session s) {
        bySsoToken.remove(s.ssoToken);
        byAccessToken.remove(s.accessToken);
        idTokens.remove(s.idToken);
    }

    /** The session of the request's SSO token (with its session id) or access token, or null. */
    private static Session sessionOf(JsonObject body, byte[] key) throws Refused {
        String sso = aes(Cipher.DECRYPT_MODE, key, ApiServer.str(body, "sso_token"));
        String access = aes(Cipher.DECRYPT_MODE, key, ApiServer.str(body, "access_token"));
        Session s = sso != null ? bySsoToken.get(sso) : access != null ? byAccessToken.get(access) : null;
        if (s != null && sso != null && !s.sessionId.equals(URLDecoder.decode(ApiServer.or(ApiServer.str(body, "sso_session_id"), ""), StandardCharsets.UTF_8))) return null;
        return s;
    }

    private static JsonObject channelData(Session s) {
        return ApiServer.json("sso_login_id", s.loginId, "login_id", s.loginId, "sso_session_id", s.sessionId, "id_token", s.idToken,
                "auto_login_yn", "Y", "local_auto_login_yn", s.local ? "Y" : "N");
    }

    private static JsonObject tokenSet(Session s, byte[] key) throws Refused {
        return ApiServer.json("sso_login_id", s.loginId, "sso_session_id", s.sessionId, "sso_token", aes(Cipher.ENCRYPT_MODE, key, s.ssoToken),
                "sso_real_yn", "Y", "sso_create_date", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()), "sso_refresh_yn", "Y",
                "local_auto_login_yn", s.local ? "Y" : "N");
    }

    private static String deviceId(JsonObject req) {
        return ApiServer.str(ApiServer.or(ApiServer.obj(req, "device_info"), new JsonObject()), "device_id");
    }

    /** The token is used up: the session goes on under a new SSO token. */
    private static JsonObject ssoLogin(JsonObject body, String deviceId) throws Refused {
        byte[] key = sessionKey(body);
        Session old = sessionOf(body, key);
        if (old == null) throw new Refused("5301", "the SSO token is not valid");
        end(old);
        Session s = newSession(old.loginId, deviceId, old.local);
        s.sessionId = old.sessionId;
        JsonObject out = ApiServer.json("sso_token_set", tokenSet(s, key), "channel_data", channelData(s));
        if (ApiServer.str(body, "access_token") != null)
            out.add("access_token_set", ApiServer.json("access_token", aes(Cipher.ENCRYPT_MODE, key, s.accessToken)));
        return out;
    }

    private static JsonObject validate(JsonObject body) throws Refused {
        byte[] key = sessionKey(body);
        Session s = sessionOf(body, key);
        return ApiServer.json("validate_yn", s == null ? "N" : "Y",
                "sso_token_set", ApiServer.json("local_auto_login_yn", "Y".equals(ApiServer.str(body, "local_auto_login_yn")) ? "Y" : "N"),
                "channel_data", s == null ? new JsonObject() : channelData(s));
    }

    private static JsonObject logout(JsonObject body) throws Refused {
        Session s = sessionOf(body, sessionKey(body));
        if (s != null) end(s);
        return ApiServer.json("channel_data", new JsonObject());
    }

    private static JsonObject tokenList(JsonObject body) throws Refused {
        byte[] key = sessionKey(body);
        String device = aes(Cipher.DECRYPT_MODE, key, ApiServer.str(body, "unified_device_id"));
        com.google.gson.JsonArray list = new com.google.gson.JsonArray();
        for (Session s : bySsoToken.values())
            if (s.deviceId != null && s.deviceId.equals(device)) list.add(tokenSet(s, key));
        return ApiServer.json("sso_token_set_list", list, "channel_data", new JsonObject());
    }

    private static JsonObject unifiedToken(JsonObject body, String deviceId) throws Refused {
        byte[] key = sessionKey(body);
        Session s;
        String code = aes(Cipher.DECRYPT_MODE, key, ApiServer.str(body, "code"));
        if (code != null) {
            Pending p = codes.remove(code);
            String verifier = ApiServer.str(body, "code_verifier");
            if (p == null || verifier == null || !hmac(verifier).equals(p.q.get("code_challenge"))) throw new Refused("3201", "the code is not valid");
            s = newSession(p.loginId, deviceId, false);
        } else {
            s = sessionOf(body, key);
            if (s == null) throw new Refused("5301", "the SSO token is not valid");
        }
        return ApiServer.json("access_token_set", ApiServer.json("access_token", aes(Cipher.ENCRYPT_MODE, key, s.accessToken)),
                "unified_device_id", aes(Cipher.ENCRYPT_MODE, key, "ud-" + s.deviceId), "channel_data", channelData(s));
    }

    private static String hmac(String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(VERIFIER_KEY.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- the login page ----------------------------------------------------------------------

    private static void authorize(HttpExchange ex, Map<String, String> q) throws IOException {
        if (!ApiServer.str(client, "clientId").equals(q.get("client_id"))) {
            ApiServer.send(ex, 400, "text/html; charset=utf-8", "<html><body><p>Sign-in refused: unknown client_id</p></body></html>");
            return;
        }
        Pending p = new Pending();
        p.q = q;
        try {
            p.key = unwrap(q.get("session_key"), q.get("kid"));
        } catch (Refused r) {
            ApiServer.send(ex, 400, "text/html; charset=utf-8", "<html><body><p>Sign-in refused: " + r.getMessage() + "</p></body></html>");
            return;
        }
        String id = ApiServer.newToken(8);
        pending.put(id, p);
        String login = q.getOrDefault("sso_login_id", q.getOrDefault("login_id", ""));
        ApiServer.send(ex, 200, "text/html; charset=utf-8", "<html><body><form method=\"post\" action=\"/auth/login.do\">"
                + "<input type=\"hidden\" name=\"request\" value=\"" + id + "\">"
                + "<p>ID <input name=\"id\" value=\"" + html(login) + "\"></p><p>Password <input name=\"pw\" type=\"password\"></p>"
                + "<p><input name=\"fido\" type=\"checkbox\" value=\"Y\"> Set up fingerprint or PIN sign-in</p>"
                + "<button type=\"submit\">Sign in</button></form></body></html>");
    }

    private static void login(HttpExchange ex, Map<String, String> f) throws IOException {
        Pending p = pending.remove(ApiServer.or(f.get("request"), ""));
        if (p == null) {
            ApiServer.send(ex, 400, "text/html; charset=utf-8", "<html><body><p>Sign-in refused: unknown request</p></body></html>");
            return;
        }
        String id = f.get("id");
        boolean ok = id != null && f.get("pw") != null && f.get("pw").equals(passwords.get(id));
        String redirect = p.q.get("redirect_uri");
        if (p.q.get("code_challenge") != null && redirect != null) {
            String location;
            if (ok) {
                String code = ApiServer.newToken(12);
                p.loginId = id;
                codes.put(code, p);
                location = redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code + "&state=" + enc(ApiServer.or(p.q.get("state"), ""));
            } else {
                location = redirect + (redirect.contains("?") ? "&" : "?") + "error=3003&error_description=" + enc("wrong id or password");
            }
            ex.getResponseHeaders().set("Location", location);
            ApiServer.send(ex, 302, "text/html; charset=utf-8", "<html><body><a href=\"" + location + "\">Continue</a></body></html>");
            return;
        }
        JsonObject result;
        Session s = null;
        if (ok) {
            s = newSession(id, p.q.get("device_id"), "Y".equals(p.q.get("local_auto_login_yn")));
            try {
                result = tokenSet(s, p.key);
                result.addProperty("id_token", s.idToken);
                result.addProperty("login_id", s.loginId);
                result.addProperty("auto_login_yn", "Y");
            } catch (Refused r) {
                result = ApiServer.json("error", r.code, "error_description", r.getMessage());
            }
        } else {
            result = ApiServer.json("error", "3003", "error_description", "wrong id or password");
        }
        String handOver = "AndroidAppSSO.loginResult('" + result.toString().replace("\\", "\\\\").replace("'", "\\'") + "');";
        if (s != null && "Y".equals(f.get("fido"))) {
            ApiServer.send(ex, 200, "text/html; charset=utf-8", fidoPage(s, redirect, handOver));
            return;
        }
        ApiServer.send(ex, 200, "text/html; charset=utf-8", "<html><body><script>" + handOver + "</script></body></html>");
    }

    /**
     * The signed-in page that offers fingerprint and PIN sign-in. Its script: a button's fido(prompt,
     * acr) asks the FIDO bridge for the sign-in methods (prepare); onPrepare sends the authorize
     * message of the prompt with the first provider app, the session's access token and the type;
     * the answers are shown. discover and checkPolicy go to the UAF client bridge; POLICY holds a
     * registration request of each type. Continue hands the login result over.
     */
    private static String fidoPage(Session s, String redirect, String handOver) {
        JsonObject prepare = ApiServer.json("method", "prepare", "path", "prepare", "value", "", "callback", "onPrepare");
        JsonObject parameters = ApiServer.json("state", ApiServer.newToken(6), "nonce", ApiServer.newToken(6), "responseType", "code",
                "display", "session", "redirectUri", redirect == null ? "" : redirect, "maxAge", "0");
        JsonObject authorize = ApiServer.json("method", "authorize", "parameters", parameters, "sessionType", "accessToken",
                "sessionValue", s.accessToken, "callback", "onAuthorize");
        JsonObject policy = ApiServer.json("bio-fpt", registrationRequest(s.loginId, "CD01#07D2"), "pin", registrationRequest(s.loginId, "CD01#07D1"));
        StringBuilder page = new StringBuilder("<html><body><p>Signed in as ").append(html(s.loginId))
                .append("</p><p>Sign in with your fingerprint or PIN</p>\n");
        String[][] buttons = {{"reg-fpt", "fido('fido_reg','bio-fpt')", "Register fingerprint"}, {"reg-pin", "fido('fido_reg','pin')", "Register PIN"},
                {"auth-fpt", "fido('fido_auth','bio-fpt')", "Check fingerprint"}, {"auth-pin", "fido('fido_auth','pin')", "Check PIN"},
                {"dereg-fpt", "fido('fido_dereg','bio-fpt')", "Remove fingerprint"}, {"dereg-pin", "fido('fido_dereg','pin')", "Remove PIN"},
                {"discover", "uafclient.discover('onDiscover','onError')", "Authenticators of this phone"},
                {"policy-fpt", "uafclient.checkPolicy(JSON.stringify(POLICY['bio-fpt']),'onPolicy')", "Can this phone use a fingerprint?"},
                {"policy-pin", "uafclient.checkPolicy(JSON.stringify(POLICY['pin']),'onPolicy')", "Can this phone use a PIN?"},
                {"continue", "done()", "Continue"}};
        for (String[] b : buttons) page.append("<button id=\"").append(b[0]).append("\" onclick=\"").append(b[1]).append("\">").append(b[2]).append("</button>\n");
        return page.append("<p id=\"answer\"></p>\n<script>\n")
                .append("var PREPARE = ").append(prepare).append(";\n")
                .append("var AUTHORIZE = ").append(authorize).append(";\n")
                .append("var POLICY = ").append(policy).append(";\n")
                .append("function fido(prompt, acr) { PREPARE.state = prompt + ' ' + acr; rpclient.postMessage(JSON.stringify(PREPARE)); }\n")
                .append("function onPrepare(answer) { if (answer.code != 0) { show(answer); return; } var s = answer.state.split(' ');")
                .append(" AUTHORIZE.prepare = answer.result; AUTHORIZE.authenticator = answer.result.authenticators[0];")
                .append(" AUTHORIZE.parameters.prompt = s[0]; AUTHORIZE.parameters.acrValues = s[1]; AUTHORIZE.state = answer.state;")
                .append(" rpclient.postMessage(JSON.stringify(AUTHORIZE)); }\n")
                .append("function onAuthorize(answer) { show(answer); }\n")
                .append("function onDiscover(data) { show(data); }\nfunction onPolicy(code) { show(code); }\nfunction onError(code) { show(code); }\n")
                .append("function show(x) { document.getElementById('answer').textContent = typeof x == 'string' ? x : JSON.stringify(x); }\n")
                .append("function done() { ").append(handOver).append(" }\n</script></body></html>").toString();
    }

    /** A UAF registration request whose policy accepts the one authenticator, as checkPolicy takes it. */
    private static JsonObject registrationRequest(String user, String aaid) {
        com.google.gson.JsonArray aaids = new com.google.gson.JsonArray();
        aaids.add(aaid);
        com.google.gson.JsonArray alternative = new com.google.gson.JsonArray();
        alternative.add(ApiServer.json("aaid", aaids));
        com.google.gson.JsonArray accepted = new com.google.gson.JsonArray();
        accepted.add(alternative);
        JsonObject request = ApiServer.json("header", ApiServer.json("upv", ApiServer.json("major", 1, "minor", 0), "op", "Reg", "appID", ""),
                "challenge", ApiServer.newToken(16), "username", user, "policy", ApiServer.json("accepted", accepted));
        com.google.gson.JsonArray message = new com.google.gson.JsonArray();
        message.add(request);
        return ApiServer.json("uafProtocolMessage", message.toString());
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    static Map<String, String> form(String text) {
        Map<String, String> m = new LinkedHashMap<>();
        if (text == null || text.isEmpty()) return m;
        for (String kv : text.split("&")) {
            int i = kv.indexOf('=');
            String k = URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8);
            m.put(k, i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }
}
