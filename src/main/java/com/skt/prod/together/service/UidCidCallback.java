/*
 * Receives the token result for looking up another user's CID. It passes that result, including
 * its result code, to a UidCidTask executed through BackgroundRunTask. The manager argument is not
 * kept.
 */
package com.skt.prod.together.service;

import com.skt.prod.together.activity.view.BackgroundRunTask;

// 그 아이디의 CID를 조회
class UidCidCallback implements AccessTokenManager.TokenListener
{
    final String uid;
    final ProfileManager.CidInfoCallback callback;

    UidCidCallback(ProfileManager manager, String uid, ProfileManager.CidInfoCallback callback)
    {
        this.uid = uid;
        this.callback = callback;
    }

    @Override
    public void onResult(boolean success, String accessToken, int expiresIn, int resultCode)
    {
        new BackgroundRunTask(new UidCidTask(this, success, accessToken, resultCode)).execute();
    }
}
