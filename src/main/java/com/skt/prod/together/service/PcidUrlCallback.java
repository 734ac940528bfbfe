/*
 * Updates this user's PCID settings on the server after an access token arrives. A token failure
 * goes straight to postCallback with the token step's result code. A token success sends a
 * SetPcidRequest with the user id, the PCID, an optional password and the URL-password flag, and
 * leaves the reply to PcidUrlResponse.
 */
package com.skt.prod.together.service;

import android.text.TextUtils;

import com.skt.prod.together.service.api.pcid.SetPcidRequest;

// PCID 변경 요청
class PcidUrlCallback implements AccessTokenManager.TokenListener
{
    final PcidManager manager;
    final PcidManager.ResultCallback callback;
    final String pcid;
    final String password;
    final int urlUsePasswd;

    PcidUrlCallback(PcidManager manager, PcidManager.ResultCallback callback, String pcid, String password, int urlUsePasswd) {
        this.manager = manager;
        this.callback = callback;
        this.pcid = pcid;
        this.password = password;
        this.urlUsePasswd = urlUsePasswd;
    }

    @Override
    public void onResult(boolean success, String accessToken, int expiresIn, int resultCode)
    {
        if (success == false)
        {
            manager.postCallback(callback, false, resultCode);
            return;
        }

        final SetPcidRequest request = new SetPcidRequest();
        AuthManager.getInstance().fillAuthInfo(request, accessToken);
        request.body.userId = AuthManager.getInstance().getUserId();
        request.body.pcidInfo.pcid = pcid;
        // A null or empty password is not set on the request.
        if (!TextUtils.isEmpty(password))
            request.body.pcidInfo.password = password;
        // A negative flag keeps the current setting: -1 sends the stored URL_USE_PASSWD, or 0 if
        // none is stored. A value of 0 or more is sent as given.
        if (urlUsePasswd >= 0)
            request.body.pcidInfo.urlUsePasswd = urlUsePasswd;
        else
            request.body.pcidInfo.urlUsePasswd = manager.prefs.getInt("URL_USE_PASSWD", 0);

        ApiManager.getInstance().getApi().setPcid(request).enqueue(new PcidUrlResponse(this, resultCode));
    }
}
