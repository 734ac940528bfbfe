/*
 * Keeps this user's PCID and its settings in a private SharedPreferences file and drives joining a
 * room by PCID. Fetching and updating go through AccessTokenManager and the PcidFetch and PcidUrl
 * callback classes, which store the server's PcidInfo with savePcid and report through
 * postCallback. encrypt and decryptPassword derive an AES key from a string-resource prefix plus a
 * PCID. Joining runs from handleDeepLink or joinWithPassword through canJoin, requestJoinInfo and
 * ensureNameThenJoin. It ends by adding either a password fragment or a requesting fragment to the
 * activity.
 */
package com.skt.prod.together.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import com.skt.prod.together.R;
import com.skt.prod.together.activity.view.InputNameDialog;
import com.skt.prod.together.application.TRTCGroupApplication;
import com.skt.prod.together.group.GroupSessionActivity;
import com.skt.prod.together.group.GroupSessionHandler;
import com.skt.prod.together.service.api.pcid.GetRoomInfoByPcidRequest;
import com.skt.prod.together.service.api.pcid.PcidInfo;
import com.skt.prod.together.service.api.pcid.RoomInfoResponse;
import com.skt.prod.together.utils.AndroidUtils;
import com.skt.trtc.TrtcLog;
import com.skt.trtc.utils.CommonUtils;
import com.skt.trtc.utils.ThreadUtils2;

