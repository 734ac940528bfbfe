/*
 * Continues the MDN CID lookup after the token step. With a token, and only when isNotZalviTiaUser
 * is true, it requests the profile for the stored USER_ID and hands the reply to MdnCidResponse.
 * In every other case it reports false to the caller directly, without posting to the main thread.
 */
package com.skt.prod.together.service;

import com.skt.prod.together.service.api.GetProfileRequest;
import com.skt.trtc.TrtcLog;

class MdnCidTask implements Runnable
{
    final MdnCidCallback owner;
    final boolean success;
    final String accessToken;

    MdnCidTask(MdnCidCallback owner, boolean success, String accessToken) {
        this.owner = owner;
        this.success = success;
        this.accessToken = accessToken;
    }

    // MDN 뒤 3자리를 CID 로 등록
    void checkCidFromMdn(final ProfileManager.CidValidCallback callback) {
        String mdn = AuthManager.getInstance().getMyMdn();
        TrtcLog.error("ProfileManager", "mdn: " + mdn);
        // The MDN needs more than three characters, so "12345" yields CID "345". A null or shorter
        // MDN does nothing, and the callback is never called.
        if (mdn != null && mdn.length() > 3) {
            String cid = mdn.substring(mdn.length() - 3);
            owner.manager.checkCid(cid, callback);
        }
    }

    @Override
    public void run()
    {
        if (success)
        {
            if (ZalviTiaClientManager.getInstance().isNotZalviTiaUser())
            {
                final GetProfileRequest request = new GetProfileRequest();
                AuthManager.getInstance().fillAuthInfo(request, accessToken);
                request.body.userId = owner.manager.prefs.getString2("USER_ID", "UNKNOWN");
                ApiManager.getInstance().getApi().getProfile(request).enqueue(new MdnCidResponse(this));
            }
            else
            {
                owner.callback.onResult(false);
            }
        }
        else
        {
            owner.callback.onResult(false);
        }
    }
}
