/*
 * Gson mapping of a JSON object pairing a CID with an image URL.
 */
package com.skt.prod.together.service.api;

import com.google.gson.annotations.SerializedName;

public class CidImage {
	@SerializedName("CID")
	public String cid;
	
	@SerializedName("IMAGE_URL")
	public String imageUrl;
}
