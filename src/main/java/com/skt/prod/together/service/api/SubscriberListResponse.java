/*
 * Parsed subscriber list reply; SUBSCRIBER_LIST holds Subscriber entries and is null when the key
 * is absent.
 */
package com.skt.prod.together.service.api;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SubscriberListResponse extends BaseResponse {

	@SerializedName("BODY")
	public Body body = new Body();


	public class Body {

		@SerializedName("SUBSCRIBER_LIST")
		public List<Subscriber> subscriberList;

	}

}
