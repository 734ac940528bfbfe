/*
 * Request for the device_manager service's GetOpenRoomList call, whose body fills itself from
 * AuthManager.
 */
package com.skt.prod.together.service.api;

import com.google.gson.annotations.SerializedName;

import com.skt.prod.together.service.AuthManager;

public class GetOpenRoomListRequest extends BaseRequest {

	@SerializedName("BODY")
	public Body body = new Body();


	// constructor
	public GetOpenRoomListRequest() {
		header.domain = "status";
		header.api = "GetOpenRoomList";
		header.service = "device_manager";
	}

	// types

	public static class Body {

		@SerializedName("MDN")
		public String mdn;

		@SerializedName("USER_ID")
		public String userId;

		/**
		 * Runs when the request is built, snapshotting AuthManager's user id and MDN; later
		 * changes there are not reflected.
		 */
		public Body() {
			// default
			userId = AuthManager.getInstance().getUserId();
			mdn = AuthManager.getInstance().getMyMdn();
		}

	}
}
