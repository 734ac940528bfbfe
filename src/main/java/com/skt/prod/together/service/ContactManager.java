/*
 * Wraps the server calls for friends, favorite groups, user-id lookups and subscriber lookups
 * behind one shared ContactManager instance. Each request method follows the same chain: ask
 * AccessTokenManager for a token, build a request whose auth fields come from
 * AuthManager.fillAuthInfo, often stamp a Tid from ZalviTiaClientManager, then enqueue the call on
 * ApiManager's Retrofit API. Outcomes come back only through the caller's callback. A success
 * handler first passes the header retCode to handleSessionError, and it reports success only when
 * that code is 0. The class keeps no state of its own, so calls can be issued in any order, and
 * each result arrives later, after enqueue.
 */
package com.skt.prod.together.service;

import android.text.TextUtils;

import com.skt.prod.together.contact.provider.ContactDbManager;
import com.skt.prod.together.contact.provider.data.ContactEntry;
import com.skt.prod.together.contact.provider.data.FavoriteData;
import com.skt.prod.together.service.api.AddFriendsListRequest;
import com.skt.prod.together.service.api.AddFriendsListResponse;
import com.skt.prod.together.service.api.CreateFavoriteGroupResponse;
import com.skt.prod.together.service.api.UpdateFavoriteGroupResponse;
import com.skt.prod.together.service.api.DeleteFavoriteGroupResponse;
import com.skt.prod.together.service.api.CreateFavoriteGroupRequest;
import com.skt.prod.together.service.api.DeleteFavoriteGroupRequest;
import com.skt.prod.together.service.api.FavoriteGroupUpdate;
import com.skt.prod.together.service.api.FriendEntry;
import com.skt.prod.together.service.api.Friend;
import com.skt.prod.together.service.api.ContactInfo;
import com.skt.prod.together.service.api.FriendsListResponse;
import com.skt.prod.together.service.api.GetAllFriendsListRequest;
import com.skt.prod.together.service.api.GetFavoriteGroupListRequest;
import com.skt.prod.together.service.api.GetFavoriteGroupRequest;
import com.skt.prod.together.service.api.GetSubscriberListRequest;
import com.skt.prod.together.service.api.GetUserIdList4B2BRequest;
import com.skt.prod.together.service.api.GetUserIdListRequest;
import com.skt.prod.together.service.api.FriendsSyncResponse;
import com.skt.prod.together.service.api.GroupInfo;
import com.skt.prod.together.service.api.GroupListResponse;
import com.skt.prod.together.service.api.MdnRequest;
import com.skt.prod.together.service.api.MecUserId;
import com.skt.prod.together.service.api.RemoveFriendsListRequest;
import com.skt.prod.together.service.api.BaseResponse;
import com.skt.prod.together.service.api.Subscriber;
import com.skt.prod.together.service.api.SubscriberListResponse;
import com.skt.prod.together.service.api.Tid;
import com.skt.prod.together.service.api.UpdateFavoriteGroupRequest;
import com.skt.prod.together.service.api.UpdateFriendInfoRequest;
import com.skt.prod.together.service.api.UpdateFriendInfoResponse;
import com.skt.prod.together.service.api.UserIdListResponse;
import com.skt.prod.together.service.api.MecUserIdListResponse;
import com.skt.prod.together.service.api.UserIdRequest;
import com.skt.prod.together.utils.PhoneNumberHelper;
import com.skt.trtc.TrtcLog;
import com.skt.trtc.utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;

public class ContactManager {
    /**
     * Initialization-on-demand holder: the JVM creates INSTANCE the first time getInstance touches
     * this class, so construction is lazy and happens once without explicit locking.
     */
    private static class SingletonHolder {
        private static final ContactManager INSTANCE = new ContactManager();
    }
    /**
     * Every caller gets the same ContactManager. It holds no fields, so sharing it across threads
     * adds no shared mutable state here.
     */
    public static ContactManager getInstance() {
        return ContactManager.SingletonHolder.INSTANCE;
    }
    /**
     * Used by createFavoriteGroup and updateFavoriteGroup, which hand back the FavoriteData they
     * were given so the caller can tell which group the result belongs to. createFavoriteGroup
     * passes null instead when the account check fails.
     */
    public interface ContactResultCallback {
        void onResult(boolean isSuccess, FavoriteData favoriteData);
    }
    public interface ResultCallback {
        void onResult(boolean isSuccess);//단순성공, 실패여부 반환
    }
    /**
     * Private so that only SingletonHolder can build the instance. The getPrefs result is not
     * kept; the call runs once, when the singleton is first created.
     */
    private ContactManager() {
        AuthManager.getInstance().getPrefs();
    }

    /**
     * Result for getUserIdList. mecUserIds is the server's userIdList on success and null on each
     * failure branch.
     */
    public interface UserIdListCallback {
        void onResult(boolean isSuccess,List<MecUserId> mecUserIds);
    }

