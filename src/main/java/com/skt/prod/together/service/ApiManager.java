/*
 * Holds one process-wide ApiManager that lazily builds a Retrofit ApiService for the application's
 * API base URL and hands it to callers such as TermsManager and TidInfoManager. The first getApi
 * call asks RetrofitFactory for the service and caches it in apiService, so later calls reuse that
 * instance and the base URL read on that first call. Callers take a Call from one of the
 * ApiService methods and enqueue it. clearApi asks the same factory to cancel pending calls and
 * keeps the cached service, so getApi still returns it afterwards.
 */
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
import com.skt.prod.together.service.api.BaseResponse;
import com.skt.prod.together.service.api.EmptyResponse;
import com.skt.prod.together.service.api.FriendsSyncResponse;
import com.skt.prod.together.service.api.FriendsListResponse;
import com.skt.prod.together.service.api.GetAccessToken2Request;
import com.skt.prod.together.service.api.GetAccessTokenRequest;
import com.skt.prod.together.service.api.GetAllFriendsListRequest;
import com.skt.prod.together.service.api.GetB2BInfoRequest;
import com.skt.prod.together.service.api.ClientAuthResponse;
import com.skt.prod.together.service.api.GetFavoriteGroupListRequest;
import com.skt.prod.together.service.api.GetFavoriteGroupRequest;
import com.skt.prod.together.service.api.GetLatestVersionRequest;
import com.skt.prod.together.service.api.GetOpenRoomListRequest;
import com.skt.prod.together.service.api.pcid.GetPcidRequest;
import com.skt.prod.together.service.api.pcid.GetPcidResponse;
import com.skt.prod.together.service.api.GetProfileRequest;
import com.skt.prod.together.service.api.pcid.GetRoomInfoByPcidRequest;
import com.skt.prod.together.service.api.pcid.GetRoomInfoByPcidResponse;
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
import com.skt.prod.together.service.api.RequestAuthCodeForPcRequest;
import com.skt.prod.together.service.api.SmsCheckForPcResponse;
import com.skt.prod.together.service.api.RequestAuthCodeRequest;
import com.skt.prod.together.service.api.pcid.RoomInfoResponse;
import com.skt.prod.together.service.api.pcid.SetPcidRequest;
import com.skt.prod.together.service.api.SmsCheckResponse;
import com.skt.prod.together.service.api.SubscriberListResponse;
import com.skt.prod.together.service.api.TidLoginResponse;
import com.skt.prod.together.service.api.UnRegisterDeviceInfoRequest;
import com.skt.prod.together.service.api.UpdateFriendInfoRequest;
import com.skt.prod.together.service.api.UpdateFriendInfoResponse;
import com.skt.prod.together.service.api.UpdateProfileRequest;
import com.skt.prod.together.service.api.UpdateProfileResponse;
import com.skt.prod.together.service.api.UserIdListResponse;
import com.skt.prod.together.service.api.MecUserIdListResponse;
import com.skt.prod.together.service.api.VerifyAuthCodeRequest;
import com.skt.prod.together.service.api.VerifyTidAccountRequest;
import com.skt.prod.together.service.api.CreateFavoriteGroupRequest;
import com.skt.prod.together.service.api.CreateFavoriteGroupResponse;
import com.skt.prod.together.service.api.DeleteFavoriteGroupRequest;
import com.skt.prod.together.service.api.DeleteFavoriteGroupResponse;
import com.skt.prod.together.service.api.UpdateFavoriteGroupRequest;
import com.skt.prod.together.service.api.UpdateFavoriteGroupResponse;
import com.skt.prod.together.service.api.roomconfig.GetRoomConfigRequest;
import com.skt.prod.together.service.api.roomconfig.GetRoomConfigResponse;
import com.skt.prod.together.service.api.roomconfig.SetRoomConfigRequest;

public class ApiManager {
    /**
     * The same factory builds the service in getApi and receives the cancel request in clearApi.
     */
    private final RetrofitFactory<ApiService> apiHolder = new RetrofitFactory<>();
    /**
     * Null until the first getApi call and never reset in this class, so the base URL in effect at
     * that first call stays in use for the life of the process.
     */
    private ApiService apiService;

