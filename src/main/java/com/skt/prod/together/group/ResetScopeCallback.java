/*
 * Stateless Sentry scope callback, shared through INSTANCE, that hands each scope it runs on to
 * GroupSessionHandler.resetSentry.
 */
package com.skt.prod.together.group;

import io.sentry.IScope;
import io.sentry.ScopeCallback;

public final class ResetScopeCallback implements ScopeCallback {
    public static final ResetScopeCallback INSTANCE = new ResetScopeCallback();

    private ResetScopeCallback() {
    }

    @Override
    public final void run(IScope scope) {
        GroupSessionHandler.resetSentry(scope);
    }
}