    /**
     * Resolves phone numbers to server user ids. Each string is wrapped as a MecUserId whose mecId
     * holds the raw number, in input order, with no normalization or blank filtering, unlike
     * getSubscriberListByNumbers. mdnList is read inside the token listener, not at call time.
     */
    public void getUserIdList(List<String> mdnList, UserIdListCallback callback) {
        AccessTokenManager.getInstance().requestAccessToken(new AccessTokenManager.TokenListener() {
            @Override
            public void onResult(boolean isSuccess, String accessToken, int errorCode, int retCode) {
                // Without a token no request is built, and the caller gets false with a null list.
                if (isSuccess) {
                    GetUserIdListRequest request = new GetUserIdListRequest();
                    // fillAuthInfo runs before the body is filled, so the request carries this
                    // access token whatever the body holds.
                    AuthManager.getInstance().fillAuthInfo(request, accessToken);
                    // A fresh list each time; an empty mdnList still produces a request with an
                    // empty mecIdList.
                    request.body.mecIdList = new ArrayList<>();
                    for(String mdn : mdnList){
                        MecUserId mecUserId = new MecUserId();
                        mecUserId.mecId = mdn;
                        request.body.mecIdList.add(mecUserId);

                    }
                    // Retrofit enqueue returns at once, and one of the two handlers below later
                    // reports the outcome.
                    ApiManager.getInstance().getApi().getUserIdList(request).enqueue(new TServiceCallback<MecUserIdListResponse>(){

                        @Override
                        public void handleSuccess(retrofit2.Call<MecUserIdListResponse> call, retrofit2.Response<MecUserIdListResponse> response) {
                            // Session handling sees every retCode, including failures, before the
                            // caller is told anything.
                            handleSessionError(response.body().header.retCode);

                            // Only retCode 0 counts as success; any other value, for example a
                            // negative error code, yields false with a null list.
                            if (response.body().header.retCode != 0) {
                                callback.onResult(false, null);
                                return;
                            }

                            TrtcLog.debug("ContactManager", "getUserIdList succeed");
                            // The server list is forwarded as received; its order and length are
                            // whatever the server returned.
                            callback.onResult(true, response.body().body.userIdList);
                        }

                        @Override
                        public void handleError(retrofit2.Call<MecUserIdListResponse> call, int statusCode) {
                            // Only the status code is logged; the caller just sees false with a
                            // null list.
                            TrtcLog.error("ContactManager", "getUserIdList onServiceFailure code: " + statusCode);
                            callback.onResult(false, null);
                        }
                    });
                } else {
                    callback.onResult(false, null);
                }
            }
        });
    }
    /**
     * Typed list result used by getUserIdList4B2B; the list is null on failure.
     */
    public interface GenericListCallback<T> {
        void onResult(boolean isSuccess, List<T> responseList);
    }

