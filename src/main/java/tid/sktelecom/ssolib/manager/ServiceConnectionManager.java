/*
 * Runs token syncs across the packages listed in the TokenStore. For each installed package other
 * than this app it starts a ServiceConnector, counts the CallBackProcess calls still expected, and
 * merges the tokens those calls report into tokenMap. When the count reaches zero it may save the
 * merged tokens, then reports to the SyncDelegate. StartSync runs one sync at a time: requests
 * that arrive while one is active wait in jobQueue, and CallBackProcess starts the next one when
 * the current sync ends. setMyTokens must create tokenMap before any tokens are merged.
 * loadPackageName fills the stored package list from JNIModule.
 */
package tid.sktelecom.ssolib.manager;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;

import tid.sktelecom.ssolib.JNIModule;
import tid.sktelecom.ssolib.SSOInterface;
import tid.sktelecom.ssolib.common.SessionTracker;
import tid.sktelecom.ssolib.common.SsoLog;
import tid.sktelecom.ssolib.db.TokenStore;
import tid.sktelecom.ssolib.service.ServiceConnector;
import tid.sktelecom.ssolib.service.SyncDelegate;

public class ServiceConnectionManager {
	
	/**
	 * A token is split on ':'. setMyTokens keeps only tokens with exactly this many fields, while
	 * CallBackProcess also treats a stored 5-field token as valid.
	 */
	public static final int TOKEN_LENGTH = 8;
	private Context context = null;
	
	private TokenStore dbHandler;
	private SyncDelegate syncDelegate;
	/**
	 * Counts the CallBackProcess calls still expected in the running sync. It is set in runSync
	 * and decremented by each callback.
	 */
	private int pendingCount;
	/**
	 * Element 0 is read as an Integer sync type. It decides whether tokens are saved and is passed
	 * to SessionTracker and the delegate.
	 */
	private Object[] syncArgs;
	/**
	 * Keyed by a token's first ':' field, with the whole token string as the value.
	 */
	private HashMap<String, String> tokenMap;
	private long startTime;
	private ArrayList<String> resultList;
	
	private LinkedBlockingQueue<Object[]> jobQueue;
	private Object syncLock;
	/**
	 * Guarded by syncLock rather than by this object's monitor.
	 */
	private boolean synchronizing;
	
	public ServiceConnectionManager(Context ctx, SyncDelegate syncDelegate)
	{
		pendingCount = 0;
		jobQueue = new LinkedBlockingQueue<Object[]>();
		syncLock = new Object();
		synchronizing = false;
		// A non-Application context is swapped for its application context. If that call throws,
		// the given context is kept.
		if (!(ctx instanceof Application)) {
			try {
				ctx = ctx.getApplicationContext();
			} catch (Exception e) {
				SsoLog.warn(e.getMessage());
			}
		}
		
		this.context = ctx;
		dbHandler = SSOInterface.getDBHandler(ctx);
		this.syncDelegate = syncDelegate;
		
		resultList = new ArrayList<String>();
	}
	
	private void setSynchronizing(boolean b)
	{
		synchronized(syncLock) {
			synchronizing = b;
		}
	}
	
	/**
	 * Resets the result state, then counts how many connections are actually started. A package is
	 * skipped and the count lowered when it is this app, null, not installed, or fails. If nothing
	 * is left, the sync completes right away through CallBackProcess.
	 */
	private synchronized void runSync(Object[] args)
	{
		SessionTracker.recordTimestamp();
		startTime = System.currentTimeMillis();
		
		resultList.clear();
		String[] targetPkgs = dbHandler.getPackageNames();
		if (targetPkgs != null && targetPkgs.length > 0) {
			pendingCount = targetPkgs.length;
			
			SsoLog.debug("package list count="+pendingCount);
			syncArgs = args;
			
			boolean isEmpty = pendingCount <= 0;
			if (!isEmpty) {
				ServiceConnector[] sc = new ServiceConnector[targetPkgs.length];
				
				PackageManager mPm = context.getPackageManager();
				for(int i = 0; i < targetPkgs.length; i++) {
					
					// The app never connects to its own service.
					if(context.getPackageName().equals(targetPkgs[i])){
						pendingCount--;
						continue;
					}
					try {
						if (targetPkgs[i] == null) {
							pendingCount--;
							continue;
						}
						// The lookup trims the name, but the connector is given the untrimmed
						// name.
						if (mPm.getPackageInfo(targetPkgs[i].trim(), PackageManager.GET_META_DATA) == null) {
							SsoLog.debug("[" + targetPkgs[i] + "] is not installed");
							pendingCount--;
							continue;
						}
						SsoLog.debug("connect to service(" + targetPkgs[i] +")");
						sc[i] = new ServiceConnector(context, this);
						sc[i].communicationToService(targetPkgs[i], args);
					} catch (PackageManager.NameNotFoundException e) {
						SsoLog.debug("[" + targetPkgs[i] + "] is not installed");
						pendingCount--;
					} catch (Exception e) {
						SsoLog.debug(e.getMessage());
						pendingCount--;
					} 
				}
				
				// Records how many connections were started. Example: with 3 listed packages, one
				// being this app and one not installed, the value recorded is 1.
				SessionTracker.setSyncTarget((Integer) syncArgs[0], pendingCount);
			}
			// Raising the count to 1 lets the single CallBackProcess call bring it to 0. That call
			// saves the seeded tokens, notifies the delegate and drains the queue.
			if (pendingCount <= 0) {
				pendingCount = 1;
				CallBackProcess(false, null, null);
			}
		} else {
			syncArgs = args;
			pendingCount = 1;
			CallBackProcess(false, null, null);
		}
	}
	
