package com.skt.prod.together.service;

import com.skt.prod.together.application.TRTCGroupApplication;
import com.skt.prod.together.service.api.AddFriendsListRequest;
import com.skt.prod.together.service.api.AddFriendsListResponse;
import com.skt.prod.together.service.api.AppVersionResponse;
import com.skt.prod.together.service.api.AuthParamsResponse;
import com.skt.prod.together.service.api.CheckInactiveAccountRequest;
import com.skt.prod.together.service.api.CidResponse;
import com.skt.prod.together.service.api.CidResultResponse;
import com.skt.prod.together.service.api.DestroyUserAuthRequest;
import com.skt.prod.together.service.api.DestroyUserAuthResponse;
import com.skt.prod.together.service.api.EmptyResponse;
import com.skt.prod.together.service.api.FavoriteGroupResponse;
import com.skt.prod.together.service.api.FriendsListResponse;
import com.skt.prod.together.service.api.GetAccessToken2Request;
import com.skt.prod.together.service.api.GetAccessTokenRequest;
import com.skt.prod.together.service.api.GetAllFriendsListRequest;
import com.skt.prod.together.service.api.GetB2BInfoRequest;
import com.skt.prod.together.service.api.GetB2BInfoResponse;
import com.skt.prod.together.service.api.GetFavoriteGroupListRequest;
import com.skt.prod.together.service.api.GetFavoriteGroupRequest;
import com.skt.prod.together.service.api.GetLatestVersionRequest;
import com.skt.prod.together.service.api.GetOpenRoomListRequest;
import com.skt.prod.together.service.api.pcid.GetPcidRequest;
import com.skt.prod.together.service.api.pcid.GetPcidResponse;
import com.skt.prod.together.service.api.GetProfileRequest;
import com.skt.prod.together.service.api.pcid.GetRoomInfoByPcidRequest;
import com.skt.prod.together.service.api.GetServiceTermsRequest;
import com.skt.prod.together.service.api.GetServiceTermsResponse;
import com.skt.prod.together.service.api.GetSubscriberListRequest;
import com.skt.prod.together.service.api.GetTidInfoRequest;
import com.skt.prod.together.service.api.GetUserIdList4B2BRequest;
import com.skt.prod.together.service.api.GetUserIdListRequest;
import com.skt.prod.together.service.api.GroupListResponse;
import com.skt.prod.together.service.api.LoginResponse;
import com.skt.prod.together.service.api.OpenRoomListResponse;
import com.skt.prod.together.service.api.ProfileImageResponse;
import com.skt.prod.together.service.api.RegisterDeviceInfoRequest;
import com.skt.prod.together.service.api.RemoveFriendsListRequest;
import com.skt.prod.together.service.api.RemoveFriendsListResponse;
import com.skt.prod.together.service.api.RequestAuthCodeForPcRequest;
import com.skt.prod.together.service.api.RequestAuthCodeForPcResponse;
import com.skt.prod.together.service.api.RequestAuthCodeRequest;
import com.skt.prod.together.service.api.pcid.RoomInfoResponse;
import com.skt.prod.together.service.api.pcid.SetPcidRequest;
import com.skt.prod.together.service.api.SmsCheckResponse;
import com.skt.prod.together.service.api.SubscriberListResponse;
import com.skt.prod.together.service.api.TidLoginResponse;
import com.skt.prod.together.service.api.UnRegisterDeviceInfoRequest;
import com.skt.prod.together.service.api.UnRegisterDeviceInfoResponse;
import com.skt.prod.together.service.api.UpdateFriendInfoRequest;
import com.skt.prod.together.service.api.UpdateFriendInfoResponse;
import com.skt.prod.together.service.api.UpdateProfileRequest;
import com.skt.prod.together.service.api.UpdateProfileResponse;
import com.skt.prod.together.service.api.UserIdListResponse;
import com.skt.prod.together.service.api.UserIdListResponse2;
import com.skt.prod.together.service.api.VerifyAuthCodeRequest;
import com.skt.prod.together.service.api.VerifyTidAccountRequest;
import com.skt.prod.together.service.api.CreateFavoriteGroupRequest;
import com.skt.prod.together.service.api.favorite.CreateFavoriteGroupResponse;
import com.skt.prod.together.service.api.DeleteFavoriteGroupRequest;
import com.skt.prod.together.service.api.favorite.DeleteFavoriteGroupResponse;
import com.skt.prod.together.service.api.UpdateFavoriteGroupRequest;
import com.skt.prod.together.service.api.favorite.UpdateFavoriteGroupResponse;
import com.skt.prod.together.service.api.roomconfig.GetRoomConfigRequest;
import com.skt.prod.together.service.api.roomconfig.GetRoomConfigResponse;
import com.skt.prod.together.service.api.roomconfig.SetRoomConfigRequest;