    /**
     * Same flow as getUserIdList, but the request is keyed by B2bUserKey entries, and the server
     * answers with UserIdEntry items instead of MecUserId.
     */
    public void getUserIdList4B2B(List<GetUserIdList4B2BRequest.B2bUserKey> keys, GenericListCallback<UserIdListResponse.UserIdEntry> callback) {
        AccessTokenManager.getInstance().requestAccessToken(new AccessTokenManager.TokenListener() {
            @Override
            public void onResult(boolean isSuccess, String accessToken, int errorCode, int retCode) {
                if (isSuccess) {
                    GetUserIdList4B2BRequest request = new GetUserIdList4B2BRequest();
                    AuthManager.getInstance().fillAuthInfo(request, accessToken);
                    // The caller's list is assigned by reference, so it is serialized as it stands
                    // when the request is sent.
                    request.body.b2bIdList = keys;
                    ApiManager.getInstance().getApi().getUserIdList4B2B(request).enqueue(new TServiceCallback<UserIdListResponse>(){

                        @Override
                        public void handleSuccess(retrofit2.Call<UserIdListResponse> call, retrofit2.Response<UserIdListResponse> response) {
                            // As in getUserIdList, session handling runs before the retCode
                            // decides success.
                            handleSessionError(response.body().header.retCode);

                            if (response.body().header.retCode != 0) {
                                callback.onResult(false, null);
                                return;
                            }

                            TrtcLog.debug("ContactManager", "getUserIdList4B2B succeed");
                            callback.onResult(true, response.body().body.userIdList);
                        }

                        @Override
                        public void handleError(retrofit2.Call<UserIdListResponse> call, int statusCode) {
                            TrtcLog.error("ContactManager", "getUserIdList4B2B onServiceFailure code: " + statusCode);
                            callback.onResult(false, null);
                        }
                    });
                } else {
                    // Unlike getUserIdList, a token failure is logged here with its errorCode
                    // before false is reported.
                    TrtcLog.error("ContactManager", "getUserIdList4B2B failed. code: " + errorCode);
                    callback.onResult(false, null);
                }
            }
        });
    }
    // FavoriteFriend Functions
    public void registerContacts(List<ContactEntry> contacts, ResultCallback cb) {
        // The account check runs on the caller's thread before any token request, so it reflects
        // the account state at call time, not when the token arrives.
        CommonUtils.assertCondition(ZalviTiaClientManager.getInstance().isNotZalviTiaUser()); // API 사용 가능한 계정인지 체크

        // The caller must pass at least one contact; this is checked up front, before the token
        // request.
        CommonUtils.assertCondition(contacts.size()>0);

        AccessTokenManager.getInstance().requestAccessToken(new AccessTokenManager.TokenListener() {
            @Override
            public void onResult(boolean isSuccess, String accessToken, int errorCode, int errorDetailCode) {
                // Token failure means no request is sent and cb reports false.
                if (isSuccess) {

                    // 서버에 친구 등록 요청.
                    AddFriendsListRequest request = new AddFriendsListRequest();
                    AuthManager.getInstance().fillAuthInfo(request, accessToken);
                    // The body names the user's own number, so the server knows whose friend list
                    // to extend.
                    request.body.mdn = AuthManager.getInstance().getMyMdn();
                    // Tid pairs the ZalviTiaClientManager auth key (sub) with its access token
                    // (subsId); every favorite and friend request below builds it the same way.
                    request.body.tid = new Tid();
                    request.body.tid.sub = ZalviTiaClientManager.getInstance().getAuthKey();
                    request.body.tid.subsId = ZalviTiaClientManager.getInstance().getAccessToken();

                    //contacts 를 Friends 로 변경한다.
                    List<Friend> friendList = new ArrayList<>();
                    // Each ContactEntry becomes one Friend keyed by its uniqueKey, in input order,
                    // so duplicates in contacts are sent as duplicates.
                    for(ContactEntry contactEntry : contacts){
                        Friend friend = new Friend();
                        friend.userId = contactEntry.uniqueKey;
                        // A null, empty or whitespace-only number such as "  " leaves contact
                        // null, so only the userId is sent for that friend.
                        if (contactEntry.number == null || contactEntry.number.trim().isEmpty()) {
                            friend.contact = null;
                        } else {
                            ContactInfo contactInfo = new ContactInfo();
                            contactInfo.mdn = contactEntry.number;
                            // The literal "UNKNOWN" is sent as an empty name; any other
                            // preferredName, null included, is passed through. For example,
                            // "UNKNOWN" becomes "" and "Kim" stays "Kim".
                            if ("UNKNOWN".equals(contactEntry.preferredName)) {
                                contactInfo.name = "";
                            } else {
                                contactInfo.name = contactEntry.preferredName;
                            }
                            friend.contact = contactInfo;
                        }
                        friendList.add(friend);
                    }

                    // The list replaces whatever friendsList held before; the order matches the
                    // contacts argument.
                    request.body.friendsList = friendList;



                    ApiManager.getInstance().getApi().addFriendsList(request).enqueue(new TServiceCallback<AddFriendsListResponse>() {
                        @Override
                        public void handleSuccess(retrofit2.Call<AddFriendsListResponse> call, retrofit2.Response<AddFriendsListResponse> response) {
                            // retCode goes to session handling first, then a nonzero value turns
                            // the result into false.
                            handleSessionError(response.body().header.retCode);

                            if(response.body().header.retCode != 0){
                                cb.onResult(false);
                                return;
                            }

                            // Only a zero retCode reaches this point.
                            cb.onResult(true);
                        }

                        @Override
                        public void handleError(retrofit2.Call<AddFriendsListResponse> call, int statusCode) {
                            // The status code is dropped; the caller only learns that the call
                            // failed.
                            cb.onResult(false);
                        }
                    });


                } else {
                    // No token, no request: the result is false.
                    cb.onResult(false);
                }
            }
        });

    }
    /**
     * Removes friends on the server. Unlike registerContacts, nothing is asserted at call time;
     * the account check happens inside the token listener, and a failed check reports false.
     */
    public void removeContacts(List<ContactEntry> contacts, ResultCallback cb) {
        AccessTokenManager.getInstance().requestAccessToken(new AccessTokenManager.TokenListener() {
            @Override
            public void onResult(boolean isSuccess, String accessToken, int errorCode, int errorDetailCode) {
                if (isSuccess) {
                    // Checked after the token arrives, so an account that is not eligible still
                    // triggers a token request before being refused.
                    if(ZalviTiaClientManager.getInstance().isNotZalviTiaUser()){
                        RemoveFriendsListRequest request = new RemoveFriendsListRequest();
                        AuthManager.getInstance().fillAuthInfo(request, accessToken);
                        request.body.mdn = AuthManager.getInstance().getMyMdn();
                        request.body.tid = new Tid();
                        request.body.tid.sub = ZalviTiaClientManager.getInstance().getAuthKey();
                        // Same Tid layout as registerContacts: auth key as sub, client access
                        // token as subsId.
                        request.body.tid.subsId = ZalviTiaClientManager.getInstance().getAccessToken();

                        // 전화번호가 있는 연락처만 contact 정보를 채운다.
                        List<Friend> friendList = new ArrayList<>();
                        for(ContactEntry contactEntry : contacts){
                            Friend friend = new Friend();
                            friend.userId = contactEntry.uniqueKey;
                            // TextUtils.isEmpty treats only null and "" as empty, so a
                            // whitespace-only number such as " " still gets a ContactInfo here,
                            // unlike the trim check in registerContacts.
                            if (!TextUtils.isEmpty(contactEntry.number)) {
                                ContactInfo contactInfo = new ContactInfo();
                                contactInfo.mdn = contactEntry.number;
                                // Only mdn is set; no name is sent when removing.
                                friend.contact = contactInfo;
                            }
                            friendList.add(friend);
                        }

                        request.body.friendsList = friendList;

                        // The response is a plain BaseResponse; only its header retCode is read.
                        ApiManager.getInstance().getApi().removeFriendsList(request).enqueue(new TServiceCallback<BaseResponse>() {
                            @Override
                            public void handleSuccess(retrofit2.Call<BaseResponse> call, retrofit2.Response<BaseResponse> response) {
                                handleSessionError(response.body().header.retCode);

                                // A nonzero retCode means false, after session handling has seen
                                // it.
                                if(response.body().header.retCode != 0){
                                    cb.onResult(false);
                                    return;
                                }

                                cb.onResult(true);
                            }

                            @Override
                            public void handleError(retrofit2.Call<BaseResponse> call, int statusCode) {
                                // Error path: false with no detail.
                                cb.onResult(false);
                            }
                        });
                    }else{
                        // Account check failed: no request is sent.
                        cb.onResult(false);
                    }
                } else {
                    // Token failure: false.
                    cb.onResult(false);
                }
            }
        });
    }
    /**
     * Creates a favorite group on the server from favoriteData's name and contacts. The same
     * favoriteData object is returned through cb on success, on server failure and on token
     * failure, so callers can match the result to their request.
     */
    public void createFavoriteGroup(FavoriteData favoriteData, ContactResultCallback cb) {
        AccessTokenManager.getInstance().requestAccessToken(new AccessTokenManager.TokenListener() {
            @Override
            public void onResult(boolean isSuccess, String accessToken, int errorCode, int errorDetailCode) {
                if (isSuccess) {
                    // Eligibility is checked only after the token arrives; there is no up-front
                    // assert here, unlike deleteFavoriteGroup and updateFavoriteGroup.
                    if(ZalviTiaClientManager.getInstance().isNotZalviTiaUser()){
                        // 서버에 친구 그룹추가정보 등록 요청.
                        CreateFavoriteGroupRequest request = new CreateFavoriteGroupRequest();
                        AuthManager.getInstance().fillAuthInfo(request, accessToken);
                        request.body.tid = new Tid();
                        request.body.tid.sub = ZalviTiaClientManager.getInstance().getAuthKey();
                        request.body.tid.subsId = ZalviTiaClientManager.getInstance().getAccessToken();
                        // The group is identified on the server by this name; later delete and
                        // update calls send the same name() value to find it.
                        request.body.groupName = favoriteData.name();

                        List<Friend> friendList = new ArrayList<>();
                        // Every contact gets a ContactInfo whose mdn is copied as is, even when
                        // number is null or blank, and no name is set, unlike registerContacts.
                        for(ContactEntry contact : favoriteData.contacts){
                            Friend friend = new Friend();
                            friend.userId = contact.uniqueKey;
                            ContactInfo contactInfo = new ContactInfo();
                            contactInfo.mdn = contact.number;
                            friend.contact = contactInfo;
                            friendList.add(friend);
                        }

                        // Order of friendsList follows favoriteData.contacts.
                        request.body.friendsList = friendList;
                        // These logs print the group name and the list's toString output for
                        // tracing.
                        TrtcLog.debug("ContactManager", "CreateFavoriteGroup 즐겨찾기가 생성 됩니다." +
                                request.body.groupName);
                        TrtcLog.debug("ContactManager", "CreateFavoriteGroup 친구 리스트 UId." +
                                request.body.friendsList);


                        ApiManager.getInstance().getApi().createFavoriteGroup(request).enqueue(new TServiceCallback<CreateFavoriteGroupResponse>() {
                            @Override
                            public void handleSuccess(retrofit2.Call<CreateFavoriteGroupResponse> call, retrofit2.Response<CreateFavoriteGroupResponse> response) {
                                // Session handling runs before the retCode check, as in the other
                                // handlers.
                                handleSessionError(response.body().header.retCode);

                                if (response.body().header.retCode != 0) {
                                    // On server failure the input favoriteData is returned
                                    // unchanged alongside false.
                                    cb.onResult(false, favoriteData);
                                    return;
                                }

                                // Success returns the same object; nothing from the response body
                                // is read.
                                cb.onResult(true, favoriteData);
                            }

                            @Override
                            public void handleError(retrofit2.Call<CreateFavoriteGroupResponse> call, int statusCode) {
                                // Error path also returns the input data with false.
                                cb.onResult(false, favoriteData);
                            }
                        });

                    }else{
                        // This branch reports null rather than favoriteData, so callbacks must
                        // handle a null second argument here.
                        TrtcLog.debug("ContactManager", "UpdateFavoriteGroup 간편계정은 서버에 즐겨찾기 추가 요청할 수 없습니다.");
                        cb.onResult(false, null);
                    }



                } else {
                    // Token failure keeps the input data, unlike the account-check branch above.
                    cb.onResult(false, favoriteData);
                }
            }
        });

    }
    /**
     * Result for getFavoriteFriends; the list is null whenever isSuccess is false.
     */
    public interface FriendListCallback {
        void onResult(boolean isSuccess,List<Friend> userIdResponseList);
    }


