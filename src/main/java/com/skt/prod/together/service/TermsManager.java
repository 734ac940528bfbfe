/*
 * Fetches the service-terms list from the server, caches it, and answers whether the user still
 * has to agree to required terms. checkServiceTerms is the entry point: with a nonzero authId it
 * first obtains an access token, then requestServiceTerms sends a request tagged with the current
 * service's account type and reports through TermsCallback. The reply fills resultCode,
 * serviceTerms and termsList, and the terms version goes to encrypted preferences. checkAgreeData,
 * getAgreedTerms and findCurrentTerm read that state later, so they expect a check to have run
 * first, and reset clears the cache so the next check asks the server again.
 */
package com.skt.prod.together.service;

import com.skt.prod.together.application.EncryptedPreferenceManager;
import com.skt.prod.together.service.api.GetServiceTermsRequest;
import com.skt.prod.together.service.api.GetServiceTermsResponse;
import com.skt.prod.together.service.api.ServiceTerms;
import com.skt.trtc.TrtcLog;
import com.skt.trtc.utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;

public class TermsManager {
    /**
     * Read when the singleton is constructed, so AuthManager must be usable before
     * TermsManager.getInstance is first called.
     */
    private final EncryptedPreferenceManager prefs = AuthManager.getInstance().getPrefs();
    /**
     * Cached list from the last reply that carried a non-empty list. While it is non-null,
     * requestServiceTerms sends nothing. reset sets it back to null.
     */
    private List<ServiceTerms> serviceTerms = null;
    /**
     * Refers to the same list as serviceTerms after a fetch and is the list findCurrentTerm scans.
     * reset does not touch it.
     */
    private List<ServiceTerms> termsList = null;
    /**
     * Set from body.result on a successful reply, or to 2 in handleError. checkAgreeData branches
     * on it.
     */
    private int resultCode = 0;
    /**
     * Only written through setAuthorized and reset. Nothing in this class derives it from the
     * terms.
     */
    private boolean authorized = false;

    private TermsManager() {
    }

    /**
     * The returned code is the serviceTermsType that findCurrentTerm searches for. An unlisted
     * service type trips the assertion and then falls back to the ZALVITIA code, 101.
     */
    private int getClientTypeCode() {
        ZalviTiaClientManager.ServiceType serviceType = ZalviTiaClientManager.getInstance().getServiceType();
        switch (serviceType) {
            case ZALVITIA:
                return 101;
            case SCHOOL_GWANGJU:
                return 301;
            case CORPORATE_DOUZONE:
                return 501;
            default:
                CommonUtils.assertCondition(false);
                return 101;
        }
    }

