package app.util2;

import android.net.Uri;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds a page address: the prefix, then the parameters in the order they were put, each value
 * URL-encoded; a null value is sent empty.
 */
public class UrlBuilder {
    private String prefix = "";
    private final Map<String, String> params = new LinkedHashMap<>();

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public void put(String key, String value) {
        params.put(key, value == null ? "" : value);
    }

    public String build() {
        StringBuilder sb = new StringBuilder(prefix);
        char separator = prefix.contains("?") ? '&' : '?';
        for (Map.Entry<String, String> e : params.entrySet()) {
            sb.append(separator).append(Uri.encode(e.getKey())).append('=').append(Uri.encode(e.getValue()));
            separator = '&';
        }
        return sb.toString();
    }
}
