/*
 * A plain stand-in for the corporate OIDC sign-in service, which can't be had. It listens on
 * http://<together.local or 127.0.0.1>:18701 and keeps its grants in memory:
 *   GET  /oauth/authorize?client_id&response_type&scope&redirect_uri&nonce&state[&login_id]
 *        signs in login_id (or the first corporate member of members.json, the ones with a loginId)
 *        and answers 302 to redirect_uri?state=..&code=..&mobile_id=.. ; the client_id must be the
 *        one in service.json "oidc" and the nonce one that GetB2BInfo handed out.
 *   POST /oauth/token  (JSON or form) grant_type "authorize_code" {code, client_id, client_secret,
 *        mobile_id} or "refresh_token" {refresh_token, client_id, client_secret, key, id_token,
 *        mobile_id} -> {"tokenType":"Bearer","refresh_token":..,"key":..,"id_token":..};
 *        a refused grant answers HTTP 400 {"error":..}.
 * Hooks for ApiServer (same JVM): issueNonce() for GetB2BInfo, identify(key, idToken) for
 * GetAccessToken2 (the signed-in member: loginId, mdn, cid, mobileId; null when not valid);
 * reset() forgets every grant and reads the data files again (for tests).
 * Each answer is logged to standard error: "oidc PATH -> STATUS ...".
 */
package stub.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Runs the grant chain in order: authorize uses up a nonce from issueNonce() and stores a code
 * grant for five minutes. The token call removes that code, checks its mobile_id and any
 * redirect_uri, and adds a refresh token. Both grant types then issue a new key and id token valid
 * for twelve hours. A refresh drops the old id token but keeps the same refresh token. identify()
 * accepts only a stored id token whose key matches and whose time has not run out. Every request
 * is handled under the class lock, and load() reads the data files only until reset() clears the
 * client. Form parsing keeps the first value of a repeated key.
 */
public final class OidcServer {
    public static final int PORT = 18701;
    private static final long CODE_MILLIS = 5 * 60_000L, ID_TOKEN_MILLIS = 12 * 3600_000L;
    private static HttpServer server;
    private static JsonObject client;
    private static final Map<String, JsonObject> users = new LinkedHashMap<>(); // loginId -> member
    private static final Set<String> nonces = new HashSet<>();
    private static final Map<String, Grant> codes = new HashMap<>(), refreshTokens = new HashMap<>(), idTokens = new HashMap<>();

    static final class Grant { String loginId, mobileId, redirectUri, key, idToken, refreshToken; long expires; }

    private OidcServer() {
    }

    public static synchronized void start() {
        if (server != null) return;
        load();
        server = ApiServer.listen(PORT, OidcServer::handle);
    }

    public static synchronized void reset() {
        client = null;
        users.clear(); nonces.clear(); codes.clear(); refreshTokens.clear(); idTokens.clear();
        load();
    }

    private static void load() {
        if (client != null) return;
        client = ApiServer.readData("service.json").getAsJsonObject().getAsJsonObject("oidc");
        for (JsonElement e : ApiServer.readData("members.json").getAsJsonArray()) {
            JsonObject m = e.getAsJsonObject();
            if (ApiServer.str(m, "loginId") != null)
                users.put(ApiServer.str(m, "loginId"), ApiServer.json("loginId", ApiServer.str(m, "loginId"), "mdn", ApiServer.str(m, "mdn"), "cid", ApiServer.str(m, "cid")));
        }
    }

    static synchronized String issueNonce() {
        load();
        String nonce = ApiServer.newToken(8);
        nonces.add(nonce);
        return nonce;
    }

    static synchronized JsonObject identify(String key, String idToken) {
        load();
        Grant g = idToken == null ? null : idTokens.get(idToken);
        if (g == null || !g.key.equals(key) || g.expires < System.currentTimeMillis()) return null;
        JsonObject user = users.get(g.loginId).deepCopy();
        user.addProperty("mobileId", g.mobileId);
        return user;
    }

