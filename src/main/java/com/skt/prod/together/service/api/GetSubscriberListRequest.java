/*
 * Request for GetSubscriberList, sending an MDN and a list of MdnRequest contacts.
 */
package com.skt.prod.together.service.api;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class GetSubscriberListRequest extends BaseRequest {

	@SerializedName("BODY")
	public Body body = new Body();


	// constructor
	public GetSubscriberListRequest() {
		header.service = "subscriber_manager";
		header.domain = "subscription";
		header.api = "GetSubscriberList";
	}


	public class Body {

		@SerializedName("MDN")
		public String mdn;

		@SerializedName("CONTACT_LIST")
		public List<MdnRequest> contactList;

		/**
		 * Starts at 1, so IS_B2B goes out as 1 unless a caller changes it.
		 */
		@SerializedName("IS_B2B")
		public int isB2b = 1;
	}

}
