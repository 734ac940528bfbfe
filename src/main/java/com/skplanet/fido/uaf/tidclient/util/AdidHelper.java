package com.skplanet.fido.uaf.tidclient.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.UUID;

/**
 * The advertising ID is fetched once per process and cached in static fields.
 */
public class AdidHelper {
    
    static String adid;
    public static String packageName;
    static boolean adidLoaded = false;
    
    /**
     * packageName is overwritten on every call. Once loaded, the cached result is returned at
     * once, and it is the generated UUID after a failed fetch. Until then, each call starts its own thread,
     * because adidLoaded is set only later on the main thread.
     */
    public static synchronized void fetchAdid(Context context, AdidCallback callback) {
        AdidHelper.packageName = context.getPackageName();
        
        if(adidLoaded) {
            if(callback != null) {
                callback.onAdidReceived(AdidHelper.adid);
            }
        } else  {
            DebugLog.logChunked("ADID", "SAVE ADID : " + PrefStore.getInstance(context).getAdid());
            new Thread(new AdidFetchTask(context, callback)).start();
        }
    }
    
    static class AdidFetchTask implements Runnable {
        final Context context;
        final AdidCallback callback;
        
        AdidFetchTask(Context context, AdidCallback callback) {
            this.context = context;
            this.callback = callback;
        }
        
        @Override
        public void run() {
            try {
                // This call blocks, so it runs on the worker thread. Any of the caught failures
                // leaves adid null.
                final AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
                AdidHelper.adid = info.getId();
            } catch(IOException | GooglePlayServicesNotAvailableException
                    | GooglePlayServicesRepairableException | NullPointerException ex) {
                AdidHelper.adid = null;
            }
            
            // The result is handed to the main looper, so adidLoaded, saving and the callback all
            // happen on the UI thread.
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new AdidPostRunnable(this));
        }
        
        static class AdidPostRunnable implements Runnable {
            final AdidFetchTask fetchTask;
            
            AdidPostRunnable(AdidFetchTask fetchTask) {
                this.fetchTask = fetchTask;
            }
            
            @Override
            public void run() {
                adidLoaded = true;
    
                DebugLog.logChunked("ADID", "GET ADID : " + AdidHelper.adid);
                saveAdid(fetchTask.context, AdidHelper.adid, fetchTask.callback);
            }
        }
    }
    
    /**
     * A null or empty adid is replaced by a random UUID. That UUID is persisted, passed to the
     * callback and written to the static field.
     */
    static void saveAdid(Context context, String adid, AdidCallback callback) {
        // If the advertising ID could not be fetched, generate a random one instead.
        if (TextUtils.isEmpty(adid)) {
            adid = UUID.randomUUID().toString();
            AdidHelper.adid = adid;
        }
        
        PrefStore.getInstance(context).saveAdid(adid);
        if(callback != null) {
            callback.onAdidReceived(adid);
        }
    }
    
    public interface AdidCallback {
        void onAdidReceived(String adid);
    }

}