	private boolean isSynchronizing()
	{
		synchronized(syncLock) {
			return synchronizing;
		}
	}

	// Merges tokens received from one service; once every service has answered, stores them and runs the next queued job.
	public synchronized void CallBackProcess(boolean ret, String PackageName, String[] values) {
		// The count drops before ret is checked, so a failed answer still counts toward
		// completion.
		pendingCount--;
		SsoLog.debug("SyncTokenTask PackageName = " + PackageName + ", values.length = " + (values != null ? values.length : "0") + ", IPCListCount = " + pendingCount);
		
		if (ret) {
			if (values != null) {
				for(int i = 0; i < values.length; i++) {
					// Example: a stored "k:a:b:c:100:d:e:f" is replaced by an incoming
					// "k:...:...:...:200:..." because 100 < 200. A stored token with neither 5 nor
					// 8 fields is always replaced.
					String[] strInToken = values[i].split(":");
					String strTmp = (String) tokenMap.get(strInToken[0]);
					if( strTmp == null){
						tokenMap.put(strInToken[0], values[i]);
					}else{
						String[] strTmpToken = strTmp.split(":");
						if((strTmpToken.length != 5 && strTmpToken.length != TOKEN_LENGTH) ||
							Long.valueOf(strTmpToken[4]) < Long.valueOf(strInToken[4])){
							tokenMap.put(strInToken[0], values[i]);
						}
					}
				}
			}
		}
		
		if (pendingCount == 0 ) {
			// Only sync types 0 and 4 write the merged tokens to the store. Other types only
			// notify the delegate.
			if ((Integer) syncArgs[0] == 0 || (Integer) syncArgs[0] == 4){
				String[] tokenArray = new String[tokenMap.size()];
				
				Iterator<String> tokenIterator  = tokenMap.values().iterator();
				int i=0;
				while(tokenIterator.hasNext()){
					tokenArray[i] = tokenIterator.next();
					i++;
				}
				SsoLog.debug(SsoLog.getTag(), "SyncTokenTask PackageName = " + PackageName + ", put Token...........................");
				dbHandler.saveTokens(tokenArray);
			}
			//sync refresh 전체 완료
			SessionTracker.releaseResources();
			// The delegate gets ret and values from the final callback only, not from the whole
			// merge.
			syncDelegate.syncStatus((Integer) syncArgs[0], ret, values);
			
			Object[] job;
			// The next job runs on this same thread while the monitor is still held. When no job
			// is left, synchronizing is cleared so StartSync can run again.
			synchronized (jobQueue) {
				job = jobQueue.poll();
			}
			if (job != null) {
				SsoLog.debug("SYNC_QUEUE find job !!!");
				runSync(job);
			} else {
				SsoLog.debug("SYNC_QUEUE no more job !!!");
				setSynchronizing(false);
			}
		}
	}

	public synchronized void StartSync(Object[] args) {
		// While a sync is active, the arguments are queued instead of started, and run in arrival
		// order.
		if (isSynchronizing()) {
			SsoLog.debug("SYNC_QUEUE offer job !!!");
			synchronized (jobQueue) {
				jobQueue.offer(args);
			}
		} else {
			SsoLog.debug("SYNC_QUEUE StartSync start immediately");
			setSynchronizing(true);
			runSync(args);
		}
	}
	
	public long getStartTime() {
		return startTime;
	}

	public void loadPackageName()
	{
		String packageListVersion = null;
		String[] strPackageName = null;
		
		try {
			// The package list is split on '|'. If either JNI call throws, nothing is saved.
			strPackageName = JNIModule.getPackageList().split("\\|");
			packageListVersion = JNIModule.getPackageListVersion();
			SsoLog.debug("packageListVersion="+packageListVersion);
		} catch (Exception e) {
			SsoLog.warn(e.toString());
		}
		
		// Packages are saved only when both the version and a list are present.
		if (packageListVersion != null && strPackageName != null && strPackageName.length > 0) {
			dbHandler.savePackages(packageListVersion, strPackageName);
		}
	}

	/**
	 * Creates or clears tokenMap, then seeds it from a '|'-separated token string. Tokens with a
	 * field count other than TOKEN_LENGTH are dropped, and a null string leaves the map empty.
	 */
	public void setMyTokens(String tmpTokens) {
		String[] tokens = null;
		String[] strInToken = null;
		
		if(tokenMap == null){
			tokenMap = new HashMap<String, String>();
			SsoLog.debug("SyncTokenTask create mMap");
		}else{
			tokenMap.clear();
			SsoLog.debug("SyncTokenTask clear mMap");
		}
		
		if(tmpTokens != null){
			tokens = tmpTokens.split("\\|");
			
			for(int i = 0; i < tokens.length; i++) {
				strInToken = tokens[i].split(":");
				if(strInToken.length == TOKEN_LENGTH){
					// When two tokens share a first field, the later one in the string wins.
					tokenMap.put(strInToken[0], tokens[i]);
					SsoLog.debug("SyncTokenTask mMap put " + strInToken[0] + "=" + tokens[i]);
				}
			}
		}
	}
}
