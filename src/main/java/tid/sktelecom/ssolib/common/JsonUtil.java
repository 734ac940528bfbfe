/*
 * Thin wrappers that create a fresh Gson instance per call to convert between JSON text and
 * objects, mostly logging failures and returning null instead of throwing.
 */
package tid.sktelecom.ssolib.common;

import com.google.gson.Gson;

import java.util.Arrays;
import java.util.List;

import tid.sktelecom.ssolib.model.SSOBaseResult;

public class JsonUtil {
	
	private static String defaultCode = "0";
	private static String noResultMessage = "NO_RESULT";
	
	/**
	 * Returns null when parsing fails. A parsed SSOBaseResult has postProcess called before it is
	 * returned, and an exception there also yields null.
	 */
	public static <T extends Object> T fromJson(String json, Class<T> cclz) {
		T result = null;
		try {
			Gson gson = new Gson();
			result = gson.fromJson(json, cclz);
			
			if (result instanceof SSOBaseResult) {
				((SSOBaseResult) result).postProcess();
			}
			
		} catch (Exception ex) {
			SsoLog.warn(ex.getMessage());
		}
		
		return result;
	}
	
	/**
	 * Logs and returns null if serialisation throws.
	 */
	public static String toJson(Object src) {
		String json = null;
		
		try {
			Gson gson = new Gson();
			json = gson.toJson(src);
			
		} catch (Exception ex) {
			SsoLog.warn(ex.toString());
		}
		
		return json;
	}
	
	/**
	 * Unlike the other methods, parse errors propagate here. Null or empty input makes Gson return
	 * null, which is passed through. The list is fixed-size and backed by the parsed array.
	 */
	public static final <T> List<T> fromJsonArray(final String jsonString, final Class<T[]> typeClass) {
        final Gson gson = new Gson();
        final T[] array = gson.fromJson(jsonString, typeClass);
        return array == null ? null : Arrays.asList(array);
    }
}
