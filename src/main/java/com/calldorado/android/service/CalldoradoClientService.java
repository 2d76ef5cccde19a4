/*
 * Android service that can be both started and bound, exposing a RemoteApi binder whose greeting
 * reports a CDO_ID stored in private preferences. onCreate stores the package name in a static
 * field before setupPreferences seeds CDO_ID from it, so that order decides the stored id.
 */
package com.calldorado.android.service;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.annotation.Nullable;

import com.calldorado.RemoteApi;
import com.calldorado.android.DebugLog;

public class CalldoradoClientService extends Service{
	private static final String TAG = "CalldoradoClientService";

	private SharedPreferences prefs;
	private static String packageName;
	
	private final RemoteApi.Stub binder = new RemoteApi.Stub() {
		
		@Override
		public final String getGreeting() throws RemoteException {
			// Loads prefs on demand in case a binder call arrives before they are set; the
			// greeting falls back to DEFAULT when CDO_ID is absent.
			if(prefs==null)setupPreferences();
			return "Hellow from "+ prefs.getString("CDO_ID","DEFAULT");
		}
	};
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		packageName = getPackageName();

		setupPreferences();
		

	}
	
	private void setupPreferences() {
		prefs = getSharedPreferences("CDO_TEST_PREFS", MODE_PRIVATE);
		// CDO_ID is written only once, so later runs keep the first stored value.
		if(!prefs.contains("CDO_ID")){
			SharedPreferences.Editor editor = getSharedPreferences("CDO_TEST_PREFS", MODE_PRIVATE).edit();
			editor.putString("CDO_ID", "yaw="+packageName);
			// commit writes synchronously, so the id is saved before this method returns.
			editor.commit();
			
			DebugLog.debug(TAG, "Adding CDO ID");
		}
		DebugLog.debug(TAG, "Calldorado service created from " + getPackageName());
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		DebugLog.debug(TAG, "Calldorado service onStartCommand from " + packageName);
		// START_STICKY asks the system to recreate the service after it is killed.
		return START_STICKY;
	}
	@Nullable
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}


}