import app.base.activity.BaseFragmentActivity;
import app.meldanix.MeldaNixPasswordFragment;
import app.meldanix.MeldaNixRequestingFragment;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class PcidManager
{
    private static final String TAG = "PcidManager";

    /**
     * The JVM initializes this holder, and so builds the single PcidManager, on the first call to
     * getInstance.
     */
    private static class InstanceHolder
    {
        private static final PcidManager instance = new PcidManager();
    }

    public static PcidManager getInstance()
    {
        return InstanceHolder.instance;
    }

    /**
     * Private preferences file holding PCID, PASSWORD, URL_USE_PASSWD and URL_STRING. savePcid
     * writes all four together and clear wipes them.
     */
    final SharedPreferences prefs;

    private PcidManager()
    {
        // The application instance from TRTCGroupApplication must exist before the first
        // getInstance call.
        prefs = getContext().getSharedPreferences("PcidManager", Context.MODE_PRIVATE);
    }


    // --------------------------------------------------------------------------------------------
    // d.PCID 발급, 저장 정리
    public interface ResultCallback
    {
        void onComplete(boolean success, int resultCode);
    }

    /**
     * A null callback drops the result. Otherwise onComplete is posted with
     * ThreadUtils2.runOnMainThread, whichever thread the token or network reply arrived on.
     */
    void postCallback(final ResultCallback callback, final boolean success, final int resultCode)
    {
        if (callback == null)
            return;

        ThreadUtils2.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                callback.onComplete(success, resultCode);
            }
        });
    }

    // PCID 정보를 서버에서 받아 저장
    public void fetchPcid(ResultCallback callback)   {
        TrtcLog.debug(TAG, "");
        // The token request is only the first step. PcidFetchCallback then sends the fetch, and
        // PcidFetchResponse saves the result.
        AccessTokenManager.getInstance().requestAccessToken(new PcidFetchCallback(this, callback));
    }

    public String getPcid() {
        // Returns "" when no PCID is stored, for example before the first fetch or after clear.
        return prefs.getString("PCID", "");
    }

    /**
     * Replaces all four stored values at once. PASSWORD is kept as received; decryptPassword reads
     * it back by Base64-decoding it and decrypting it with the stored PCID.
     */
    void savePcid(PcidInfo info) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("PCID", info.pcid);
        editor.putString("PASSWORD", info.password);
        editor.putInt("URL_USE_PASSWD", info.urlUsePasswd);
        editor.putString("URL_STRING", info.url);
        // apply updates the in-memory values immediately and writes to disk in the background, so
        // getPcid sees the new PCID right after this returns.
        editor.apply();
    }

    private Context getContext()
    {
        return TRTCGroupApplication.getInstance2();
    }

    /**
     * Builds an AES/CBC/PKCS5Padding cipher for the given mode, keyed from the pcid_prefix string
     * plus the PCID. It returns null for an empty PCID or when the cipher cannot be set up.
     */
    private Cipher createCipher(int mode, String pcid)
    {
        if (TextUtils.isEmpty(pcid)) {
            TrtcLog.error(TAG, "pcid is empty");
            return null;
        }

        String pcidBase = getContext().getString(R.string.pcid_prefix) + pcid;

        // 256bit 길이를 채워야 하므로, base 스트링을 채워준다.
        while (pcidBase.length() < 32) {
            // The empty check above guarantees a non-empty base, so the doubling ends. For
            // example, a 13-character base grows 13 → 26 → 52.
            pcidBase = pcidBase + pcidBase;
        }

        // The first 32 characters become the key, and the first 16 of those become the IV, so the
        // same PCID always gives the same key and IV. With single-byte characters this is a
        // 32-byte AES key and a 16-byte IV.
        String key  = pcidBase.substring(0, 32);
        String iv = key.substring(0, 16);
        SecretKeySpec spec = new SecretKeySpec(key.getBytes(), "AES");

        try
        {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(mode, spec, new IvParameterSpec(iv.getBytes(StandardCharsets.UTF_8)));
            return cipher;
        }
        catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidAlgorithmParameterException | InvalidKeyException e)
        {
            // Setup failures are logged and turned into null, which encrypt and decryptPassword
            // map to "".
            e.printStackTrace();
            TrtcLog.error(TAG, e.toString());
            return null;
        }
    }

    public void clear() {
        // Removes every stored value. Afterwards getPcid and getUrlString return "", and
        // usesPassword returns false.
        prefs.edit().clear().apply();
    }

    /**
     * Encrypts the UTF-8 bytes of plainText with the key for the PCID passed in, which need not be
     * the stored one, and returns Base64 text. Any failure yields "" instead of an exception.
     */
    public String encrypt(String plainText, String pcid)
    {
        try {
            Cipher cipher = createCipher(Cipher.ENCRYPT_MODE, pcid);
            if (cipher == null) {
                TrtcLog.error(TAG, "cipher is null");
                return "";
            }

            byte[] encrypted = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
            String result = com.google.android.gms.common.util.Base64Utils.encode(encrypted);
            TrtcLog.debug(TAG, "result: " + result);
            return result;
        }
        catch(BadPaddingException | IllegalBlockSizeException e)
        {
            TrtcLog.error(TAG, e.toString());
            e.printStackTrace();
            return "";
        }
    }

    public String decryptPassword() {
        try {
            String base64String = prefs.getString("PASSWORD", "");
            // Uses the stored PCID, so only data encrypted under that PCID's key decrypts. After
            // clear the PCID is empty, createCipher returns null, and the result is "".
            Cipher cipher = createCipher(Cipher.DECRYPT_MODE, getPcid());
            if (cipher == null) {
                TrtcLog.error(TAG, "cipher is null");
                return "";
            }
            byte[] base64Data = com.google.android.gms.common.util.Base64Utils.decode(base64String);
            return new String(cipher.doFinal(base64Data), StandardCharsets.UTF_8);
        } catch (BadPaddingException | IllegalBlockSizeException | NumberFormatException e) {
            e.printStackTrace();
            TrtcLog.error(TAG, e.toString());
            return "";
        }
    }


    // --------------------------------------------------------------------------------------------
    // 9자리 PCID 를 "xxx-xxx-xxx" 형태로 변환
    public String getFormattedPcid() {
        String pcid = prefs.getString("PCID", "");
        // Only a 9-character PCID is split into groups of three, so "123456789" becomes
        // "123-456-789". Any other length, including "", is returned unchanged.
        if (pcid.length() != 9) return pcid;

        String result = pcid.substring(0, 3);
        result += "-";
        result += pcid.substring(3, 6);
        result += "-";
        result += pcid.substring(6);
        return result;
    }



    // --------------------------------------------------------------------------------------------
    // PCID URL

    public String getUrlString() {
        return prefs.getString("URL_STRING", "");
    }

    public boolean usesPassword() {
        // True only when the stored flag is exactly 1; a missing flag reads as 0.
        return prefs.getInt("URL_USE_PASSWD", 0) == 1;
    }

    public void fetchRoomUrl(String password, int urlUsePasswd, final ResultCallback callback)
    {
        final String pcid = getPcid();
        // A PCID must already be stored, so fetchPcid has to succeed first. PcidUrlCallback
        // resends the stored PCID with the new password and flag, and a urlUsePasswd below 0 keeps
        // the stored flag.
        CommonUtils.assertCondition(pcid.isEmpty() == false);

        AccessTokenManager.getInstance().requestAccessToken(new PcidUrlCallback(this, callback, pcid, password, urlUsePasswd));
    }


    // --------------------------------------------------------------------------------------------
    // PCID Join

    public interface RoomInfoCallback {
        void onResult(int resultCode, String roomId, String masterUserId, String callTicket, String domain, String port);
    }

    /**
     * Posts the join outcome to the main thread. callback must not be null, because it is called
     * without a check.
     */
    private void notifyJoinResult(final RoomInfoCallback callback, final int resultCode, final String roomId, final String masterUserId, final String callTicket, final String domain, final String port)
    {
        ThreadUtils2.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                callback.onResult(resultCode, roomId, masterUserId, callTicket, domain, port);
            }
        });
    }

    public void requestJoinInfo(String pcid, String password, final RoomInfoCallback callback)
    {
        GetRoomInfoByPcidRequest request = new GetRoomInfoByPcidRequest();
        request.body.pcidInfo.pcid = pcid;
        // A null or empty password is left off the request. No access token is filled in here,
        // unlike in the fetch and update calls.
        if (!TextUtils.isEmpty(password))
            request.body.pcidInfo.password = password;
        ApiManager.getInstance().getApi().getRoomInfoByPcid(request).enqueue(new TServiceCallback<RoomInfoResponse>() {
            @Override
            public void handleError(retrofit2.Call<RoomInfoResponse> call, int statusCode) {
                // On an HTTP error the status code is reported as the result code and every room
                // field is null, so callers check the code before reading the fields.
                notifyJoinResult(callback, statusCode, null, null, null, null, null);
            }

            @Override
            public void handleSuccess(retrofit2.Call<RoomInfoResponse> call, retrofit2.Response<RoomInfoResponse> response) {
                int resultCode = response.body().header.retCode;
                if (resultCode != 0) {
                    notifyJoinResult(callback, resultCode, null, null, null, null, null);
                    return;
                }

                // Only retCode 0 carries room data. Domain and port are passed separately, and
                // ensureNameThenJoin joins them later.
                notifyJoinResult(callback, resultCode, response.body().body.roomInfo.roomId, response.body().body.roomInfo.masterUserId,
                        response.body().body.roomInfo.callTicket,
                        response.body().body.roomInfo.serverInfo.domain,
                        response.body().body.roomInfo.serverInfo.port);
            }
        });
    }


    // --------------------------------------------------------------------------------------------
    // PCID Parsing

    public interface JoinCallback
    {
        // 본인 방으로 바로 이동했거나 이름 입력이 취소됨
        void onStart();

        // 비번 입력받아도 됨
        void onPasswordOk();

        // 처리 실패; 에러 노출 등 처리
        void onFailed();

        // 입장 처리 완료
        void onFinished();
    }

    /**
     * Handles a room link: the PCID comes from the URI path, and an optional password comes from
     * the pwd query parameter. Without a password, the password fragment opens in JOIN mode. With
     * one, the password is checked with the server first, and the fragment opens only when
     * joinWithPassword reports onPasswordOk.
     */
    public void handleDeepLink(final BaseFragmentActivity activity, Uri data)
    {
        TrtcLog.debug(TAG, "activity: " + activity + ", uri: " + data);

        if (activity == null)
            return;

        // data must be non-null here, because parseRoomId reads its path without a check.
        final String pcidToJoin = parseRoomId(data);
        // canJoin may already have opened the user's own session or shown a busy toast. The null
        // callback means nothing further is reported.
        if (canJoin(activity, pcidToJoin, null) == false)
            return;

        String password = data.getQueryParameter("pwd");
        if (TextUtils.isEmpty(password)) {

            sendJoinMessage(activity, pcidToJoin);
        }
        else {
            // Only onPasswordOk does anything. A successful check goes straight into the room
            // through ensureNameThenJoin, and failures have already shown a dialog.
            joinWithPassword(activity, pcidToJoin, password, new JoinCallback() {
                @Override
                public void onStart() {
                }

                @Override
                public void onPasswordOk() {
                    sendJoinMessage(activity, pcidToJoin);
                }

                @Override
                public void onFailed() {
                }

                @Override
                public void onFinished() {
                }
            });
        }
    }


    /**
     * Checks the PCID and password through requestJoinInfo and routes the result. Code 0 continues
     * to ensureNameThenJoin, and 30027 calls onPasswordOk. 30026 and 30028 show
     * not_ongoing_meeting and call onFailed. Any other non-zero code shows connection_error and
     * calls onFailed.
     */
    public void joinWithPassword(final BaseFragmentActivity activity, final String pcidToJoin, String password, final  JoinCallback callback)
    {
        // This method is public, so it runs the canJoin check itself. callback must be non-null
        // for the result branches below.
        if (canJoin(activity, pcidToJoin, callback) == false)
            return;

        getInstance().requestJoinInfo(pcidToJoin, password, new PcidManager.RoomInfoCallback()
        {
            @Override
            public void onResult(int resultCode, String roomId, String masterUserId, String callTicket, String domain, String port) {
                TrtcLog.debug(TAG, "retCode: " + resultCode + ", roomId: " + roomId);

                if (resultCode != 0) {
                    switch (resultCode) {
                        case 30026:
                        case 30028:
                            AndroidUtils.showMessageDialog(activity, R.string.not_ongoing_meeting);
                            callback.onFailed();
                            break;

                        case 30027:
                            callback.onPasswordOk();
                            break;

                        default:
                            AndroidUtils.showMessageDialog(activity, R.string.connection_error);
                            callback.onFailed();
                            break;
                    }
                    return;
                }

                ensureNameThenJoin(activity, pcidToJoin, roomId, masterUserId,callTicket, domain, port, callback);
            }

        });
    }

    /**
     * Returns true only for a non-empty PCID that is not the user's own, while no group session
     * exists. The user's own PCID opens GroupSessionActivity and reports onStart. An active
     * session shows a toast and reports onFailed. Both of those cases return false so the caller
     * stops.
     */
    private boolean canJoin(BaseFragmentActivity activity, String pcidToJoin, JoinCallback callback)
    {
        if (TextUtils.isEmpty(pcidToJoin))
            return false;

        // 본인 입장 처리
        TrtcLog.debug(TAG, "pcidToJoin: " + pcidToJoin + ", myPcid: " + getPcid());

        if (TextUtils.equals(pcidToJoin, getPcid()))
        {
            GroupSessionActivity.startWithUsers(activity, null);

            if (callback != null)
                callback.onStart();

            return false;
        }

        if (GroupSessionHandler.getInstance().hasAnySession())
        {
            AndroidUtils.showShortToastRes(activity, R.string.cannot_connect_calling_another_device);

            if (callback != null)
                callback.onFailed();

            return false;
        }

        return true;
    }

    /**
     * A logged-in user joins at once. Otherwise the user is asked for a name, which is stored with
     * the guest suffix as ProfileManager's in-memory CID. onFinished is called before the
     * requesting fragment is added, and cancelling the dialog reports onStart.
     */
    private void ensureNameThenJoin(final BaseFragmentActivity activity, final String pcidToJoin, final String roomId, final String masterUserId, final String callTicket, final String domain, final String port, final JoinCallback callback) {

        // For example, domain "host" and port "443" give "host:443".
        final String serverAddress = domain + ":" + port;
        if (AuthManager.getInstance().isLoggedIn()) {
            callback.onFinished();

            sendRoomRequest(activity, roomId, serverAddress,callTicket, masterUserId, pcidToJoin);
            return;
        }

        final InputNameDialog inputNameDialog = new InputNameDialog(activity);
        inputNameDialog.setCallback(new InputNameDialog.InputNameCallback() {
            @Override
            public void onConfirm(String name) {
                // For example, "abc" becomes "abc(G)", where G is the localized guest string.
                name = name + "(" + getContext().getString(R.string.guest) + ")";
                ProfileManager.getInstance().setCidField(name);

                callback.onFinished();

                sendRoomRequest(activity, roomId, serverAddress,callTicket, masterUserId, pcidToJoin);
            }

            @Override
            public void onCancel() {
                callback.onStart();
            }

        });
        inputNameDialog.show();
    }

    /**
     * Opens the password screen in JOIN mode for the given PCID. No server call is made here.
     */
    private void sendJoinMessage(final BaseFragmentActivity activity, final String pcid)
    {
        MeldaNixPasswordFragment passwordFragment = new MeldaNixPasswordFragment();
        passwordFragment.setMode(MeldaNixPasswordFragment.PasswordMode.JOIN);
        passwordFragment.setPcidToJoin(pcid);
        BaseFragmentActivity.addStatic(activity, passwordFragment);
    }


    /**
     * Hands the room id, server address, call ticket and master user id to a
     * MeldaNixRequestingFragment added to the activity. The last argument receives the PCID being
     * joined.
     */
    private void sendRoomRequest(BaseFragmentActivity activity, String roomId, String serverAddress, String callTicket, String masterUserId, String myCid)
    {
        TrtcLog.debug(TAG, "");

        MeldaNixRequestingFragment fragment = new MeldaNixRequestingFragment();
        fragment.setRoomInfo(roomId, serverAddress,callTicket, masterUserId , myCid);
        activity.add(fragment);
    }

    /**
     * True for any URI whose path starts with /room/. A null URI or an empty path gives false.
     */
    public boolean isRoomUri(Uri uri) {
        if (uri == null)
            return false;

        String path = uri.getPath();
        if (TextUtils.isEmpty(path))
            return false;

        return path.startsWith("/room/");
    }

    private String parseRoomId(Uri uri) {
        String path = uri.getPath();
        if (TextUtils.isEmpty(path))
            return "";

        if (path.startsWith("/room/")) {
            // Removes every "room" substring and every slash, so "/room/123456789" becomes
            // "123456789" and "/room/ab/cd" becomes "abcd".
            return path.replace("room", "").replace("/", "");
        }
        else
            return "";
    }

}