    public static TermsManager getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Callback modes used here: 3 means agreement is needed or a list is already cached, 0 means
     * go on, and 2 with isSuccess false means the server rejected the call or the payload was
     * incomplete.
     */
    private void requestServiceTerms(final String accessToken, final TermsCallback callback) {
        TrtcLog.info("TermsManager", "getServiceTerms accessToken : " + (accessToken == null ? null : "***"));
        GetServiceTermsRequest req = new GetServiceTermsRequest();
        AuthManager.getInstance().fillAuthInfo(req, accessToken);
        String userId = AuthManager.getInstance().getUserId();
        // The user id is sent as null rather than the placeholder string "UNKNOWN".
        if("UNKNOWN".equals(userId)) {
            req.body.userId = null;
        } else {
            req.body.userId = userId;
        }
        applyServiceType(req);
        // The request is already built at this point, but when a list is cached nothing is sent
        // and the caller gets (true, 3) at once.
        if(serviceTerms != null) {
            TrtcLog.info("TermsManager", "getServiceTerms ServiceTermsParamList is exist ");
            callback.onResult(true, 3);
            return;
        }

        ApiManager.getInstance().getApi().getServiceTerms(req).enqueue(new TServiceCallback<GetServiceTermsResponse>() {
            @Override
            public void handleError(retrofit2.Call<GetServiceTermsResponse> call, int errorCode) {
                TrtcLog.debug("TermsManager", "getServiceTerms API 호출의 실패가 발생 되었습니다. ");
                resultCode = 2;
                callback.onResult(true, 0);
            }

            @Override
            public void handleSuccess(retrofit2.Call<GetServiceTermsResponse> call, retrofit2.Response<GetServiceTermsResponse> response) {
                // A nonzero header retCode means the server rejected the call, and no body field
                // is read.
                if(response.body().header.retCode != 0) {
                    callback.onResult(false, 2);
                    return;
                }
                if(response.body().body == null) {
                    TrtcLog.debug("TermsManager", "getServiceTerms body 가 null 입니다. " + response.body().body);
                    callback.onResult(false, 2);
                    return;
                }

                TrtcLog.debug("TermsManager", "getServiceTerms RESULT " + response.body().body.result);
                // Stored before the list checks below, so a reply whose list is missing or empty
                // still updates resultCode and the saved version.
                resultCode = response.body().body.result;

                TrtcLog.debug("TermsManager", "getServiceTerms VERSION " + response.body().body.version);
                String termsVersion = response.body().body.version;
                prefs.putString2("TERMS_VERSION", termsVersion);

                TrtcLog.debug("TermsManager", "getServiceTerms 약관이 변경되어 약관 정보를 수집합니다. ");

                if(response.body().body.serviceTermsList == null) {
                    TrtcLog.debug("TermsManager", "getServiceTerms SERVICE_TERMS_LIST 가 null 입니다. " + response.body().body.serviceTermsList);
                    callback.onResult(false, 2);
                    return;
                }

                if (response.body().body.serviceTermsList.isEmpty()) {
                    TrtcLog.debug("TermsManager", "getServiceTerms SERVICE_TERMS_LIST 가 Empty 입니다. " + true);
                    callback.onResult(false, 2);
                    return;
                }

                serviceTerms = response.body().body.serviceTermsList;
                termsList = serviceTerms;

                TrtcLog.debug("TermsManager", "getServiceTerms SERVICE_TERMS_LIST으 개수는 " + serviceTerms.size() + " 입니다.");

                // Only result 1 (terms changed) needs the per-term scan, and the first new or
                // changed required term decides mode 3. Example for ZALVITIA: [type 150 changeFlag
                // 0, type 200 changeFlag 1] gives needAgree false and mode 0, while [type 150
                // changeFlag 2] gives mode 3.
                if (resultCode == 1) { //약관변경
                    boolean needAgree = false;
                    for (ServiceTerms terms : serviceTerms) {
                        if (terms.changeFlag == 1 || terms.changeFlag == 2) { //New, Changed
                            boolean required = isRequiredTerm(terms.serviceTermsType);
                            if (required) {
                                TrtcLog.debug("TermsManager", "checkAgreeData [" + terms.title + "]은 필수 약관 입니다.");
                                needAgree = true;
                                break;
                            } else {
                                TrtcLog.debug("TermsManager", "checkAgreeData [" + terms.title + "]은 선택 약관 입니다. 체크 통과 합니다.");
                            }
                        } else { //None
                            TrtcLog.debug("TermsManager", "checkAgreeData [" + terms.title + "]은 이미 동의한 약관 입니다.  체크 통과 합니다.");
                        }
                    }
                    if (needAgree) {
                        callback.onResult(true, 3);
                        return;
                    } else {
                        callback.onResult(true, 0);
                        return;
                    }
                } else {
                    TrtcLog.debug("TermsManager", "getServiceTerms 약관이 변경되지 않아 다음으로 진행 합니다. ");
                    callback.onResult(true, 0);
                }
            }
        });
    }

    /**
     * A term is required when its type falls below the next hundred boundary for the service. For
     * ZALVITIA, 150 is required and 200 is optional. For SCHOOL_GWANGJU, 301 is required and 401 is
     * optional.
     */
    public static boolean isRequiredTerm(int serviceTermsType) {
        ZalviTiaClientManager.ServiceType serviceType = ZalviTiaClientManager.getInstance().getServiceType();
        switch (serviceType) {
            case ZALVITIA:
                return serviceTermsType < 200;
            case SCHOOL_GWANGJU:
                return serviceTermsType < 400;
            case CORPORATE_DOUZONE:
                return serviceTermsType < 600;
            default:
                CommonUtils.assertCondition(false);
                return serviceTermsType < 200;
        }
    }

    /**
     * Maps the service type to accountType 0, 1 or 2. An unlisted type trips the assertion and
     * leaves accountType as the request was created.
     */
    private void applyServiceType(GetServiceTermsRequest req) {
        ZalviTiaClientManager.ServiceType serviceType = ZalviTiaClientManager.getInstance().getServiceType();
        switch (serviceType) {
            case ZALVITIA:
                req.body.accountType = 0;
                break;
            case SCHOOL_GWANGJU:
                req.body.accountType = 1;
                break;
            case CORPORATE_DOUZONE:
                req.body.accountType = 2;
                break;
            default:
                CommonUtils.assertCondition(false);
                break;
        }
    }

