package tid.sktelecom.ssolib.model;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

/**
 * Base of the request and response models: JSON text, the flat query text of the same fields and
 * a shallow copy.
 */
public class SSOBaseModel implements Cloneable {

	public String getJsonString() {
		return new Gson().toJson(this);
	}

	/**
	 * Every non-null leaf field as key=value joined by "&"; nested objects (body_data,
	 * device_info, oidc) are flattened into their own keys. Values go as they are.
	 */
	public String getQueryString() {
		StringBuilder sb = new StringBuilder();
		appendQuery(sb, new Gson().toJsonTree(this).getAsJsonObject());
		return sb.toString();
	}

	private static void appendQuery(StringBuilder sb, JsonObject object) {
		for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
			JsonElement value = entry.getValue();
			if (value.isJsonObject()) {
				appendQuery(sb, value.getAsJsonObject());
			} else if (value.isJsonPrimitive()) {
				if (sb.length() > 0) {
					sb.append('&');
				}
				sb.append(entry.getKey()).append('=').append(value.getAsString());
			}
		}
	}

	@Override
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}
}