/**
 * Process-wide singleton that owns one service proxy, built on first use. Every manager in this
 * package reaches the server through getInstance().getApi().
 */
public class ApiManager {
    /**
     * The factory is built together with the instance; only the service proxy is deferred until
     * getApi().
     */
    private final RetrofitFactory<ApiService> apiHolder = new RetrofitFactory<>();
    private ApiService apiService;

    private ApiManager() {
    }

    /**
     * The holder idiom builds the instance the first time InstanceHolder is touched. Class
     * initialization guarantees it is built once, even when several threads call this together.
     */
    public static ApiManager getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * The proxy is built with the base URL as it is at the first call and then reused, so later
     * changes to the base URL have no effect here. The null check is not synchronized: two threads
     * arriving together may each build a proxy, and the last assignment is kept.
     */
    public ApiService getApi() {
        if(apiService == null) {
            apiService = apiHolder.createService(ApiService.class, TRTCGroupApplication.getApiBaseUrl());
        }
        return apiService;
    }

    /**
     * Only delegates to the factory. apiService stays set, so calls made after this reuse the same
     * proxy and the same base URL.
     */
    public void clearApi() {
        apiHolder.cancelPendingCalls();
    }

    private static class InstanceHolder {
        private static final ApiManager instance = new ApiManager();
    }

    // Every call is posted to the root path; the request body selects the operation.
    public interface ApiService {
        /**
         * Several operations share a response type: setRoomConfig, getAccessToken, setPcid and
         * registerDeviceInfo all return EmptyResponse. The response class therefore does not
         * identify the call. The declared pairs must match what each caller reads, for example
         * getAccessToken2 with LoginResponse and verifyAuthCode with ProfileImageResponse.
         */
        @i.q.o("/")
        i.b_2<UpdateProfileResponse> updateProfile(@i.q.a_2 UpdateProfileRequest req);

        @i.q.o("/")
        i.b_2<SmsCheckResponse> requestAuthCode(@i.q.a_2 RequestAuthCodeRequest req);

        @i.q.o("/")
        i.b_2<DeleteFavoriteGroupResponse> deleteFavoriteGroup(@i.q.a_2 DeleteFavoriteGroupRequest req);

        @i.q.o("/")
        i.b_2<OpenRoomListResponse> getOpenRoomList(@i.q.a_2 GetOpenRoomListRequest req);

        @i.q.o("/")
        i.b_2<SubscriberListResponse> getSubscriberList(@i.q.a_2 GetSubscriberListRequest req);

        @i.q.o("/")
        i.b_2<DestroyUserAuthResponse> destroyUserAuth(@i.q.a_2 DestroyUserAuthRequest req);

        @i.q.o("/")
        i.b_2<LoginResponse> getAccessToken2(@i.q.a_2 GetAccessToken2Request req);

        @i.q.o("/")
        i.b_2<GetB2BInfoResponse> getB2BInfo(@i.q.a_2 GetB2BInfoRequest req);

        @i.q.o("/")
        i.b_2<CidResultResponse> checkInactiveAccount(@i.q.a_2 CheckInactiveAccountRequest req);

