/*
 * Sentry scope callback bound to one GroupSession at construction; each run passes that session
 * and the given scope to GroupSessionHandler.updateSentryWithSession.
 */
package com.skt.prod.together.group;

import com.skt.trtc.session.GroupSession;

import io.sentry.IScope;
import io.sentry.ScopeCallback;

public final class SessionScopeCallback implements ScopeCallback {
    public final GroupSession session;

    public SessionScopeCallback(GroupSession groupSession) {
        this.session = groupSession;
    }

    @Override
    public final void run(IScope scope) {
        GroupSessionHandler.updateSentryWithSession(this.session, scope);
    }
}
