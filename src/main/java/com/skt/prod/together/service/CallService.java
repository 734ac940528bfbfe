package com.skt.prod.together.service;

import com.skt.prod.together.group.TRTCGroupSessionService;

/**
 * The ongoing call's service as the call screen holds it (while TrtcConfig.callServiceEnabled is
 * on): disconnect lets the service and its ongoing-call notification go.
 */
public class CallService {
    public void disconnect() {
        TRTCGroupSessionService.getInstance().cancelCallNotification();
    }
}
