/*
 * Turns dialer or deep-link launch intents into group video calls and keeps a self-managed
 * video-calling telecom account registered. The lazily created singleton builds the account in its
 * constructor, but only on Android Q or later with the open communication platform present;
 * registerPhoneAccount then hands it to TelecomManager. startOutgoingCall tries the intent
 * handlers in priority order, each reading the activity's intent. It resolves phone numbers or B2B
 * ids to user ids, either locally through ZalviTiaTelecomUtil or through ContactManager lookups,
 * before GroupSessionActivity starts the call. Every outcome is reported through
 * CallResultListener with one of the RESULT_ codes.
 */
package com.skt.prod.together.telecom;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Icon;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.util.Log;

import app.calllog.OpenCommunicationPlatformUtil;
import com.skt.prod.together.R;
import com.skt.prod.together.application.TRTCGroupApplication;
import com.skt.prod.together.contact.provider.SeoroContactDB;
import com.skt.prod.together.group.GroupSessionActivity;
import com.skt.prod.together.group.GroupSessionHandler;
import com.skt.prod.together.service.ContactManager;
import com.skt.prod.together.service.ZalviTiaClientManager;
import com.skt.prod.together.service.api.MecUserId;
import com.skt.prod.together.service.api.Subscriber;
import com.skt.trtc.TrtcLog;
import com.skt.trtc.utils.NetworkUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/*
 * ZalviTiaCallManager는 OCP가 활성화되어 있으면 PhoneAccount를 생성해서 등록하는 부분
 * 아래에 보면 Intent다 들어올경우 어떤 작업을 해야하는지 명시함
 *
 * getInstance로 접근하는 싱글톤임
 * */

public class ZalviTiaCallManager {
    /**
     * Taken from the application singleton when the instance is created. Field initialisers run
     * before the constructor body, so the support checks below can already use it.
     */
    Context context = TRTCGroupApplication.getInstance2().getApplicationContext();

    /**
     * telecomManager, componentName, componentId and phoneAccountHandle stay null when the
     * constructor returns early on an unsupported device; registerPhoneAccount and
     * getComponentName depend on that.
     */
    TelecomManager telecomManager = null;
    ComponentName componentName = null;
    String componentId = null;

    PhoneAccountHandle phoneAccountHandle = null;
    PhoneAccount phoneAccount = null;
    PhoneAccount secondPhoneAccount = null;

