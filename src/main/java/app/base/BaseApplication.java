/*
 * Application base that stores itself as a process-wide singleton in onCreate and passes
 * configuration changes on to registered listeners. The listener list is copied under configLock
 * before dispatch. Listeners therefore run outside the lock, and a listener may add or remove
 * entries without a ConcurrentModificationException. onTerminate calls the releaseResources hook
 * before the framework teardown.
 */
package app.base;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.os.Handler;
import androidx.multidex.MultiDexApplication;

import java.util.ArrayList;

import javax.annotation.concurrent.GuardedBy;

public class BaseApplication extends MultiDexApplication {
    /**
     * Stays null until onCreate runs, so getInstance returns null before that.
     */
    protected static BaseApplication instance;

    final Object configLock = new Object();

    @GuardedBy("mConfigListenerLock")
    ArrayList<ConfigurationListener> configListeners = new ArrayList<>();

    public static BaseApplication getInstance() {
        return instance;
    }

    public interface ConfigurationListener {
        void onConfigurationChanged(Configuration configuration);
    }

    /**
     * Subclasses override this to supply a tag. Logger.getLogTag caches the first non-null result,
     * so later changes in the override are not seen there.
     */
    public String getLogTag() {
        return "";
    }

    public void releaseResources() {
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);

        ArrayList<ConfigurationListener> listeners;
        synchronized (configLock) {
            listeners = new ArrayList<>(configListeners);
        }

        for (ConfigurationListener cl : listeners) {
            cl.onConfigurationChanged(configuration);
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void onCreate() {
        super.onCreate();

        instance = this;

        new Handler();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTerminate() {
        releaseResources();
        super.onTerminate();
    }
}