    /**
     * Private so the only instance is the one InstanceHolder creates.
     */
    private ApiManager() {
    }

    public static ApiManager getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Returns the cached service, building it on the first call from ApiService's annotations and
     * TRTCGroupApplication.getApiBaseUrl(). Each ApiService method then yields a new Call that
     * sends nothing until it is enqueued or executed.
     */
    public ApiService getApi() {
        if(apiService == null) {
            apiService = apiHolder.createService(ApiService.class, TRTCGroupApplication.getApiBaseUrl());
        }
        return apiService;
    }

    /**
     * Delegates cancellation to the factory and leaves apiService in place, so a later getApi
     * returns the same service rather than building a new one.
     */
    public void clearApi() {
        apiHolder.cancelPendingCalls();
    }

    /**
     * Initialization-on-demand holder: the JVM creates the instance when getInstance first touches
     * this class, and class initialization runs once under the JVM's class-init lock, so every
     * caller gets the same ApiManager without explicit synchronization.
     */
    private static class InstanceHolder {
        private static final ApiManager instance = new ApiManager();
    }

    // Every call is posted to the root path; the request body selects the operation.
    public interface ApiService {
        /**
         * A leading slash makes Retrofit treat the path as absolute, so every request goes to the
         * host root of the base URL even if the base URL carries a path of its own. A Retrofit
         * Call can be executed or enqueued only once, and a retry needs call.clone().
         */
        @retrofit2.http.POST("/")
        retrofit2.Call<UpdateProfileResponse> updateProfile(@retrofit2.http.Body UpdateProfileRequest req);

        @retrofit2.http.POST("/")
        retrofit2.Call<SmsCheckResponse> requestAuthCode(@retrofit2.http.Body RequestAuthCodeRequest req);

        @retrofit2.http.POST("/")
        retrofit2.Call<DeleteFavoriteGroupResponse> deleteFavoriteGroup(@retrofit2.http.Body DeleteFavoriteGroupRequest req);

        @retrofit2.http.POST("/")
        retrofit2.Call<OpenRoomListResponse> getOpenRoomList(@retrofit2.http.Body GetOpenRoomListRequest req);

        @retrofit2.http.POST("/")
        retrofit2.Call<SubscriberListResponse> getSubscriberList(@retrofit2.http.Body GetSubscriberListRequest req);

        @retrofit2.http.POST("/")
        retrofit2.Call<BaseResponse> destroyUserAuth(@retrofit2.http.Body DestroyUserAuthRequest req);

        @retrofit2.http.POST("/")
        retrofit2.Call<LoginResponse> getAccessToken2(@retrofit2.http.Body GetAccessToken2Request req);

        @retrofit2.http.POST("/")
        retrofit2.Call<ClientAuthResponse> getB2BInfo(@retrofit2.http.Body GetB2BInfoRequest req);

        @retrofit2.http.POST("/")
        retrofit2.Call<CidResultResponse> checkInactiveAccount(@retrofit2.http.Body CheckInactiveAccountRequest req);

        @retrofit2.http.POST("/")
        retrofit2.Call<UpdateFavoriteGroupResponse> updateFavoriteGroup(@retrofit2.http.Body UpdateFavoriteGroupRequest req);

        @retrofit2.http.POST("/")
        retrofit2.Call<BaseResponse> setRoomConfig(@retrofit2.http.Body SetRoomConfigRequest req);

        @retrofit2.http.POST("/")
        retrofit2.Call<UserIdListResponse> getUserIdList4B2B(@retrofit2.http.Body GetUserIdList4B2BRequest req);

        /**
         * Called by TidInfoManager.requestTidInfo, which checks header.retCode, then stores the
         * reply's mdn and tidLoginId in preferences and keeps its cid in memory.
         */
        @retrofit2.http.POST("/")
        retrofit2.Call<TidLoginResponse> verifyTidAccount(@retrofit2.http.Body VerifyTidAccountRequest req);

