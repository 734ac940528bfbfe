/*
 * Parses an HTTP error status and its response body into the code, error, error_description, state
 * and detail_code fields, which concrete subclasses expose through the getters. The constructor
 * logs the input, stores the code, and then fills the string fields from the body. A JSON body has
 * its four keys copied through the setters. A body that is not JSON, or that fails to parse, is
 * kept whole as the description. Each string field starts as "", so any field that is not filled
 * stays empty rather than null.
 */
package com.skplanet.fido.uaf.tidclient.data;

import android.text.TextUtils;

import com.skplanet.fido.uaf.tidclient.util.DebugLog;
import com.skplanet.fido.uaf.tidclient.util.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

abstract class ErrorResponse {
	private int code = 0;
	private String error = "";
	private String errorDescription = "";
	private String state = "";
	private String detailCode = "";

	public ErrorResponse(int code, String responseJson) {
		
		DebugLog.logError("ERROR : "+ code + " / response : "+ responseJson);
		
		this.code = code;
		
		// TextUtils.isEmpty is true for null as well as "", so an empty body leaves error,
		// errorDescription, state and detailCode all as "" and keeps only the code.
		if (TextUtils.isEmpty(responseJson))
			return;

		// The body is checked before it is parsed, so plain-text error pages take the else branch
		// instead of throwing.
		if (JsonUtils.isValidJson(responseJson)) {
			try {
				JSONObject obj = new JSONObject(responseJson);
				
				setError(JsonUtils.getStringValue(obj, "error"));
				setErrorDescription(JsonUtils.getStringValue(obj, "error_description"));
				setState(JsonUtils.getStringValue(obj, "state"));
				setDetailCode(JsonUtils.getStringValue(obj, "detail_code"));
			} catch (JSONException e) {
				// This fallback is the same as the non-JSON branch. For example, code 500 with
				// body "oops" gives error "Error[500]" and errorDescription "oops", while state
				// and detailCode stay "".
				error = "Error["+code+"]";
				errorDescription = responseJson;
				DebugLog.logError("JSONException : " + e.getMessage() +" // message " + responseJson);
			}
		} else {
			error = "Error["+code+"]";
			errorDescription = responseJson;
			DebugLog.logError("Json Syntax Error : " + responseJson);
		}

	}

	public int getCode() {
		return code;
	}

	public String getDetailCode() {
		return detailCode;
	}

	public String getError() {
		return error;
	}

	public String getErrorDescription() {
		return errorDescription;
	}

	public String getState() {
		return state;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public void setDetailCode(String detailCode) {
		this.detailCode = detailCode;
	}

	public void setError(String error) {
		this.error = error;
	}

	public void setErrorDescription(String errorDescription) {
		this.errorDescription = errorDescription;
	}

	public void setState(String state) {
		this.state = state;
	}

	@Override
	public String toString() {

		// The result has four lines: the status code with the detail code in brackets, then error,
		// description and state.
		String text = "Code : " + getCode() + "[" + getDetailCode() + "]\n"
				+ "Error : " + getError() + "\n" + "Descrition : "
				+ getErrorDescription() + "\n" + "state : " + getState();

		return text;
	}
}