    /**
     * Fetches a token only when an authId exists. If the token request fails, the caller gets
     * (false, 1) and the terms API is not called.
     */
    public void checkServiceTerms(final TermsCallback callback) {
        TrtcLog.info("TermsManager", "getServiceTerms authId : " + AccessTokenManager.getInstance().getAuthId());
        if(AccessTokenManager.getInstance().getAuthId() != 0) {
            TrtcLog.info("TermsManager", "getServiceTerms Auth ID가 존재하여 Access Token 요청 후 GetServiceTerms을 진행 합니다.");
            AccessTokenManager.getInstance().requestAccessToken(new AccessTokenManager.TokenListener() {
                @Override
                public void onResult(boolean isSuccess, String accessToken, int authId, int result) {
                    if (isSuccess) {
                        TrtcLog.info("TermsManager", "getServiceTerms Access Token 수행하여 서비스 약관을 확인 합니다.");
                        requestServiceTerms(accessToken, callback);
                    } else {
                        TrtcLog.info("TermsManager", "getServiceTerms Access Token 수행 실패 하였습니다.");
                        callback.onResult(false, 1);
                    }
                }
            });
        }else{
            TrtcLog.info("TermsManager", "getServiceTerms Auth ID가 존재하지 않아 GetServiceTerms를 바로 진행 합니다.");
            requestServiceTerms(null, callback);
        }
    }

    /**
     * Scans termsList for the entry whose serviceTermsType equals getClientTypeCode(); for
     * SCHOOL_GWANGJU that is 301. Returns null when nothing matches. It iterates termsList
     * directly, so a list must have been fetched first.
     */
    public ServiceTerms findCurrentTerm() {
        List<ServiceTerms> serviceTerms = termsList;
        int clientTypeCode = getClientTypeCode();
        for(ServiceTerms terms: serviceTerms) {
            if(terms.serviceTermsType == clientTypeCode) {
                return terms;
            }
        }
        return null;
    }

    public List<ServiceTerms> getServiceTerms() {
        return serviceTerms;
    }

    /**
     * Builds copies that hold only type, version and agreeYn. It returns null as soon as a
     * required term has agreeYn other than 1, so it never returns a partial list. Example for
     * ZALVITIA: [150 agreeYn 1, 200 agreeYn 0] yields two copies, while [150 agreeYn 0] yields
     * null.
     */
    public List<ServiceTerms> getAgreedTerms() {
        List<ServiceTerms> agreeTerms = new ArrayList<>();
        for(ServiceTerms terms: serviceTerms) {
            ServiceTerms newTerm = new ServiceTerms();
            newTerm.serviceTermsType = terms.serviceTermsType;
            newTerm.termsVersion = terms.termsVersion;
            newTerm.agreeYn = terms.agreeYn;
            if(isRequiredTerm(terms.serviceTermsType) && terms.agreeYn != 1) {
                return null;
            }
            agreeTerms.add(newTerm);
        }
        return agreeTerms;
    }

    /**
     * Returns the version saved by the last reply that reached the version step, or null if none
     * was saved.
     */
    public String getTermsVersion() {
        return prefs.getString2("TERMS_VERSION", null);
    }

    /**
     * Repeats the per-term scan of requestServiceTerms against cached state. It returns false
     * before any check, true when resultCode is 2, and otherwise false only when a required term
     * is new or changed.
     */
    public boolean checkAgreeData() {
        if(resultCode == 0){ //0:약관 미체크, 1:약관 변경, 2:이미동의
            TrtcLog.debug("TermsManager", "checkAgreeData 약관을 체크하지 않았습니다.");
            return  false;
        }else if(resultCode == 2){
            TrtcLog.debug("TermsManager", "checkAgreeData 약관이 이미 동의 되었습니다.");
            return  true;
        }

        for(ServiceTerms terms: serviceTerms) {
            if (terms.changeFlag == 1 || terms.changeFlag == 2) { //New, Changed
                boolean required = isRequiredTerm(terms.serviceTermsType);
                if (required) {
                    TrtcLog.debug("TermsManager", "checkAgreeData [" + terms.title + "]은 필수 약관 입니다.");
                    return false;
                } else {
                    TrtcLog.debug("TermsManager", "checkAgreeData [" + terms.title + "]은 선택 약관 입니다. 체크 통과 합니다.");
                }
            } else { //None
                TrtcLog.debug("TermsManager", "checkAgreeData [" + terms.title + "]은 이미 동의한 약관 입니다.  체크 통과 합니다.");
            }
        }
        return true;
    }

    public boolean isAuthorized() {
        return authorized;
    }



    /**
     * Clears authorized, serviceTerms and resultCode so the next checkServiceTerms fetches again.
     * termsList and the saved TERMS_VERSION keep their values.
     */
    public void reset() {
        TrtcLog.debug("TermsManager", "");
        authorized = false;
        serviceTerms = null;
        resultCode = 0;
    }

    public void setAuthorized(boolean authorized) {
        this.authorized = authorized;
    }

    /**
     * mode gives the outcome: 0 proceed, 1 token failure, 2 rejected call or incomplete payload, 3
     * agreement required.
     */
    public interface TermsCallback {
        void onResult(boolean isSuccess, int mode);
    }

    private static class InstanceHolder {
        private static final TermsManager instance = new TermsManager();
    }
}