        @i.q.o("/")
        i.b_2<UpdateFavoriteGroupResponse> updateFavoriteGroup(@i.q.a_2 UpdateFavoriteGroupRequest req);

        @i.q.o("/")
        i.b_2<EmptyResponse> setRoomConfig(@i.q.a_2 SetRoomConfigRequest req);

        @i.q.o("/")
        i.b_2<UserIdListResponse> getUserIdList4B2B(@i.q.a_2 GetUserIdList4B2BRequest req);

        @i.q.o("/")
        i.b_2<TidLoginResponse> verifyTidAccount(@i.q.a_2 VerifyTidAccountRequest req);

        @i.q.o("/")
        i.b_2<EmptyResponse> getAccessToken(@i.q.a_2 GetAccessTokenRequest req);

        @i.q.o("/")
        i.b_2<AddFriendsListResponse> addFriendsList(@i.q.a_2 AddFriendsListRequest req);

        @i.q.o("/")
        i.b_2<UnRegisterDeviceInfoResponse> unregisterDeviceInfo(@i.q.a_2 UnRegisterDeviceInfoRequest req);

        @i.q.o("/")
        i.b_2<UpdateFriendInfoResponse> updateFriendInfo(@i.q.a_2 UpdateFriendInfoRequest req);

        @i.q.o("/")
        i.b_2<EmptyResponse> setPcid(@i.q.a_2 SetPcidRequest req);

        @i.q.o("/")
        i.b_2<EmptyResponse> registerDeviceInfo(@i.q.a_2 RegisterDeviceInfoRequest req);

        @i.q.o("/")
        i.b_2<AuthParamsResponse> getTidInfo(@i.q.a_2 GetTidInfoRequest req);

        @i.q.o("/")
        i.b_2<RoomInfoResponse> getRoomInfoByPcid(@i.q.a_2 GetRoomInfoByPcidRequest req);

        @i.q.o("/")
        i.b_2<FavoriteGroupResponse> getFavoriteGroup(@i.q.a_2 GetFavoriteGroupRequest req);

        @i.q.o("/")
        i.b_2<CreateFavoriteGroupResponse> createFavoriteGroup(@i.q.a_2 CreateFavoriteGroupRequest req);

        @i.q.o("/")
        i.b_2<FriendsListResponse> getAllFriendsList(@i.q.a_2 GetAllFriendsListRequest req);

        @i.q.o("/")
        i.b_2<GetServiceTermsResponse> getServiceTerms(@i.q.a_2 GetServiceTermsRequest req);

        @i.q.o("/")
        i.b_2<GetPcidResponse> getPcid(@i.q.a_2 GetPcidRequest req);

        @i.q.o("/")
        i.b_2<ProfileImageResponse> verifyAuthCode(@i.q.a_2 VerifyAuthCodeRequest req);

        @i.q.o("/")
        i.b_2<GetRoomConfigResponse> getRoomConfig(@i.q.a_2 GetRoomConfigRequest req);

        @i.q.o("/")
        i.b_2<RequestAuthCodeForPcResponse> requestAuthCodeForPc(@i.q.a_2 RequestAuthCodeForPcRequest req);

        @i.q.o("/")
        i.b_2<GroupListResponse> getFavoriteGroupList(@i.q.a_2 GetFavoriteGroupListRequest req);

        @i.q.o("/")
        i.b_2<AppVersionResponse> getLatestVersion(@i.q.a_2 GetLatestVersionRequest req);

        @i.q.o("/")
        i.b_2<CidResponse> getProfile(@i.q.a_2 GetProfileRequest req);

        @i.q.o("/")
        i.b_2<UserIdListResponse2> getUserIdList(@i.q.a_2 GetUserIdListRequest req);

        @i.q.o("/")
        i.b_2<RemoveFriendsListResponse> removeFriendsList(@i.q.a_2 RemoveFriendsListRequest req);
    }
}