    /**
     * Runs once, from InstanceHolder. The account is only built here, not registered; registration
     * happens in registerPhoneAccount, which the receivers can call at any time.
     */
    private ZalviTiaCallManager() {
        TrtcLog.debug("ZalviTiaCallManager", "ZalviTiaCallManager create start");
        int sdkInt = android.os.Build.VERSION.SDK_INT;
        // Build.VERSION_CODES.Q is API 29; any older OS returns before any telecom state is set.
        if (sdkInt < Build.VERSION_CODES.Q ) {
            TrtcLog.debug("ZalviTiaCallManager", "ZalviTiaCallManager not Support OS " + sdkInt);
            return;
        }

        if(OpenCommunicationPlatformUtil.isOpenPlatformSupported(context) == false){
            TrtcLog.debug("ZalviTiaCallManager", "ZalviTiaCallManager not Support OCP(com.samsung.android.dialer.ocpsetting)");
            return;
        }
        telecomManager =  (TelecomManager)context.getSystemService(Context.TELECOM_SERVICE);

        componentName = new ComponentName(TRTCGroupApplication.getInstance2().getPackageName(), ZalviTiaConnectionService.class.getName());
        // componentId has the form package/class name, and getComponentName hands it out.
        componentId = componentName.getPackageName() + "/" + componentName.getClassName();

        // The handle pairs ZalviTiaConnectionService with a fixed account id, so every
        // construction yields the same handle and registering it again replaces the existing
        // account instead of adding one.
        phoneAccountHandle = new PhoneAccountHandle(componentName, "Meet Us");
        createPhoneAccount();

        TrtcLog.debug("ZalviTiaCallManager", "ZalviTiaCallManager create end");
    }
/*
* Intent에서 떼어낸 쿼리 파라미터를 클라이언트를 통해 변환해서 가져오기위해 사용
* 해당 클라이언트가 아니면 null 반환
* */
    private String fetchUrlParam(String param) {
        // Only the school client converts the value, through its encodeValue. For any other client
        // this returns null, and both B2B handlers then report RESULT_FAILED_EMPTY_B2B_PARAM.
        String data = null;
        if (ZalviTiaClientManager.getInstance().isSchool()) {
            data = ZalviTiaClientManager.getInstance().getGwangjuClient().encodeValue(param);
        }

        TrtcLog.debug("ZalviTiaCallManager", "getData UrlParam " + data);
        return data;
    }
/*인스턴스 생성 */
    public static ZalviTiaCallManager getInstance() {
        // InstanceHolder is loaded only on the first call, so the constructor and its telecom
        // setup run lazily, and JVM class initialisation guarantees they run only once even with
        // concurrent callers.
        return InstanceHolder.INSTANCE;
    }
    private static class InstanceHolder {
        private static final ZalviTiaCallManager INSTANCE = new ZalviTiaCallManager();
    }
/*param 쿼리 파라미터 Get*/
    private String getQueryParam(Uri data) {
        String param;
        try {
            // Uri.getQueryParameter throws UnsupportedOperationException on opaque URIs such as
            // tel:, so a dialer launch carrying a tel: number yields null here and the B2B
            // handlers step aside.
            param = data.getQueryParameter("param");
        }
        catch(UnsupportedOperationException exception){
            param = null;
        }
        return param;
    }
/*그룹 세션있는지 여부*/
    private boolean hasActiveGroupSession() {
        // Any non-null active session counts as a call in progress; startGroupCall and the
        // callers' hadCall checks rely on this.
        Object session = GroupSessionHandler.getInstance().getActiveSession();
        return (session != null);
    }
/*핸드폰 계정 설정*/
    private void createPhoneAccount() {
        Bundle extras = new Bundle();
        // Asks the system to record this account's self-managed calls in the call log.
        extras.putBoolean(PhoneAccount.EXTRA_LOG_SELF_MANAGED_CALLS, true);
        // These action strings must match the ones checked in startCallFromIntent and
        // isZalviTiaIntent, or a launch from the dialer is not recognised.
        extras.putString(OpenCommunicationPlatformUtil.VIDEO_CALL_INTENT_EXTRA, "com.skt.prod.together.START_VIDEO_CALL");
        extras.putString(OpenCommunicationPlatformUtil.GROUP_VIDEO_CALL_INTENT_EXTRA, "com.skt.prod.together.START_GROUP_VIDEO_CALL");
        // Advertises a limit of 100 participants under the platform's extra key.
        extras.putInt(OpenCommunicationPlatformUtil.MAX_PARTICIPANTS_EXTRA, 100);

        PhoneAccount.Builder builder = PhoneAccount.builder(phoneAccountHandle, "Meet Us");
        builder.setIcon(Icon.createWithBitmap(BitmapFactory.decodeResource(context.getResources(), R.mipmap.samsung_chooser_icon)));
        // The account is self-managed with video calling, and tel: is its only supported URI
        // scheme, which is the form startSingleCall expects.
        builder.setCapabilities(PhoneAccount.CAPABILITY_VIDEO_CALLING  | PhoneAccount.CAPABILITY_SELF_MANAGED);
        builder.setExtras(extras);
        builder.setSupportedUriSchemes(Collections.singletonList(PhoneAccount.SCHEME_TEL));

        // The built account is only stored; nothing is registered until registerPhoneAccount runs.
        phoneAccount = builder.build();
    }
/*based 시간 만료 여부 확인*/
    private boolean isTimeExpired(String param) {
        // Returns false only when the current time lies inside the three minutes before the parsed
        // stamp. A null, empty or unparseable stamp, one already past, or one more than three
        // minutes ahead all count as expired. Example: with a stamp of 12:00:00 and its offset, a
        // check at 11:58:30 passes, while checks at 11:56:00 or 12:00:05 fail.
        try {
            if (param == null || param.isEmpty()) {
                return true;
            }
            // Z takes an RFC 822 offset such as +0900. A string that does not match the pattern
            // throws ParseException and is counted as expired.
            final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";
            SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.getDefault());

            Date date = format.parse(param);

            if (date != null) {
                Calendar expireCal = Calendar.getInstance();
                expireCal.setTime(date);
                Date now = new Date();
                TrtcLog.debug("ZalviTiaCallManager", "now Time : " + now.toString());
                TrtcLog.debug("ZalviTiaCallManager", "expireCal Time : " + expireCal.getTime().toString());

                if (now.before(expireCal.getTime())) {
                    // Moving the stamp back three minutes turns the check into a window: now must
                    // be after the stamp minus 3 minutes and before the stamp itself.
                    expireCal.add(Calendar.MINUTE, -3);
                    TrtcLog.debug("ZalviTiaCallManager", "expireCal Time : " + expireCal.getTime().toString());
                    if (now.after(expireCal.getTime())) {
                        return false;
                    }
                }
            }

        } catch (ParseException e) {
            // A parse failure falls through to the expired result below.
            e.printStackTrace();
        }
        TrtcLog.debug("ZalviTiaCallManager", "Time is expired " + param);
        return true;

    }
