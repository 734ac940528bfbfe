/*
 * Holds the parts of an outgoing server request (URL, method type, header map and body) as plain
 * mutable fields that the caller fills through setters.
 */
package com.skplanet.fido.uaf.tidclient.network.request;

import java.util.HashMap;

public class ServerRequester {

	private String body;
	
	private HashMap<String, String> header = new HashMap<String, String>();
	private String methodType;
	private String url;
	
	/**
	 * Replaces every literal occurrence of key in the URL with value, e.g. "/users/{id}" with
	 * ("{id}", "7") becomes "/users/7"; setUrl must be called first or this throws
	 * NullPointerException.
	 */
	public void addPathParameter(String key, String value) {
		url = url.replace(key, value);
	}
	
	public void addQueryParameter(String key, String value) {
		
	}
	
	
	public String getBody() {
		return body;
	}

	public HashMap<String, String> getHeader() {
		return header;
	}

	public String getMethodType() {
		return methodType;
	}

	public String getUrl() {
		return url;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public void setHeader(HashMap<String, String> header) {
		this.header = header;
	}

	public void setMethodType(String methodType) {
		this.methodType = methodType;
	}

	public void setUrl(String url) {
		this.url = url;
	}
	
}