        @retrofit2.http.POST("/")
        retrofit2.Call<com.skt.prod.together.service.api.TokenResponse> getAccessToken(@retrofit2.http.Body GetAccessTokenRequest req);

        @retrofit2.http.POST("/")
        retrofit2.Call<AddFriendsListResponse> addFriendsList(@retrofit2.http.Body AddFriendsListRequest req);

        @retrofit2.http.POST("/")
        retrofit2.Call<BaseResponse> unregisterDeviceInfo(@retrofit2.http.Body UnRegisterDeviceInfoRequest req);

        @retrofit2.http.POST("/")
        retrofit2.Call<UpdateFriendInfoResponse> updateFriendInfo(@retrofit2.http.Body UpdateFriendInfoRequest req);

        @retrofit2.http.POST("/")
        retrofit2.Call<GetRoomInfoByPcidResponse> setPcid(@retrofit2.http.Body SetPcidRequest req);

        @retrofit2.http.POST("/")
        retrofit2.Call<BaseResponse> registerDeviceInfo(@retrofit2.http.Body RegisterDeviceInfoRequest req);

        /**
         * Called by TidInfoManager.requestAuthKey. On retCode 0 the reply's authKey and params
         * fields are written to encrypted preferences.
         */
        @retrofit2.http.POST("/")
        retrofit2.Call<AuthParamsResponse> getTidInfo(@retrofit2.http.Body GetTidInfoRequest req);

        @retrofit2.http.POST("/")
        retrofit2.Call<RoomInfoResponse> getRoomInfoByPcid(@retrofit2.http.Body GetRoomInfoByPcidRequest req);

        @retrofit2.http.POST("/")
        retrofit2.Call<FriendsSyncResponse> getFavoriteGroup(@retrofit2.http.Body GetFavoriteGroupRequest req);

        @retrofit2.http.POST("/")
        retrofit2.Call<CreateFavoriteGroupResponse> createFavoriteGroup(@retrofit2.http.Body CreateFavoriteGroupRequest req);

        @retrofit2.http.POST("/")
        retrofit2.Call<FriendsListResponse> getAllFriendsList(@retrofit2.http.Body GetAllFriendsListRequest req);

        /**
         * Called by TermsManager.requestServiceTerms, which checks header.retCode before it reads
         * body.result, version and serviceTermsList.
         */
        @retrofit2.http.POST("/")
        retrofit2.Call<GetServiceTermsResponse> getServiceTerms(@retrofit2.http.Body GetServiceTermsRequest req);

        @retrofit2.http.POST("/")
        retrofit2.Call<GetPcidResponse> getPcid(@retrofit2.http.Body GetPcidRequest req);

        @retrofit2.http.POST("/")
        retrofit2.Call<ProfileImageResponse> verifyAuthCode(@retrofit2.http.Body VerifyAuthCodeRequest req);

        @retrofit2.http.POST("/")
        retrofit2.Call<GetRoomConfigResponse> getRoomConfig(@retrofit2.http.Body GetRoomConfigRequest req);

        @retrofit2.http.POST("/")
        retrofit2.Call<SmsCheckForPcResponse> requestAuthCodeForPc(@retrofit2.http.Body RequestAuthCodeForPcRequest req);

        @retrofit2.http.POST("/")
        retrofit2.Call<GroupListResponse> getFavoriteGroupList(@retrofit2.http.Body GetFavoriteGroupListRequest req);

        @retrofit2.http.POST("/")
        retrofit2.Call<AppVersionResponse> getLatestVersion(@retrofit2.http.Body GetLatestVersionRequest req);

        @retrofit2.http.POST("/")
        retrofit2.Call<CidResponse> getProfile(@retrofit2.http.Body GetProfileRequest req);

        @retrofit2.http.POST("/")
        retrofit2.Call<MecUserIdListResponse> getUserIdList(@retrofit2.http.Body GetUserIdListRequest req);

        @retrofit2.http.POST("/")
        retrofit2.Call<BaseResponse> removeFriendsList(@retrofit2.http.Body RemoveFriendsListRequest req);
    }
}