    private static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        synchronized (OidcServer.class) {
            if ("GET".equals(ex.getRequestMethod()) && "/oauth/authorize".equals(path)) {
                authorize(ex, form(ex.getRequestURI().getRawQuery()));
            } else if ("POST".equals(ex.getRequestMethod()) && "/oauth/token".equals(path)) {
                String body = ApiServer.readBody(ex);
                String type = ex.getRequestHeaders().getFirst("Content-Type");
                JsonObject p;
                try {
                    p = type != null && type.contains("json") ? JsonParser.parseString(body).getAsJsonObject() : toJson(form(body));
                } catch (RuntimeException e) {
                    refuse(ex, "invalid_request");
                    return;
                }
                token(ex, p);
            } else {
                ApiServer.send(ex, 404, "text/plain", "not found");
            }
        }
    }

    private static void authorize(HttpExchange ex, Map<String, String> q) throws IOException {
        String redirect = q.get("redirect_uri"), state = q.get("state");
        String login = q.getOrDefault("login_id", users.isEmpty() ? null : users.keySet().iterator().next());
        String problem = !ApiServer.str(client, "clientId").equals(q.get("client_id")) ? "unknown client_id"
                : redirect == null || redirect.isEmpty() ? "redirect_uri is missing"
                : state == null ? "state is missing"
                : !nonces.remove(q.get("nonce")) ? "unknown nonce"
                : login == null || !users.containsKey(login) ? "unknown login_id" : null;
        if (problem != null) {
            System.err.println("oidc /oauth/authorize -> 400 " + problem);
            ApiServer.send(ex, 400, "text/html; charset=utf-8", "<html><body><p>Sign-in refused: " + problem + "</p></body></html>");
            return;
        }
        Grant g = new Grant();
        g.loginId = login; g.redirectUri = redirect; g.mobileId = "m-" + ApiServer.newToken(6);
        g.expires = System.currentTimeMillis() + CODE_MILLIS;
        String code = ApiServer.newToken(12);
        codes.put(code, g);
        String location = redirect + (redirect.contains("?") ? "&" : "?") + "state=" + enc(state) + "&code=" + code + "&mobile_id=" + g.mobileId;
        System.err.println("oidc /oauth/authorize -> 302 " + login);
        ex.getResponseHeaders().set("Location", location);
        ApiServer.send(ex, 302, "text/html; charset=utf-8", "<html><body><a href=\"" + location + "\">Continue</a></body></html>");
    }

    private static void token(HttpExchange ex, JsonObject p) throws IOException {
        String grantType = ApiServer.str(p, "grant_type"), mobileId = ApiServer.str(p, "mobile_id");
        if (!ApiServer.str(client, "clientId").equals(ApiServer.str(p, "client_id")) || !ApiServer.str(client, "clientSecret").equals(ApiServer.str(p, "client_secret"))) {
            refuse(ex, "invalid_client");
            return;
        }
        Grant g;
        if ("authorize_code".equals(grantType) || "authorization_code".equals(grantType)) {
            g = codes.remove(ApiServer.or(ApiServer.str(p, "code"), ""));
            String redirect = ApiServer.str(p, "redirect_uri");
            if (g == null || g.expires < System.currentTimeMillis() || !g.mobileId.equals(mobileId) || (redirect != null && !redirect.equals(g.redirectUri))) {
                refuse(ex, "invalid_grant");
                return;
            }
            g.refreshToken = ApiServer.newToken(24);
            refreshTokens.put(g.refreshToken, g);
        } else if ("refresh_token".equals(grantType)) {
            g = refreshTokens.get(ApiServer.or(ApiServer.str(p, "refresh_token"), ""));
            if (g == null || !g.mobileId.equals(mobileId) || !g.key.equals(ApiServer.str(p, "key")) || !g.idToken.equals(ApiServer.str(p, "id_token"))) {
                refuse(ex, "invalid_grant");
                return;
            }
            idTokens.remove(g.idToken);
        } else {
            refuse(ex, "unsupported_grant_type");
            return;
        }
        g.key = ApiServer.newToken(16);
        g.idToken = ApiServer.newToken(24);
        g.expires = System.currentTimeMillis() + ID_TOKEN_MILLIS;
        idTokens.put(g.idToken, g);
        System.err.println("oidc /oauth/token " + grantType + " -> 200 " + g.loginId);
        ApiServer.send(ex, 200, "application/json; charset=utf-8", ApiServer.GSON.toJson(
                ApiServer.json("tokenType", "Bearer", "refresh_token", g.refreshToken, "key", g.key, "id_token", g.idToken)));
    }

    private static void refuse(HttpExchange ex, String error) throws IOException {
        System.err.println("oidc " + ex.getRequestURI().getPath() + " -> 400 " + error);
        ApiServer.send(ex, 400, "application/json; charset=utf-8", ApiServer.GSON.toJson(ApiServer.json("error", error)));
    }

    private static Map<String, String> form(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            map.putIfAbsent(k, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    private static JsonObject toJson(Map<String, String> map) {
        JsonObject o = new JsonObject();
        map.forEach(o::addProperty);
        return o;
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}
