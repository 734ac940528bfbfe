/*
 * Keeps one process-wide ZalviTiaClient and a shared Handler. initialize builds the client on the
 * first call and returns that same object on every later call. getInstance returns null until
 * initialize has run.
 */
package zalvitia.client;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import app.ui.BaseActivity;
import app.util2.Logger;

public class ZalviTiaClientHolder {
    @SuppressLint("StaticFieldLeak")
    private static ZalviTiaClient instance;
    private static final Handler mainHandler = new Handler();

    static Handler getMainHandler() {
        return mainHandler;
    }

    public static ZalviTiaClient getInstance() {
        return instance;
    }

    public static ZalviTiaClient initialize(final Context context) {
        Logger.log("ZalviTiaClient", "initialize context:" + context);
        if (instance == null) {
            // instance must be set before applyServerUrls runs, because getServerType reads its
            // preferences through getInstance().getContext().
            instance = new ZalviTiaClientInterfaceImpl(context);
            BaseActivity.setHandler(mainHandler);
            ServerConfig.applyServerUrls();
        }
        return instance;
    }
}
