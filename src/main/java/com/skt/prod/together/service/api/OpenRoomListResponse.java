/*
 * Parsed open room list reply: rooms with ids, member count, call ticket, server domain and port,
 * plus a request cycle value.
 */
package com.skt.prod.together.service.api;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class OpenRoomListResponse extends BaseResponse {

	@SerializedName("BODY")
	public Body body = new Body();


	/**
	 * Static with a no-arg constructor, so Gson keeps requestCycle at 2 when REQUEST_CYCLE is
	 * absent and leaves roomList null when ROOM_LIST is absent.
	 */
	public static class Body {

		// ROOM_LIST
		@SerializedName("ROOM_LIST")
		public ArrayList<OpenRoomListResponse.Body.Room> roomList;

		// REQUEST_CYCLE
		@SerializedName("REQUEST_CYCLE")
		public int requestCycle = 2;

		public static class Room {

			// ROOM_ID
			@SerializedName("ROOM_ID")
			public String roomId;

			// MASTER_USER_ID
			@SerializedName("MASTER_USER_ID")
			public String masterUserId;

			// MEMBER_COUNT
			@SerializedName("MEMBER_COUNT")
			public int memberCount;

			// CALL_TICKET
			@SerializedName("CALL_TICKET")
			public String callTicket;

			// SERVER_INFO
			@SerializedName("SERVER_INFO")
			public OpenRoomListResponse.Body.Room.ServerInfo serverInfo;

			// USER_BUSY
			@SerializedName("USER_BUSY")
			public int userBusy;

			/**
			 * PORT is a boxed Long, so a missing value is null rather than 0 and must be checked
			 * before unboxing.
			 */
			public static class ServerInfo {

				// DOMAIN
				@SerializedName("DOMAIN")
				public String domain;

				// PORT
				@SerializedName("PORT")
				public Long port;

			}
		}
	}

}
