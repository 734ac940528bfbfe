/*
 * A plain stand-in for the error-log (statlog) host that the SDK's reporter (ErrorLogSender,
 * LoggerTransferTask) posts to, which can't be had. It listens on
 * http://<together.local or 127.0.0.1>:18708 and keeps what it gets in memory:
 *   POST /api/v1/errorlog  one batch, the ConvertData JSON {errorList:[..], clientIp, sendTime};
 *        a body that is not a JSON object with an errorList array answers 400.
 * received() lists every error entry taken so far; reset() forgets them.
 */
package stub.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class StatlogServer {
    public static final int PORT = 18708;
    private static HttpServer server;
    private static final List<JsonObject> errors = new ArrayList<>();

    private StatlogServer() {
    }

    public static synchronized void start() {
        if (server != null) return;
        server = ApiServer.listen(PORT, StatlogServer::handle);
    }

    public static synchronized void reset() {
        errors.clear();
    }

    public static synchronized List<JsonObject> received() {
        return new ArrayList<>(errors);
    }

    private static void handle(HttpExchange ex) throws IOException {
        if (!"POST".equals(ex.getRequestMethod()) || !"/api/v1/errorlog".equals(ex.getRequestURI().getPath())) {
            ApiServer.send(ex, 404, "text/plain", "not found");
            return;
        }
        JsonObject batch;
        try {
            batch = JsonParser.parseString(ApiServer.readBody(ex)).getAsJsonObject();
            batch.getAsJsonArray("errorList").size();
        } catch (RuntimeException e) {
            ApiServer.send(ex, 400, "text/plain", "body is not an error batch");
            return;
        }
        synchronized (StatlogServer.class) {
            for (JsonElement e : batch.getAsJsonArray("errorList")) errors.add(e.getAsJsonObject());
        }
        ApiServer.send(ex, 200, "application/json", "{\"result\":\"OK\"}");
    }
}
