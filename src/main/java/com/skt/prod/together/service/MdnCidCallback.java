/*
 * Receives the access-token result for an MDN-based CID lookup. It passes the outcome, success or
 * failure, to a MdnCidTask executed through BackgroundRunTask, and that task decides what happens
 * next.
 */
package com.skt.prod.together.service;

import com.skt.prod.together.activity.view.BackgroundRunTask;

// MDN 으로 CID 조회
class MdnCidCallback implements AccessTokenManager.TokenListener
{
    final ProfileManager manager;
    final ProfileManager.CidValidCallback callback;

    MdnCidCallback(ProfileManager manager, ProfileManager.CidValidCallback callback)
    {
        this.manager = manager;
        this.callback = callback;
    }

    @Override
    public void onResult(boolean success, String accessToken, int expiresIn, int resultCode)
    {
        new BackgroundRunTask(new MdnCidTask(this, success, accessToken)).execute();
    }
}