    /**
     * Fetches the whole friend list for this account, identified only by the auth info and Tid.
     */
    public void getFavoriteFriends(FriendListCallback callback) {
        AccessTokenManager.getInstance().requestAccessToken(new AccessTokenManager.TokenListener() {
            @Override
            public void onResult(boolean isSuccess, String accessToken, int errorCode, int retCode) {
                if (isSuccess) {
                    // When isNotZalviTiaUser() is false, no request is sent and the callback gets
                    // false with a null list.
                    if(ZalviTiaClientManager.getInstance().isNotZalviTiaUser()){
                        GetAllFriendsListRequest request = new GetAllFriendsListRequest();
                        // Auth info is filled before the Tid, matching every other request builder
                        // here.
                        AuthManager.getInstance().fillAuthInfo(request, accessToken);

                        request.body.tid = new Tid();
                        request.body.tid.sub = ZalviTiaClientManager.getInstance().getAuthKey();
                        request.body.tid.subsId = ZalviTiaClientManager.getInstance().getAccessToken();

                        ApiManager.getInstance().getApi().getAllFriendsList(request).enqueue(new TServiceCallback<FriendsListResponse>(){
                            @Override
                            public void handleSuccess(retrofit2.Call<FriendsListResponse> call, retrofit2.Response<FriendsListResponse> response) {
                                // As elsewhere, session handling first, then a nonzero retCode
                                // gives false with null.
                                handleSessionError(response.body().header.retCode);

                                if (response.body().header.retCode != 0) {
                                    callback.onResult(false, null);
                                    return;
                                }

                                // The list is forwarded as the server sent it; no null or
                                // emptiness check is made here.
                                List<Friend> friends = response.body().body.friendsList;

                                callback.onResult(true, friends);
                            }

                            @Override
                            public void handleError(retrofit2.Call<FriendsListResponse> call, int statusCode) {
                                // Error path: false with a null list.
                                callback.onResult(false, null);
                            }
                        });
                    }else{ // 간편 계정은 연락처 조회 진행 할 수 없음.
                        callback.onResult(false, null);
                    }

                } else {
                    // Token failure: false, null.
                    callback.onResult(false, null);
                }
            }
        });
    }

    /**
     * Result for getFavoriteGroupNames: the group names in server order, or null on failure.
     */
    public interface GroupNameListCallback {
        void onResult(boolean isSuccess,List<String> groupNameList);
    }

