/*
 * Merges each incoming result map into a shared extra-result map and passes it to the subclass's
 * onCompleted. When a ResultHolder has supplied a context, it first builds a list of login-ID
 * maps, filtered by each token's real-name flag. Tokens come either from the incoming result under
 * sso_login_id_list (server request type) or from the local DB handler. The ResultHolder must be
 * created before onResult runs; without it mContext stays null and only the merge happens.
 */
package tid.sktelecom.ssolib.callback;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tid.sktelecom.ssolib.SSOInterface;
import tid.sktelecom.ssolib.common.SsoLog;
import tid.sktelecom.ssolib.db.SharedPrefStorage;
import tid.sktelecom.ssolib.model.SSOToken;

/**
 * 기능 추가 콜백 이다.
 * DB에 있는 로그인아이디 정보를 이 콜백을 통해 전달한다.
 */
public abstract class AddedResultCallback implements SSOInterface.ResultCallback {

    /**
     * Selects the token source in onResult: SERVER_SSO_LOGIN_ID_LIST reads tokens from the
     * incoming result, and any other value, null included, reads the local DB.
     */
    public enum RequestType {
        SSO_LOGIN_ID_LIST,
        SERVER_SSO_LOGIN_ID_LIST
    }

    Context mContext;
    boolean isRealName;
    private List<Map<String,String>> resultTokenList;

    HashMap<String, Object> extraResult = new HashMap<String, Object>();

    private final String SSO_LOGIN_ID_LIST = "sso_login_id_list";
    private final String SSO_LOGIN_ID = "sso_login_id";
    private final String SSO_REAL_YN = "sso_real_yn";

    RequestType requestType;

    // 자기자신 콜백 구현 추상 메서드
    abstract public void onCompleted(HashMap<String, Object> extraResult);

    @Override
    public void onResult(HashMap<String, String> result) {

        // setExtraResult may have stored null, so a fresh map is created before merging.
        if (null == extraResult) {
            extraResult = new HashMap<String, Object>();
        }

        // 전달받은 결과값을 extraResult에 함께 담는다.
        for (String key : result.keySet()) {
            extraResult.put(key, result.get(key));
        }

        if (mContext != null) {

            // Rebuilt on each call so entries from an earlier result do not carry over.
            resultTokenList = new ArrayList<>();
            List<SSOToken> tokenList;

            // 현재 문서에서 사용 하기 위해 shared pref에 저장된 지원 타입값을 가져온다.
            SharedPrefStorage pref = new SharedPrefStorage(mContext);
            // This visible type chooses among the real-name branches below: "S1" keeps only
            // real-name accounts and "S2" keeps both kinds.
            String type = pref.getDecrypted( "PREF_VISIBLE_TYPE", "");

            if (RequestType.SERVER_SSO_LOGIN_ID_LIST == requestType) {

                // The stored value must be a List whose entries are used as SSOToken; the same key
                // is overwritten further down with the filtered list of string maps.
                tokenList = (List<SSOToken>) extraResult.get(SSO_LOGIN_ID_LIST);
            }
            else {

                // 토큰리스트를 가져온다.
                tokenList = SSOInterface.getDBHandler(mContext).getTokenList();
            }

            if (tokenList != null) {

                int realAccountCount = 0;
                int others = 0;

                // A null entry counts under others but is skipped by addAccount, so tokens [Y,
                // null] take the mixed-account branches and can yield only the real-name entry.
                for (int i = 0; i < tokenList.size(); i++) {
                    if (tokenList.get(i) != null && "Y".equalsIgnoreCase(tokenList.get(i).getRealYN())) {
                        realAccountCount++; // 실명 계정 갯수를 집계 한다.
                    } else {
                        others++;
                    }
                }

                // 계정리스트중 실명계정이 없거나 계정리스트에 다른 계정이 아예 없는 경우
                if (realAccountCount == 0 || others == 0) {

                    // 실명 계정이 있으면 추가한다.
                    if (realAccountCount > 0) {
                        addAccount( tokenList, "Y");
                    }

                    // 다른 계정이 있으면 추가한다.
                    if (others > 0) {
                        addAccount(tokenList, "N");
                    }

                } else if (isRealName && type.equalsIgnoreCase("S2")) { // 실명 계정 + 다른 계정 지원(S2)일 때

                    // 전체계정리스트중
                    // 실명 계정이 있는경우는 '실명', 다른 계정이 있는경우는 '다른'계정리스트를 생성한다.
                    if (realAccountCount > 0) {
                        addAccount( tokenList, "Y");
                    }

                    if (others > 0) {
                        addAccount( tokenList, "N");
                    }

                } else if (isRealName && type.equalsIgnoreCase("S1")) { // 실명 계정만 지원(S1)일 때
                    if (realAccountCount > 0) {
                        addAccount(tokenList, "Y");
                    }
                } else if (!isRealName) { // 실명 요청이 아닐 때
                    if (realAccountCount > 0) {
                        addAccount(tokenList, "Y");
                    }
                    if (others > 0) {
                        addAccount( tokenList, "N");
                    }
                }

                // Stored even when empty, replacing any earlier value under this key.
                extraResult.put(SSO_LOGIN_ID_LIST, resultTokenList);
            }
        }
        // Reached on every path, with or without a context.
        this.onCompleted(extraResult);
    }

    /**
     * 해당 계정을 추가하는 메서드 입니다.
     */
    private void addAccount(List<SSOToken> allTokens, final String realNameYn) {
        // Keeps the source list's order within each flag group.
        for (SSOToken token : allTokens) {
            if (token != null && realNameYn.equalsIgnoreCase(token.getRealYN())) {
                resultTokenList.add(addSSOToken(token));
            }
        }
    }

    /**
     * Maps a token to the two keys callers read; returns null only for a null token.
     */
    private HashMap<String, String> addSSOToken(SSOToken token) {
        HashMap<String, String> mapResult = null;

        if (token != null) {
            // 키값 변경
            mapResult = new HashMap<String, String>();
            mapResult.put(SSO_LOGIN_ID, token.getLoginID());
            mapResult.put(SSO_REAL_YN, token.getRealYN());

            SsoLog.debug(SsoLog.getTag(), "sso_login_id:" + token.getLoginID() +
                    ", real_name_yn:" + token.getRealYN());
        }

        return mapResult;
    }

    /**
     * Constructing this inner object writes the outer callback's context, request type and
     * real-name flag, which enables the token-list step in onResult.
     */
    public class ResultHolder {

        public ResultHolder(Context context, RequestType requestType,
                            boolean isRealName) {
            mContext = context;

            AddedResultCallback.this.requestType = requestType;
            AddedResultCallback.this.isRealName = isRealName;
        }

        public void setExtraResult(HashMap<String, Object> param) {
            extraResult = param;
        }
    }

}
