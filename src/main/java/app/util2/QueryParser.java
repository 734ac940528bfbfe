package app.util2;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Splits the query of an already decoded scheme address ("path?key=value&key2=value2") into its
 * parameters (the path is what precedes '?'). A key without '=' maps to an empty value.
 */
public class QueryParser {
    public static Map<String, String> parseQueryParameters(String path, String url) {
        Map<String, String> params = new LinkedHashMap<>();
        String query = url.substring(url.indexOf('?') + 1);
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            if (eq < 0) {
                params.put(pair, "");
            } else {
                params.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        return params;
    }
}