    /**
     * Lists the names of this account's favorite groups. Eligibility is asserted on the caller's
     * thread and is not checked again after the token arrives, unlike deleteFavoriteGroup.
     */
    public void getFavoriteGroupNames(GroupNameListCallback callback) {
        CommonUtils.assertCondition(ZalviTiaClientManager.getInstance().isNotZalviTiaUser()); // API 사용 가능한 계정인지 체크
        AccessTokenManager.getInstance().requestAccessToken(new AccessTokenManager.TokenListener() {
            @Override
            public void onResult(boolean isSuccess, String accessToken, int errorCode, int retCode) {
                if (isSuccess) {
                    GetFavoriteGroupListRequest request = new GetFavoriteGroupListRequest();
                    AuthManager.getInstance().fillAuthInfo(request, accessToken);

                    request.body.tid = new Tid();
                    request.body.tid.sub = ZalviTiaClientManager.getInstance().getAuthKey();
                    request.body.tid.subsId = ZalviTiaClientManager.getInstance().getAccessToken();
                    // Tid again pairs auth key and client access token; no other body field is
                    // needed to list groups.
                    TrtcLog.debug("ContactManager", "GetFavoriteGroupList 즐겨찾기그룹 리스트를 요청 합니다.");

                    ApiManager.getInstance().getApi().getFavoriteGroupList(request).enqueue(new TServiceCallback<GroupListResponse>(){
                        @Override
                        public void handleSuccess(retrofit2.Call<GroupListResponse> call, retrofit2.Response<GroupListResponse> response) {
                            // Session handling sees the retCode before any check below.
                            handleSessionError(response.body().header.retCode);

                            if (response.body().header.retCode != 0) {
                                callback.onResult(false, null);
                                return;
                            }

                            // A success retCode with a missing body is still treated as failure.
                            if(response.body().body == null){
                                TrtcLog.debug("ContactManager", "GetFavoriteGroupList response.body().body가" + " Null 입니다." +
                                        response.body().body );
                                callback.onResult(false, null);
                                return;
                            }

                            // A null groupList fails, but an empty one falls through and succeeds
                            // with an empty name list.
                            if(response.body().body.groupList == null){
                                TrtcLog.debug("ContactManager", "GetFavoriteGroupList response.body().body.GROUP_LIST" + " null 입니다." +
                                        response.body().body.groupList );
                                callback.onResult(false, null);
                                return;
                            }

                            // Only groupName is kept from each GroupInfo, in server order; null
                            // names are copied as null.
                            List<String> groupNameList = new ArrayList<>();
                            for(GroupInfo info : response.body().body.groupList){
                                groupNameList.add(info.groupName);
                            }

                            TrtcLog.debug("ContactManager", "GetFavoriteGroupList groupNameList " + groupNameList );
                            callback.onResult(true, groupNameList);
                        }

                        @Override
                        public void handleError(retrofit2.Call<GroupListResponse> call, int statusCode) {
                            // Error path: false with null.
                            callback.onResult(false, null);
                        }

                    });
                } else {
                    // Token failure: false with null.
                    callback.onResult(false, null);
                }
            }
        });
    }
    /**
     * Deletes a favorite group by name. Eligibility is asserted up front and checked again inside
     * the token listener, so an account that changes state in between gets false instead of a
     * request.
     */
    public void deleteFavoriteGroup(FavoriteData favoriteData, ResultCallback cb) {
        CommonUtils.assertCondition(ZalviTiaClientManager.getInstance().isNotZalviTiaUser()); // API 사용 가능한 계정인지 체크
        AccessTokenManager.getInstance().requestAccessToken(new AccessTokenManager.TokenListener() {
            @Override
            public void onResult(boolean isSuccess, String accessToken, int errorCode, int errorDetail) {
                if (isSuccess) {
                    if(ZalviTiaClientManager.getInstance().isNotZalviTiaUser()){
                        DeleteFavoriteGroupRequest request = new DeleteFavoriteGroupRequest();
                        AuthManager.getInstance().fillAuthInfo(request, accessToken);
                        request.body.tid = new Tid();
                        request.body.tid.sub = ZalviTiaClientManager.getInstance().getAuthKey();
                        request.body.tid.subsId = ZalviTiaClientManager.getInstance().getAccessToken();
                        // Only the name identifies the group; favoriteData's contacts are not
                        // sent.
                        request.body.groupName = favoriteData.name();

                        TrtcLog.debug("ContactManager", "DeleteFavoriteGroup 즐겨찾기 그룹이 제거 됩니다." +
                                request.body.groupName);

                        ApiManager.getInstance().getApi().deleteFavoriteGroup(request).enqueue(new TServiceCallback<DeleteFavoriteGroupResponse>() {
                            @Override
                            public void handleSuccess(retrofit2.Call<DeleteFavoriteGroupResponse> call, retrofit2.Response<DeleteFavoriteGroupResponse> response) {
                                // Session handling first, then retCode 0 alone means success.
                                handleSessionError(response.body().header.retCode);

                                if(response.body().header.retCode != 0){
                                    cb.onResult(false);
                                    return;
                                }

                                cb.onResult(true);
                            }

                            @Override
                            public void handleError(retrofit2.Call<DeleteFavoriteGroupResponse> call, int statusCode) {
                                // Error path: false.
                                cb.onResult(false);
                            }
                        });
                    }else{
                        // Eligibility failed after the token arrived: no request, result false.
                        TrtcLog.debug("ContactManager", "UpdateFavoriteGroup 간편계정은 서버에 즐겨찾기 삭제 요청할 수 없습니다.");
                        cb.onResult(false);
                    }


                } else {
                    // Token failure: false.
                    cb.onResult(false);
                }
            }

        });
    }
    /**
     * Sends the difference between two versions of a favorite group: an optional rename plus lists
     * of contacts to add and remove. Every branch, including failures, hands curFavoriteData back
     * through cb.
     */
    public void updateFavoriteGroup(FavoriteData prevFavoriteData, FavoriteData curFavoriteData, ContactResultCallback cb) {

        // Asserted at call time and checked again after the token, as in deleteFavoriteGroup.
        CommonUtils.assertCondition(ZalviTiaClientManager.getInstance().isNotZalviTiaUser()); // API 사용 가능한 계정인지 체크
        AccessTokenManager.getInstance().requestAccessToken(new AccessTokenManager.TokenListener() {
            @Override
            public void onResult(boolean isSuccess, String accessToken, int errorCode, int errorDetailCode) {
                if (isSuccess) {
                    if(ZalviTiaClientManager.getInstance().isNotZalviTiaUser()){

                        UpdateFavoriteGroupRequest request = new UpdateFavoriteGroupRequest();
                        AuthManager.getInstance().fillAuthInfo(request, accessToken);
                        request.body.tid = new Tid();
                        request.body.tid.sub = ZalviTiaClientManager.getInstance().getAuthKey();
                        request.body.tid.subsId = ZalviTiaClientManager.getInstance().getAccessToken();
                        // The server finds the group by its old name, so a rename is carried in
                        // updateInfo, not here.
                        request.body.groupName = prevFavoriteData.name(); // old name
                        // updateInfo is always present; its groupName, add and remove fields stay
                        // unset when there is nothing to change.
                        request.body.updateInfo = new FavoriteGroupUpdate();

                        // Only a real rename is sent. For example, "Family" to "Home" sets
                        // groupName to "Home", while "Family" to "Family" leaves it unset.
                        if(!prevFavoriteData.name().equals(curFavoriteData.name())){
                            request.body.updateInfo.groupName = curFavoriteData.name();
                            TrtcLog.debug("ContactManager", "UpdateFavoriteGroup 즐겨찾기 그룹명이 변경 됩니다." +
                                    prevFavoriteData.name() + " --> " + curFavoriteData.name());

                        }else{
                            TrtcLog.debug("ContactManager", "UpdateFavoriteGroup 즐겨찾기 그룹명은 변경 없습니다.");
                        }
                        //contacts 를 Friends 로 변경한다.
                        // 추가 된 목록
                        List<ContactEntry> addList = new ArrayList<>(curFavoriteData.contacts);
                        // Each match removes one occurrence. With cur [C, C] and prev [C], the
                        // outer loop meets C twice, both times finds it in prev, and removes one
                        // copy each time, so addList ends empty.
                        for(ContactEntry curEntry : curFavoriteData.contacts ){

                            for(ContactEntry prevFavorite : prevFavoriteData.contacts){

                                if(prevFavorite.equals(curEntry)){
                                    addList.remove(curEntry);
                                }
                            }

                        }
                        // The add field is created only when something was added; otherwise it
                        // stays unset.
                        if(addList.size() > 0){
                            request.body.updateInfo.add = new ArrayList<>();
                            for(ContactEntry contactEntry : addList){
                                TrtcLog.debug("ContactManager", "UpdateFavoriteGroup 추가되는 UID " + contactEntry.name() + " " + contactEntry.uniqueKey);
                                // New members are sent as FriendEntry with userId and mdn only; no
                                // name is included.
                                FriendEntry friend = new FriendEntry();
                                friend.userId = contactEntry.uniqueKey;
                                ContactInfo contactInfo = new ContactInfo();
                                contactInfo.mdn = contactEntry.number;
                                friend.contact = contactInfo;
                                request.body.updateInfo.add.add(friend);
                            }

                        }else{
                            TrtcLog.debug("ContactManager", "UpdateFavoriteGroup 추가되는 UID는 없습니다. ");
                        }

                        // 삭제된 목록
                        List<ContactEntry> removeList = new ArrayList<>(prevFavoriteData.contacts);

                        for(ContactEntry oldEntry : prevFavoriteData.contacts ){

                            for(ContactEntry curFavorite : curFavoriteData.contacts){

                                if(oldEntry.equals(curFavorite)){
                                    removeList.remove(oldEntry);
                                }
                            }

                        }

                        // As with add, the remove field stays unset when nothing was dropped.
                        if(removeList.size() > 0){
                            request.body.updateInfo.remove = new ArrayList<>();
                            for(ContactEntry contactEntry : removeList){
                                TrtcLog.debug("ContactManager", "UpdateFavoriteGroup 제거되는 UID " + contactEntry.name() + " " + contactEntry.uniqueKey);
                                // Removals are identified by uniqueKey alone, wrapped in
                                // UserIdRequest; no number is sent.
                                request.body.updateInfo.remove.add(new UserIdRequest(contactEntry.uniqueKey));
                            }

                        }else{
                            TrtcLog.debug("ContactManager", "UpdateFavoriteGroup 제거되는 UID는 없습니다. ");
                        }

                        ApiManager.getInstance().getApi().updateFavoriteGroup(request).enqueue(new TServiceCallback<UpdateFavoriteGroupResponse>() {
                            @Override
                            public void handleSuccess(retrofit2.Call<UpdateFavoriteGroupResponse> call, retrofit2.Response<UpdateFavoriteGroupResponse> response) {
                                // Session handling sees the retCode before success is decided.
                                handleSessionError(response.body().header.retCode);

                                if(response.body().header.retCode != 0){
                                    // Server failure still returns curFavoriteData, so callers
                                    // cannot tell from the data which version the server holds.
                                    cb.onResult(false, curFavoriteData);
                                    return;
                                }
                                cb.onResult(true, curFavoriteData);
                            }

                            @Override
                            public void handleError(retrofit2.Call<UpdateFavoriteGroupResponse> call, int statusCode) {
                                // Error path: false with curFavoriteData.
                                cb.onResult(false, curFavoriteData);
                            }
                        });

                    }else{
                        // Eligibility failed after the token arrived: no request, result false.
                        TrtcLog.debug("ContactManager", "UpdateFavoriteGroup 간편계정은 서버에 즐겨찾기 변경 요청을 할 수 없습니다.");
                        cb.onResult(false, curFavoriteData);
                    }


                } else {
                    // Token failure: false with curFavoriteData.
                    cb.onResult(false, curFavoriteData);
                }
            }

        });



    }
    /**
     * Despite its name, this sends one friend's updated info through updateFriendInfo: userId from
     * uniqueKey, plus a ContactInfo with name and mdn. The account check happens after the token
     * arrives.
     */
    public void addFavoriteFriend(ContactEntry contact, ResultCallback cb){
        AccessTokenManager.getInstance().requestAccessToken(new AccessTokenManager.TokenListener() {
            @Override
            public void onResult(boolean isSuccess, String accessToken, int errorCode, int errorDetailCode) {
                if (isSuccess) {
                    if(ZalviTiaClientManager.getInstance().isNotZalviTiaUser()) {
                        // 서버에 친구 정보 변경 요청
                        UpdateFriendInfoRequest request = new UpdateFriendInfoRequest();
                        AuthManager.getInstance().fillAuthInfo(request, accessToken);
                        request.body.tid = new Tid();
                        request.body.tid.sub = ZalviTiaClientManager.getInstance().getAuthKey();
                        request.body.tid.subsId = ZalviTiaClientManager.getInstance().getAccessToken();
                        // A single Friend per call; contact is always created, even when number is
                        // null.
                        request.body.friend = new Friend();
                        request.body.friend.userId = contact.uniqueKey;
                        request.body.friend.contact = new ContactInfo();
                        // Same naming rule as registerContacts: "UNKNOWN" becomes "", and any
                        // other value is sent as is.
                        if ("UNKNOWN".equals(contact.preferredName )) {
                            request.body.friend.contact.name  = "";
                        }else{
                            request.body.friend.contact.name  = contact.preferredName;
                        }
                        // The number is copied without a blank check, unlike registerContacts.
                        request.body.friend.contact.mdn  = contact.number;
                        ApiManager.getInstance().getApi().updateFriendInfo(request).enqueue(new TServiceCallback<UpdateFriendInfoResponse>() {
                            @Override
                            public void handleSuccess(retrofit2.Call<UpdateFriendInfoResponse> call, retrofit2.Response<UpdateFriendInfoResponse> response) {
                                // Session handling first; a nonzero retCode then reports false.
                                handleSessionError(response.body().header.retCode);

                                if (response.body().header.retCode != 0) {
                                    cb.onResult(false);
                                    return;
                                }

                                cb.onResult(true);
                            }

                            @Override
                            public void handleError(retrofit2.Call<UpdateFriendInfoResponse> call, int statusCode) {
                                // Error path: false.
                                cb.onResult(false);
                            }
                        });
                    }else{
                        // When isNotZalviTiaUser() is false, no request is sent and the callback
                        // reports false.
                        cb.onResult(false);
                    }
                } else {
                    // Token failure: false.
                    cb.onResult(false);
                }
            }
        });

    }
    /**
     * Fetches one favorite group by name and turns its member list into a FavoriteData. Every
     * failure, including an empty group, reports false with null.
     */
    public void getFavoriteGroupInfo(String groupName, ContactCallback cb) {
        AccessTokenManager.getInstance().requestAccessToken(new AccessTokenManager.TokenListener() {
            @Override
            public void onResult(boolean isSuccess, String accessToken, int errorCode, int errorDetailCode) {
                if (isSuccess) {
                    if(ZalviTiaClientManager.getInstance().isNotZalviTiaUser()) {
                        GetFavoriteGroupRequest request = new GetFavoriteGroupRequest();
                        AuthManager.getInstance().fillAuthInfo(request, accessToken);
                        request.body.tid = new Tid();
                        request.body.tid.sub = ZalviTiaClientManager.getInstance().getAuthKey();
                        request.body.tid.subsId = ZalviTiaClientManager.getInstance().getAccessToken();
                        // The group is looked up by the name exactly as passed in.
                        request.body.groupName = groupName;

                        TrtcLog.debug("ContactManager", "GetFavoriteGroupList 즐겨찾기그룹 정보를 요청 합니다.");
                        TrtcLog.debug("ContactManager", "GetFavoriteGroupList 즐겨찾기그룹명 : " +
                                request.body.groupName);

                        ApiManager.getInstance().getApi().getFavoriteGroup(request).enqueue(new TServiceCallback<FriendsSyncResponse>(){
                            @Override
                            public void handleSuccess(retrofit2.Call<FriendsSyncResponse> call, retrofit2.Response<FriendsSyncResponse> response) {
                                // Session handling sees the retCode before the checks below.
                                handleSessionError(response.body().header.retCode);

                                if (response.body().header.retCode != 0) {
                                    cb.onResult(false, null);
                                    return;
                                }

                                // A missing body is a failure even with retCode 0.
                                if(response.body().body == null){
                                    TrtcLog.debug("ContactManager", "GetFavoriteGroupList response.body().body가" + " Null 입니다." +
                                            response.body().body );
                                    cb.onResult(false, null);
                                    return;
                                }

                                // A null friendsList is a failure.
                                if(response.body().body.friendsList == null){
                                    TrtcLog.debug("ContactManager", "GetFavoriteGroupList response.body().body.FRIENDS_LIST null 입니다." +
                                            response.body().body.friendsList );
                                    cb.onResult(false, null);
                                    return;
                                }

                                // Unlike getFavoriteGroupNames, an empty list counts as failure
                                // here, so a group with no members can never be loaded.
                                if(response.body().body.friendsList.size() < 1){
                                    TrtcLog.debug("ContactManager", "GetFavoriteGroupList response.body().body.FRIENDS_LIST.size가 0 입니다." +
                                            response.body().body.friendsList.size() );
                                    cb.onResult(false, null);
                                    return;
                                }

                                TrtcLog.debug("ContactManager", "GetFavoriteGroupList response.a().body.FRIENDS_LIST.size " + response.body().body.friendsList.size() + " 입니다.");

                                // The result is built locally. Its name comes from the groupName
                                // argument, not from the response, and status is set to "SYNC".
                                FavoriteData favoriteData = new FavoriteData();
                                favoriteData.name = groupName;
                                // favoriteId is the count ContactDbManager returns at this moment;
                                // if it reports 3, this group gets id 3.
                                favoriteData.favoriteId = ContactDbManager.getInstance().getFavoriteCount();
                                favoriteData.status = "SYNC";
                                favoriteData.numbers = new ArrayList<>();
                                // numbers holds one id per friend, in server order.
                                for (Friend f : response.body().body.friendsList)
                                {
                                    // getCurrentUserId wins when it is non-null; otherwise the
                                    // stored userId is used. For example, a friend whose current
                                    // id is null contributes its userId.
                                    if (f.getCurrentUserId() != null) {
                                        favoriteData.numbers.add(f.getCurrentUserId());
                                    } else {
                                        favoriteData.numbers.add(f.userId);
                                    }
                                }

                                // Only ids fill numbers; contacts and other FavoriteData fields
                                // are left as the constructor sets them.
                                cb.onResult(true, favoriteData);
                            }

                            @Override
                            public void handleError(retrofit2.Call<FriendsSyncResponse> call, int statusCode) {
                                // Error path: false with null.
                                cb.onResult(false, null);
                            }
                        });
                    }else{
                        // When isNotZalviTiaUser() is false, no request is sent and the callback
                        // gets null.
                        TrtcLog.debug("ContactManager", "UpdateFavoriteGroup 간편계정은 서버에 즐겨찾기 정보를 요청할 수 없습니다.");
                        cb.onResult(false, null);
                    }
                } else {
                    // Token failure: false with null.
                    cb.onResult(false, null);
                }
            }
        });

    }

