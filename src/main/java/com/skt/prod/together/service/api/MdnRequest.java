/*
 * Minimal JSON object carrying only an MDN, set once through the constructor.
 */
package com.skt.prod.together.service.api;

import com.google.gson.annotations.SerializedName;

public class MdnRequest {
	public MdnRequest(String mdn) {
		this.mdn = mdn;
	}

	@SerializedName("MDN")
	public String mdn;
}
