package com.skt.prod.together.service;

import com.skt.prod.together.application.TRTCGroupApplication;
import com.skt.trtc.EngineFactory;
import com.skt.trtc.TrtcLog;
import com.skt.trtc.utils.ThreadUtils2;

import f.c0;
import f.u;
import f.x;

/**
 * Each createService call builds a new HTTP client and replaces the stored one. cancelPendingCalls
 * therefore reaches only calls made through the most recent client.
 */
public class RetrofitFactory<T> {

    private x httpClient;
    private static final String TAG = "RetrofitFactory";

    public T createService(Class<T> serviceClass, String baseUrl) {

        if (TRTCGroupApplication.getServerType() == TRTCGroupApplication.ServerType.ALPHA) {
            TrtcLog.error(TAG,"REMOVE ME. untrustCreateOrGetService used");
        }

        x.b_2 b = new x.b_2();

        // Body-level logging and the extra interceptor are added only in debug mode.
        if (EngineFactory.debugMode) {
            f.j0.a_2 interceptor = new f.j0.a_2();
            interceptor.d(f.j0.a_2.a_3.BODY);

            b.a(new u() {

                @Override
                public c0 a(u.a_2 chain) {
                    return chain.e(chain.a().g().b());
                }
            });
            b.e().add(interceptor);
        }

        httpClient = b.b();

        i.m.b_2 builder = new i.m.b_2();
        builder.b(baseUrl);
        builder.a(i.p.a.a_2.d());
        builder.f(httpClient);
        return builder.d().d(serviceClass);
    }

    void cancelPendingCalls() {

        // Runs on a worker thread and does nothing if createService was never called.
        ThreadUtils2.runOnWorkerThread(new Runnable() {

            @Override
            public void run() {
                if (httpClient != null) {
                    TrtcLog.info(TAG,"");
                    httpClient.i().d();
                }
            }

        });
    }
}