    // Callback 정의 하기
    // 연락처 관련 타입 정의
    public interface SubscriberListCallback {
        /**
         * Result for the subscriber lookups; the list is null on every failure branch.
         */
        void onResult(boolean isSuccess,List<Subscriber> subscribers);
    }
    /**
     * Same shape as ContactResultCallback; getFavoriteGroupInfo uses it and passes null data
     * whenever it reports false.
     */
    public interface ContactCallback {
        void onResult(boolean isSuccess,FavoriteData favoriteData);
    }

    /**
     * Shared sender behind getSubscriberListByNumbers and getSubscriberList. It adds the user's
     * own number and forwards mdnList without filtering, so callers do all cleanup. The list is
     * sent even when it is empty.
     */
    private void requestSubscriberList(List<MdnRequest> mdnList, SubscriberListCallback callback) {
        AccessTokenManager.getInstance().requestAccessToken(new AccessTokenManager.TokenListener() {
            @Override
            public void onResult(boolean isSuccess, String accessToken, int errorCode, int retCode) {
                if (isSuccess) {
                    GetSubscriberListRequest request = new GetSubscriberListRequest();
                    AuthManager.getInstance().fillAuthInfo(request, accessToken);
                    request.body.mdn = AuthManager.getInstance().getMyMdn();
                    // Assigned by reference, so the list the caller built is serialized as is.
                    request.body.contactList = mdnList;

                    ApiManager.getInstance().getApi().getSubscriberList(request).enqueue(new TServiceCallback<SubscriberListResponse>(){

                        @Override
                        public void handleSuccess(retrofit2.Call<SubscriberListResponse> call, retrofit2.Response<SubscriberListResponse> response) {
                            // Session handling sees the retCode before success is decided.
                            handleSessionError(response.body().header.retCode);

                            if (response.body().header.retCode != 0) {
                                callback.onResult(false, null);
                                return;
                            }

                            TrtcLog.debug("ContactManager", "GetSubscriberList succeed");
                            // subscriberList is forwarded as received.
                            callback.onResult(true, response.body().body.subscriberList);
                        }

                        @Override
                        public void handleError(retrofit2.Call<SubscriberListResponse> call, int statusCode) {
                            // Error path logs the status code, then reports false with null.
                            TrtcLog.error("ContactManager", "GetSubscriberList onServiceFailure code: " + statusCode);
                            callback.onResult(false, null);
                        }
                    });
                } else {
                    // Token failure is logged with both codes before false is reported.
                    TrtcLog.error("ContactManager", "GetSubscriberList requestAccessToken failed code: " + errorCode + ", retCode: " + retCode);
                    callback.onResult(false, null);
                }
            }
        });
    }