/*그룹콜 시작*/
    private void startGroupCall(Activity activity, ArrayList<String> uidList, CallResultListener listener, int outgoingType) {
        // This check reports RESULT_FAILED_ALREADY_HAVE_CALL itself. That is why callers sample
        // hasActiveGroupSession beforehand and send a success code only when no session existed.
        if (hasActiveGroupSession() == true) {
            listener.onResult(activity, RESULT_FAILED_ALREADY_HAVE_CALL, uidList);
            return;
        }

        // outgoingType is passed through unchanged: 0 from the number paths, 1 from the mecId
        // path, or the caller's value for unknown numbers.
        GroupSessionActivity.startCall(activity, uidList, outgoingType, null);
    }

    /*mecId 목록으로 콜 시작*/
    private void startCallByMecIds(Activity activity, ArrayList<String> numbers, CallResultListener listener) {
        // Checked here so that a session already running stops the call before any network lookup.
        if (hasActiveGroupSession() == true) {
            listener.onResult(activity, RESULT_FAILED_ALREADY_HAVE_CALL, numbers);
            return;
        }

        this.startCallForMecIds(activity, numbers, listener);
    }

    /**
     * Handles the group action, taking member numbers from the KEY_MEMBERS string-array extra. If
     * every number resolves to an active local contact, the call starts at once; otherwise the
     * resolved ids and the leftover numbers go to the server lookup.
     */
    private void startGroupVideoCall(Activity activity, CallResultListener listener) {
        TrtcLog.debug("ZalviTiaCallManager", "");
        Intent intent = activity.getIntent();

        Bundle extras = intent.getExtras();

        ArrayList<String> tempMembers = extras != null ? extras.getStringArrayList(OpenCommunicationPlatformUtil.KEY_MEMBERS) : null;

        // The copy is taken before makeUidList, which removes every number it resolves from
        // tempMembers. numbers therefore keeps the full list for the listener, while tempMembers
        // ends as the unresolved rest. Example: members [A, B] with only A a local contact give
        // uidList [uidA], tempMembers [B] and numbers [A, B].
        ArrayList<String> numbers = tempMembers != null ? new ArrayList<>(tempMembers) : null;
        if (tempMembers == null || tempMembers.isEmpty()) {
            TrtcLog.debug("ZalviTiaCallManager","number is Null or Empty!! ");
            listener.onResult(activity, RESULT_FAILED_EMPTY_INTENT, null);
            return;
        }
        int base = 0;

        int numberSize = tempMembers.size();
        TrtcLog.debug("ZalviTiaCallManager", "startActivity numbers size " + tempMembers.size());

        ArrayList<String> uidList = ZalviTiaTelecomUtil.makeUidList(tempMembers);
        // A size mismatch means at least one number did not resolve locally.
        if(uidList == null || uidList.size() != numberSize) {
            startCallForUnknownNumbers(activity, uidList, numbers, tempMembers, base, listener);
        }
        else {
            TrtcLog.debug("ZalviTiaCallManager", "startActivity Group size " + uidList.size());
            boolean hadCall = hasActiveGroupSession();
            startGroupCall(activity, uidList, listener, base);
            if (hadCall == false) {
                listener.onResult(activity, RESULT_SUCCEEDED, numbers);
            }
        }
    }
    /**
     * Only the two action strings placed in the account extras by createPhoneAccount are
     * dispatched here.
     */
    private void startCallFromIntent(Activity activity, CallResultListener listener) {
        Intent intent = activity.getIntent();

        if("com.skt.prod.together.START_VIDEO_CALL".equals(intent.getAction())) {
                this.startSingleCall(activity, listener);
        } else if("com.skt.prod.together.START_GROUP_VIDEO_CALL".equals(intent.getAction())) {
             this.startGroupVideoCall(activity, listener);
        }
    }
    /**
     * Single-call action: the intent data is expected to be a tel: URI whose scheme-specific part
     * is the number.
     */
    private void startSingleCall(Activity activity, CallResultListener listener) {
        Intent intent = activity.getIntent();
        TrtcLog.debug("ZalviTiaCallManager", "startOutgoingCall Silgle ");
        Uri handle = intent.getData();

        ArrayList<String> numbers = null;
        String callData = null;
        if(PhoneAccount.SCHEME_TEL.equals(handle.getScheme())) {
            callData = handle.getSchemeSpecificPart().trim();

            if(callData.isEmpty()) {
                TrtcLog.debug("ZalviTiaCallManager","startOutgoingCall number is Empty!! ");
                listener.onResult(activity, RESULT_FAILED_INVALID_NUMBER, null);
                return;
            }

            numbers = new ArrayList<>();
            numbers.add(callData);
            // makeUidListFromNumber works on its own one-element list, so the lookup does not
            // change numbers here. An empty result means the number is not an active local
            // contact.
            ArrayList<String> uidList = ZalviTiaTelecomUtil.makeUidListFromNumber(callData);

            if(uidList.isEmpty() == false) {
                TrtcLog.debug("ZalviTiaCallManager", "startOutgoingCall startActivity Single size " + uidList.size());
                boolean hadCall = hasActiveGroupSession();
                this.startGroupCall(activity, uidList, listener, 0);
                if (hadCall == false) {
                    listener.onResult(activity, RESULT_SUCCEEDED, numbers);
                }
            }
            else {
                // With no local ids and a single number, a lookup that yields nothing ends as
                // RESULT_FAILED_CANNOT_CALL_RESUSER rather than the generic empty-list code.
                startCallForUnknownNumbers(activity, null, numbers, numbers, 0, listener);
            }
        }
    }


    /**
     * Returns false without notifying the listener when the intent has no data or no param query.
     * After that, each rejection reports its own code and also returns false, and the checks run
     * in the same order as in startCallWhenMecIds.
     */
    private boolean startCallWhenB2BGroupKey(Activity activity, CallResultListener listener) {
        Log.d("ZalviTiaCallManager",  "startOutgoingCallWhenHasB2BGroupKey ");
        Intent intent = activity.getIntent();
        Uri data = intent.getData();

        if(data == null) {
            return false;
        }

        // The raw query value is read first and converted by fetchUrlParam only afterwards.
        String param = getQueryParam(data);

        if(param == null) {
            return false;
        }

        param = fetchUrlParam(param);

        if(param == null || param.trim().isEmpty()) {
            Log.d("ZalviTiaCallManager",  "param is null or empty or Exception");
            listener.onResult(activity, RESULT_FAILED_EMPTY_B2B_PARAM, null);
            return false;
        }

        // Rejected for the ZalviTia client even after a successful conversion.
        if (ZalviTiaClientManager.getInstance().isZalviTia()) {
            Log.d("ZalviTiaCallManager", "startOutgoingCallWhenHasB2BIds fail!! ZalviTiaClient ");
            listener.onResult(activity, RESULT_FAILED_MEET_US_MANAGER, null);
            return false;
        }

        // The converted param is comma separated. Java's split drops trailing empty fields, so a
        // value such as key,stamp, has only two fields and fails the count check.
        String[] paramArr = param.split(",");
        // authKey, basedTm, group key
        if(paramArr.length < 3) {
            listener.onResult(activity, RESULT_FAILED_B2B_ARR_COUNT, null);
            return false;
        }

        if(paramArr[0].trim().isEmpty()) {
            listener.onResult(activity, RESULT_FAILED_B2B_AUTH_KEY, null);
            return false;
        }

        String authKey = ZalviTiaClientManager.getInstance().getAuthKey();
        // The key must match exactly. Only the emptiness check trims, so surrounding spaces make
        // this comparison fail.
        if(authKey.equals(paramArr[0]) == false) {
            listener.onResult(activity, RESULT_FAILED_B2B_AUTH_KEY, null);
            return false;
        }

        if(paramArr[1].trim().isEmpty()) {
            listener.onResult(activity, RESULT_FAILED_B2B_BASED_TM, null);
            return false;
        }

        // paramArr[1] is the time stamp; isTimeExpired accepts it only inside its three-minute
        // window.
        if(isTimeExpired(paramArr[1])) {
            listener.onResult(activity,  RESULT_FAILED_B2B_BASED_TM , null);
            return false;
        }

        if(paramArr[2].trim().isEmpty()) {
            listener.onResult(activity, RESULT_FAILED_B2B_GROUP_KEY, null);
            return false;
        }

        ArrayList<String> temp = null;

        temp = new ArrayList<>();

        if(temp.isEmpty()) {
            listener.onResult(activity, RESULT_FAILED_EMPTY_MEC_ID, null);
            return false;
        }

        TrtcLog.debug("ZalviTiaCallManager", "startOutgoingCall has mecIdList : " + temp);
        startCallByMecIds(activity, temp, listener);
        return true;
    }
    /**
     * Runs before the group-key handler in startOutgoingCall and shares its checks up to the time
     * stamp. Once those checks pass it returns true, and the call continues in startCallByMecIds.
     */
    private boolean startCallWhenMecIds(Activity activity, CallResultListener listener) {
        Log.d("ZalviTiaCallManager",  "startOutgoingCallWhenHasMecIds ");
        Intent intent = activity.getIntent();
        Uri data = intent.getData();

        if(data == null) {
            return false;
        }

        String param = getQueryParam(data);

        if(param == null) {
            return false;
        }

        param = fetchUrlParam(param);

        if(param == null || param.trim().isEmpty()) {
            Log.d("ZalviTiaCallManager",  "param is null or empty or Exception");
            listener.onResult(activity, RESULT_FAILED_EMPTY_B2B_PARAM, null);
            return false;
        }

        if (ZalviTiaClientManager.getInstance().isZalviTia()) {
            Log.d("ZalviTiaCallManager", "startOutgoingCallWhenHasB2BIds fail!! ZalviTiaClient ");
            listener.onResult(activity, RESULT_FAILED_MEET_US_MANAGER, null);
            return false;
        }

        String[] paramArr = param.split(",");
        // authKey, basedTm, mecId list
        if(paramArr.length < 3) {
            listener.onResult(activity, RESULT_FAILED_B2B_ARR_COUNT, null);
            return false;
        }

        if(paramArr[0].trim().isEmpty()) {
            listener.onResult(activity, RESULT_FAILED_B2B_AUTH_KEY, null);
            return false;
        }

        String authKey = ZalviTiaClientManager.getInstance().getAuthKey();
        if(authKey.equals(paramArr[0]) == false) {
            listener.onResult(activity, RESULT_FAILED_B2B_AUTH_KEY, null);
            return false;
        }

        if(paramArr[1].trim().isEmpty()) {
            listener.onResult(activity, RESULT_FAILED_B2B_BASED_TM, null);
            return false;
        }

        if(isTimeExpired(paramArr[1])) {
            listener.onResult(activity,  RESULT_FAILED_B2B_BASED_TM , null);
            return false;
        }


        ArrayList<String> temp = null;
        temp = new ArrayList<>();
        String numArr = null;

        // Every field from index 2 on is treated as a mecId, and blank fields are skipped.
        // Example: key,stamp,m1,,m2 yields [m1, m2].
        for(int i=2; i<paramArr.length; i++) {
            numArr = paramArr[i];
            if(numArr.trim().isEmpty()) {
                continue;
            }

            temp.add(numArr);
        }

        TrtcLog.debug("ZalviTiaCallManager", "startOutgoingCall has mecIdList : " + temp);
        TrtcLog.debug("ZalviTiaCallManager","startOutgoingCall has mecIdList size : " + temp.size());
        startCallByMecIds(activity, temp, listener);
        return true;
    }
    private boolean startCallWhenSessionId(Activity activity, CallResultListener listener) {
        Log.d("ZalviTiaCallManager", "startOutgoingCallWhenHasSessionId ");
        return false;
    }


    /**
     * Returns package/class of the connection service, or null when the constructor returned
     * early.
     */
    public String getComponentName() {
        TrtcLog.debug("ZalviTiaCallManager", "ZalviTiaCallManager getComponentName " + componentId);

        return componentId;
    }
