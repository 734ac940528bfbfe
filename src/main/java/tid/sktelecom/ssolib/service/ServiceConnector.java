package tid.sktelecom.ssolib.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import tid.sktelecom.ssolib.common.SsoLog;
import tid.sktelecom.ssolib.manager.ServiceConnectionManager;

/**
 * Binds to the token service of one peer app, hands it a sync job (args[0] the sync type, args[1]
 * its value) and reports the tokens it answers ("id:session:token:realYn:createTime", one a
 * string) to the manager. A peer that cannot be bound, or that dies, counts as answered without
 * tokens.
 */
public class ServiceConnector implements ServiceConnection {

	public static final String ACTION_SYNC_SERVICE = "tid.sktelecom.ssolib.action.SYNC_SERVICE";
	public static final String KEY_VALUE = "value";
	public static final String KEY_TOKENS = "tokens";

	private final Context context;
	private final ServiceConnectionManager manager;
	private String packageName;
	private Object[] args;
	private boolean answered;

	public ServiceConnector(Context context, ServiceConnectionManager manager) {
		this.context = context;
		this.manager = manager;
	}

	public void communicationToService(String packageName, Object[] args) {
		this.packageName = packageName;
		this.args = args;
		Intent intent = new Intent(ACTION_SYNC_SERVICE);
		intent.setPackage(packageName.trim());
		if (!context.bindService(intent, this, Context.BIND_AUTO_CREATE)) {
			answer(false, null);
		}
	}

	private synchronized void answer(boolean ret, String[] values) {
		if (answered) {
			return;
		}
		answered = true;
		try {
			context.unbindService(this);
		} catch (Exception e) {
			SsoLog.debug(e.getMessage());
		}
		manager.CallBackProcess(ret, packageName, values);
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		Message msg = Message.obtain(null, (Integer) args[0]);
		Bundle data = new Bundle();
		data.putString(KEY_VALUE, args.length > 1 && args[1] != null ? String.valueOf(args[1]) : null);
		msg.setData(data);
		msg.replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message reply) {
				answer(true, reply.getData().getStringArray(KEY_TOKENS));
			}
		});
		try {
			new Messenger(service).send(msg);
		} catch (Exception e) {
			SsoLog.warn(e.getMessage());
			answer(false, null);
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		answer(false, null);
	}
}
