/*
 * Delivers the result of a CID save to the caller's CidValidCallback. CidSaveCallback posts it to
 * the main thread, and it skips the call when no callback was given.
 */
package com.skt.prod.together.service;

class CidResultRunnable implements Runnable
{
    final CidSaveCallback owner;
    final boolean valid;

    CidResultRunnable(CidSaveCallback owner, boolean valid)
    {
        this.owner = owner;
        this.valid = valid;
    }

    @Override
    public void run()
    {
        if (owner.callback != null)
            owner.callback.onResult(valid);
    }
}