/* 만든 Intent가 있는지 확인 1)액션이 STARt_VIDEO_CALL or START_GROUP_VIDEO_CALL 2)이벤트들이름인 기본값으로 넘어오는 uri인지 3) 쿼리파라미터가 있다면 */
    public boolean isZalviTiaIntent(Activity activity) {
        // Lets a caller decide whether to route the launch to startOutgoingCall. It returns true
        // for either call action, or for the app's custom scheme with one of the two B2B hosts and
        // a non-blank param query; the param is not converted or validated here.
        Intent intent = activity.getIntent();

        if("com.skt.prod.together.START_VIDEO_CALL".equals(intent.getAction())
            || "com.skt.prod.together.START_GROUP_VIDEO_CALL".equals(intent.getAction())) {
            return true;
        }

        Uri uri = intent.getData();

        if(uri != null
            && "meetusapp".equals(uri.getScheme())) {
            if("startvideocallforb2b".equals(uri.getHost())
                || "startvideocalfromgroupforb2b".equals(uri.getHost())) {
                String param = uri.getQueryParameter("param");
                if(param != null && param.trim().isEmpty() == false) {
                    return true;
                }
            }
        }


        return false;
    }

    /**
     * Called from the boot and package-added receivers. telecomManager stays null when the
     * singleton was built while either check failed, so registration is then skipped for the life
     * of the process.
     */
    public void registerPhoneAccount() {
        TrtcLog.debug("ZalviTiaCallManager", "ZalviTiaCallManager registerPhoneAccount start");
        int sdkInt = android.os.Build.VERSION.SDK_INT;
        if (sdkInt < Build.VERSION_CODES.Q ) {
            TrtcLog.debug("ZalviTiaCallManager", "ZalviTiaCallManager registerPhoneAccount not Support OS " + sdkInt);
            return;
        }

        if(OpenCommunicationPlatformUtil.isOpenPlatformSupported(context) == false){
            TrtcLog.debug("ZalviTiaCallManager", "ZalviTiaCallManager registerPhoneAccount not Support OCP(com.samsung.android.dialer.ocpsetting)");
            return;
        }

        if(telecomManager == null) {
            TrtcLog.debug("ZalviTiaCallManager", "ZalviTiaCallManager registerPhoneAccount mTelecomManager is null");
            return;
        }

        if (phoneAccount != null) {
            // Registering a handle that already exists replaces it, so repeated calls from the
            // receivers do not pile up accounts.
            telecomManager.registerPhoneAccount(phoneAccount);
        }
         if (secondPhoneAccount != null) {
             telecomManager.registerPhoneAccount(secondPhoneAccount);
        }

        TrtcLog.debug("ZalviTiaCallManager", "ZalviTiaCallManager registerPhoneAccount end");
    }

    /**
     * Entry point. The handlers are tried in order, and the first one that returns true ends the
     * chain. A handler also returns false after reporting a failure, so the next handler still
     * runs; the intent actions are the last resort and return nothing.
     */
    public void startOutgoingCall(Activity activity, CallResultListener listener) {

        TrtcLog.debug("ZalviTiaCallManager", "startOutgoingCall start");
        // 1순위  그룹세션 Id로 처리
        if(startCallWhenSessionId(activity, listener)){
            return;
        }

        // 2순위 Mecids(B2B)로 처리
        if(startCallWhenMecIds(activity, listener)){
            return;
        }

        // 3순위 그룹key(B2B)로 처리
        if(startCallWhenB2BGroupKey(activity, listener)) {
            return;
        }


        // 4순위 인텐트 데이터로 동작
        startCallFromIntent(activity, listener);

    }


    /**
     * Public, so it can also be called directly. Unlike startCallByMecIds, it does not check for a
     * running session before the lookup, only afterwards inside startGroupCall.
     */
    public void startCallForMecIds(Activity activity, ArrayList<String> mecIds, CallResultListener listener) {
        int networkState =NetworkUtils.getActiveNetworkType(activity);

        // TYPE_DUMMY from NetworkUtils is treated as no connection and fails before any lookup.
        if(networkState== ConnectivityManager.TYPE_DUMMY){
            listener.onResult(activity, RESULT_FAILED_INTERNET_DISCONNECT, null);
            return;

        }

        // ContactManager maps the mecIds to user ids, and every result of this path is reported
        // from inside this callback.
        ContactManager.getInstance().getUserIdList(mecIds, new ContactManager.UserIdListCallback() {
            @Override
            public void onResult(boolean result, List<MecUserId> userIdList) {
                if(result == false) {
                    listener.onResult(activity, RESULT_FAILED_INVALID_NETWORK_RESULT, null);
                    TrtcLog.debug("ZalviTiaCallManager", "startOutgoingCallForMecId fail!! API fail ");
                    return;
                }

                ArrayList<String> serverUidList = new ArrayList<>();

                if(userIdList != null) {
                    TrtcLog.debug("ZalviTiaCallManager", "startOutgoingCallForMecId add Server userIdList size : " + userIdList.size());

                    for(MecUserId adapter : userIdList ) {
                        serverUidList.add(adapter.userId);
                    }
                } else {
                    TrtcLog.debug("ZalviTiaCallManager", "startOutgoingCallForMecId add Server UIDs size : 0 ");
                }

                TrtcLog.debug("ZalviTiaCallManager", "startOutgoingCallForMecId startActivity total size " + serverUidList.size());

                // An empty mapping, including a null list from the server, reports
                // RESULT_FAILED_EMPTY_MEC_ID_FROM_SERVER with the original mecIds.
                if(serverUidList.size() == 0) {
                    listener.onResult(activity, RESULT_FAILED_EMPTY_MEC_ID_FROM_SERVER, mecIds);
                    return;
                }

                boolean hadCall = hasActiveGroupSession();
                // Success here is reported as RESULT_SUCCEEDED_WHEN_NETWORK_NORMAL (2) instead of
                // RESULT_SUCCEEDED (0), so the listener can tell this path apart.
                startGroupCall(activity, serverUidList,  listener, 1);
                if (hadCall == false) {
                    listener.onResult(activity, RESULT_SUCCEEDED_WHEN_NETWORK_NORMAL, mecIds);
                }
            }
        });
        TrtcLog.debug("ZalviTiaCallManager", "startOutgoingCall end");


    }

    /**
     * Combines ids already resolved from local contacts with ids the server returns for the
     * unresolved numbers. unknownList is what gets looked up, while numbers is only echoed back to
     * the listener.
     */
    public void startCallForUnknownNumbers(Activity activity, ArrayList<String> uidListFromContact, final ArrayList<String> numbers,
                                           ArrayList<String> unknownList,int outgoingType, CallResultListener listener) {
        int networkState =NetworkUtils.getActiveNetworkType(activity);

        if(networkState== ConnectivityManager.TYPE_DUMMY){
            listener.onResult(activity, RESULT_FAILED_INTERNET_DISCONNECT, null);
            return;

        }
        ContactManager.getInstance().getSubscriberListByNumbers(unknownList, new ContactManager.SubscriberListCallback() {
            @Override
            public void onResult(boolean result, List<Subscriber> subscriberList) {
                if(result == false) {
                    listener.onResult(activity, RESULT_FAILED_INVALID_NETWORK_RESULT, null);
                    TrtcLog.debug("ZalviTiaCallManager", "startOutgoingCallForUnknown fail!! API fail ");
                    return;
                }

                ArrayList<String> serverUidList = new ArrayList<>();

                // Local ids are added first, so they lead the call list ahead of the server
                // results.
                if(uidListFromContact != null) {
                    TrtcLog.debug("ZalviTiaCallManager", "startOutgoingCallForUnknown add Local UIDs size : " + uidListFromContact.size());
                    serverUidList.addAll(uidListFromContact);
                } else {
                    TrtcLog.debug("ZalviTiaCallManager", "startOutgoingCallForUnknown add Local UIDs size : 0 ");
                }

                if(subscriberList != null) {
                    TrtcLog.debug("ZalviTiaCallManager", "startOutgoingCallForUnknown add Server UIDs size : " + subscriberList.size());

                    for(Subscriber adapter : subscriberList ) {
                        // A subscriber is dropped when its userId is the literal UNKNOWN or its
                        // profile lacks a non-blank cid. Each accepted subscriber is first passed
                        // to createUnknownServiceContactWithMdn with its userId, cid, mdn and
                        // userType, then added as a call target.
                        if("UNKNOWN".equals(adapter.userId) || adapter.profile == null || adapter.profile.cid == null || adapter.profile.cid.trim().isEmpty()) {
                            TrtcLog.debug("ZalviTiaCallManager", "startOutgoingCallForUnknown UserId or Cid is Null ::  MDN = " + adapter.mdn);
                            continue;
                        }

                        SeoroContactDB.getInstance().createUnknownServiceContactWithMdn(adapter.userId, adapter.profile.cid, adapter.mdn, adapter.userType);
                        serverUidList.add(adapter.userId);
                    }
                } else {
                    TrtcLog.debug("ZalviTiaCallManager", "startOutgoingCallForUnknown add Server UIDs size : 0 ");
                }


                if(serverUidList.isEmpty()) {
                    TrtcLog.debug("ZalviTiaCallManager", "startOutgoingCallForUnknown fail!! uidList is null or empty");
                    // Example: a single dialled number with no local match and no usable
                    // subscriber gives uidListFromContact null and unknownList size 1, so the
                    // result is RESULT_FAILED_CANNOT_CALL_RESUSER (-2). A group with nothing
                    // resolved gets RESULT_FAILED_EMPTY_UID_ID_LIST (-4).
                    if(uidListFromContact == null && unknownList.size() == 1) {
                        listener.onResult(activity, RESULT_FAILED_CANNOT_CALL_RESUSER, numbers);
                    } else {
                        listener.onResult(activity, RESULT_FAILED_EMPTY_UID_ID_LIST, numbers);
                    }
                    return;
                }

                TrtcLog.debug("ZalviTiaCallManager", "startOutgoingCallForUnknown startActivity total size " + serverUidList.size());

                boolean hadCall = hasActiveGroupSession();
                startGroupCall(activity, serverUidList,  listener, outgoingType);
                if (hadCall == false) {
                    listener.onResult(activity, RESULT_SUCCEEDED, numbers);
                }
            }
        });


        TrtcLog.debug("ZalviTiaCallManager", "startOutgoingCall end");
    }
    /**
     * Receives every outcome. numbers is null for most failures; otherwise it carries the numbers,
     * mecIds or user ids the attempt was made with.
     */
    public interface CallResultListener{

        void onResult(Activity activity, int result, ArrayList<String> numbers);
    }

    /**
     * Failure codes are negative and distinct, covering -1 to -16 except -7; the success codes are
     * 0 and 2.
     */
    public static final int RESULT_FAILED_CANNOT_CALL_RESUSER = -2;
    public static final int RESULT_FAILED_EMPTY_UID_ID_LIST = -4;
    public static final int RESULT_FAILED_EMPTY_INTENT = -3;
    public static final int RESULT_FAILED_EMPTY_B2B_PARAM = -8;
    public static final int RESULT_FAILED_INVALID_NETWORK_RESULT = -5;
    public static final int RESULT_FAILED_ALREADY_HAVE_CALL = -6;
    public static final int RESULT_FAILED_B2B_AUTH_KEY = -10;
    public static final int RESULT_FAILED_B2B_BASED_TM = -11;
    public static final int RESULT_FAILED_EMPTY_MEC_ID = -12;
    public static final int RESULT_FAILED_B2B_GROUP_KEY = -14;
    public static final int RESULT_FAILED_B2B_ARR_COUNT = -9;
    public static final int RESULT_FAILED_EMPTY_MEC_ID_FROM_SERVER = -13;
    public static final int RESULT_FAILED_INVALID_NUMBER = -1;
    public static final int RESULT_FAILED_MEET_US_MANAGER = -15;
    public static final int RESULT_FAILED_INTERNET_DISCONNECT =-16;

    public static final int RESULT_SUCCEEDED_WHEN_NETWORK_NORMAL = 2;
    public static final int RESULT_SUCCEEDED = 0;

}
