/*
 * Binds to an external service found by intent action. Once connected, it registers for
 * global-button and setting-drawer broadcasts and sends a raw binder transaction carrying this
 * object's token and package name. create starts the bind at once, and the caller's DeviceCallback
 * hears of connection, disconnection, a matching button key event and a drawer "block" state. In
 * onServiceConnected, order matters: remoteBinder is set first, then the receiver is registered,
 * the transaction is sent, the callback runs and connected becomes true. The same receiver object
 * is unregistered on disconnect.
 */
package speaker.device;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;
import android.view.KeyEvent;

import java.util.concurrent.atomic.AtomicBoolean;

public class DeviceServiceConnector {

    public final Context context;
    public final DeviceCallback callback;
    /**
     * A local Binder written into the transaction in onRequestCallback; it stays the same for this
     * connector's lifetime, across reconnections.
     */
    public final IBinder token;
    public IBinder remoteBinder;
    /**
     * Set true only after callback.onServiceConnected returns, while isConnected checks the binder
     * itself, so the two can differ briefly.
     */
    public AtomicBoolean connected = new AtomicBoolean(false);

    private DeviceServiceConnector(Context context, DeviceCallback callback) {
        this.context = context;
        this.callback = callback;
        this.token = new Binder();
        // Instance field initialisers, including connection, run before this body, so connection
        // is already non-null here although it is declared further down.
        bindService();
    }

    public static DeviceServiceConnector create(Context context, DeviceCallback callback) {
        return new DeviceServiceConnector(context, callback);
    }

    public final void bindService() {
        final Intent serviceIntent = new Intent("com.skt.aicloud.speaker.device.IDeviceServiceExtra");
        final ResolveInfo resolveInfo = context
                .getPackageManager()
                .resolveService(serviceIntent, 0);
        // When no installed service handles the action, nothing is bound and no callback ever
        // fires.
        if (resolveInfo != null) {
            Log.v("NUGUDeviceService", "bindService : " + resolveInfo.toString());
            // Setting the class name makes the intent explicit, which bindService requires on
            // Android 5.0 and later.
            serviceIntent.setClassName(resolveInfo.serviceInfo.packageName, resolveInfo.serviceInfo.name);
            context.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);
        }
    }

    public ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            try {
                // Assigned before onRequestCallback, whose isConnected check would otherwise
                // throw.
                remoteBinder = iBinder;
                // getInterfaceDescriptor is itself a remote call, hence the RemoteException catch;
                // remoteBinder is already set if it fails.
                Log.v("NUGUDeviceService", "onServiceConnected : " + iBinder.getInterfaceDescriptor());
            } catch (RemoteException e) {
                e.printStackTrace();
            }

            // subscribe global button and setting drawer events
            registerGlobalButtonReceiver();
            // Throws IllegalStateException out of this callback if the binder has died since it
            // arrived.
            onRequestCallback();

            callback.onServiceConnected();
            connected.set(true);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            remoteBinder = null;
            connected.set(false);
            // registered again in onServiceConnected when the service comes back
            context.unregisterReceiver(globalButtonReceiver);
            callback.onServiceDisconnected();
        }
    };

    private void onRequestCallback() {
        if(!isConnected()) {
            throw new IllegalStateException();
        }

        // Both parcels come from a pool and are recycled in finally on every path.
        final Parcel _data = Parcel.obtain();
        final Parcel _reply = Parcel.obtain();
        try {
            // Write order is interface token, token binder, then package name; the remote side
            // must read them in that order.
            _data.writeInterfaceToken("com.skt.aicloud.speaker.device.IDeviceServiceExtra");
            _data.writeStrongBinder(token);
            _data.writeString(context.getPackageName());

            // With flags 0 the call is synchronous. readException rethrows any exception the
            // service wrote into the reply; only RemoteException is caught here.
            final int transaction = 2;
            remoteBinder.transact(transaction, _data, _reply, 0);
            _reply.readException();
        } catch (RemoteException e) {
            e.printStackTrace();
        } finally {
            _reply.recycle();
            _data.recycle();
        }
    }

    public boolean isConnected() {
        // isBinderAlive turns false once the remote process dies, even before
        // onServiceDisconnected arrives.
        return remoteBinder != null && remoteBinder.isBinderAlive();
    }

    private void registerGlobalButtonReceiver() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction("aria.intent.action.GLOBAL_BUTTON");
        filter.addAction("com.skt.device.setting.SettingDrawer");
        context.registerReceiver(globalButtonReceiver, filter);
    }

    public BroadcastReceiver globalButtonReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) return;

            if("aria.intent.action.GLOBAL_BUTTON".equals(intent.getAction())) {
                KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                // Only key code 320 triggers the callback, and the event's action is not checked,
                // so a key-down and a key-up broadcast each fire it. A missing event or any other
                // code is ignored.
                if (event != null && event.getKeyCode() == 320) {
                    callback.onGlobalButtonPressed();
                }
            } else if("com.skt.device.setting.SettingDrawer".equals(intent.getAction())) {
                String blockString = intent.getStringExtra("setting_drawer_layer_state");
                // Any other value of the extra, or no extra, is ignored.
                if("block".equals(blockString)) {
                    callback.onSettingDrawerBlocked();
                }
            }

        }
    };

    public interface DeviceCallback {
        void onServiceConnected();
        void onServiceDisconnected();
        void onSettingDrawerBlocked();
        void onGlobalButtonPressed();
    }
}
