/*
 * Builds Retrofit service proxies that use Gson for bodies and deliver callbacks on the main
 * thread, and can cancel the calls still queued or running on its client. Each createService call
 * makes a new OkHttpClient and overwrites httpClient. So cancelPendingCalls reaches only the
 * client from the latest createService.
 */
package com.skt.prod.together.service;

import android.os.Handler;
import android.os.Looper;

import com.skt.prod.together.application.TRTCGroupApplication;
import com.skt.trtc.EngineFactory;
import com.skt.trtc.TrtcLog;
import com.skt.trtc.utils.ThreadUtils2;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitFactory<T> {

    private OkHttpClient httpClient;
    private static final String TAG = "RetrofitFactory";

    public T createService(Class<T> serviceClass, String baseUrl) {

        // On the ALPHA server type this only logs an error; the service is built the same way.
        if (TRTCGroupApplication.getServerType() == TRTCGroupApplication.ServerType.ALPHA) {
            TrtcLog.error(TAG,"REMOVE ME. untrustCreateOrGetService used");
        }

        OkHttpClient.Builder b = new OkHttpClient.Builder();

        // In debug mode a pass-through interceptor runs first and rebuilds the request unchanged.
        // The logger runs after it and writes full headers and bodies.
        if (EngineFactory.debugMode) {
            HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
            interceptor.setLevel(HttpLoggingInterceptor.Level.BODY);

            b.addInterceptor(new Interceptor() {

                @Override
                public Response intercept(Interceptor.Chain chain) throws java.io.IOException {
                    return chain.proceed(chain.request().newBuilder().build());
                }
            });
            b.interceptors().add(interceptor);
        }

        httpClient = b.build();

        Retrofit.Builder builder = new Retrofit.Builder();
        builder.baseUrl(baseUrl);
        builder.addConverterFactory(GsonConverterFactory.create());
        builder.client(httpClient);
        // Replies reach the callers on the main thread, as retrofit does on Android by itself.
        builder.callbackExecutor(new Handler(Looper.getMainLooper())::post);
        return builder.build().create(serviceClass);
    }

    void cancelPendingCalls() {

        // The cancel runs on a worker thread. Before any createService the field is null and
        // nothing happens.
        ThreadUtils2.runOnWorkerThread(new Runnable() {

            @Override
            public void run() {
                if (httpClient != null) {
                    TrtcLog.info(TAG,"");
                    httpClient.dispatcher().cancelAll();
                }
            }

        });
    }
}