    /**
     * Normalizes raw numbers and queries which ones are subscribers. Null, empty and
     * whitespace-only entries are skipped. For example, ["01012345678", "", null] becomes one
     * MdnRequest.
     */
    public void getSubscriberListByNumbers(List<String> mdnList, SubscriberListCallback callback) {
        TrtcLog.debug("ContactManager", "");

        List<MdnRequest> reqList = new ArrayList<>();
        for (String mdn : mdnList) {
            if (mdn == null || mdn.trim().isEmpty()) {
                TrtcLog.debug("ContactManager", "GetSubscriberListByNumbers : Ignore when mdn is null or empty " + mdn);
                continue;
            }

            // Each kept number goes through PhoneNumberHelper.normalizeNumber before it is
            // wrapped, so the server sees normalized forms.
            reqList.add(new MdnRequest(PhoneNumberHelper.getInstance().normalizeNumber(mdn)));
        }

        // Called even when every entry was skipped, which sends an empty contactList.
        requestSubscriberList(reqList, callback);
    }

    /**
     * Same as getSubscriberListByNumbers, but it takes ContactEntry objects and uses only each
     * contact's first number.
     */
    public void getSubscriberList(List<ContactEntry> contactList, SubscriberListCallback callback) {
        TrtcLog.debug("ContactManager", "");

        List<MdnRequest> reqList = new ArrayList<>();
        for (ContactEntry contact : contactList) {
            // The contact is skipped when numbers is null or empty or its first entry is null or
            // blank. A valid second number does not rescue it: ["", "01012345678"] is skipped.
            if (contact.numbers == null || contact.numbers.isEmpty() || contact.numbers.get(0) == null || contact.numbers.get(0).trim().isEmpty()) {
                TrtcLog.debug("ContactManager", "GetSubscriberList : Ignore when contactMdn is null or empty " + contact.name());
                continue;
            }

            // Only numbers.get(0) is sent; further numbers of the same contact are not queried.
            reqList.add(new MdnRequest(PhoneNumberHelper.getInstance().normalizeNumber(contact.numbers.get(0))));
        }

        // As with the numbers variant, an empty reqList still triggers a request.
        requestSubscriberList(reqList, callback);
    }

}
