/*
 * Background service that runs a package scan against a CacheStore with a ServiceCallback each
 * time it is started, then listens for newly added packages through a
 * PackageChangedBroadcastReceiver registered at runtime. The receiver lives as long as the
 * service: onStartCommand replaces it and onDestroy unregisters it.
 */
package com.nd.dianjin.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.Process;

import com.nd.dianjin.broadcastreceiver.PackageChangedBroadcastReceiver;
import com.nd.dianjin.other.CacheStore;
import com.nd.dianjin.other.Logger;
import com.nd.dianjin.other.PackageScanner;
import com.nd.dianjin.other.ServiceCallback;

public class PackageChangedService extends Service {
	
	private BroadcastReceiver packageReceiver;
	private final String TAG = "PackageChangedService";
	
	public PackageChangedService() {
		
	}
	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		Logger.info(TAG, "service start>>");
		
		syncPackageData();
		
		// A service can be started many times, so dropping the previous receiver first keeps only
		// one registered.
		if (packageReceiver != null) {
			unregisterReceiver(packageReceiver);
		}
		packageReceiver = new PackageChangedBroadcastReceiver();
		
        IntentFilter filter = new IntentFilter();

        filter.addAction(Intent.ACTION_PACKAGE_ADDED);

        // Package-added broadcasts carry a package: data URI, so without this scheme the filter
        // would match none of them.
        filter.addDataScheme("package");

        registerReceiver(packageReceiver, filter);

        Logger.debug(TAG, "threadid="+Thread.currentThread().getId()+"进程id"+Process.myPid());
		
		// Asks the system to recreate the service after it is killed, which runs the scan and
		// registration again.
		return START_STICKY;
	}
	
	
	@Override
	public void onDestroy() {
		
		Logger.info(TAG, "service destroy>>");
		
		unregisterReceiver(packageReceiver);
		
		super.onDestroy();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private <T> void syncPackageData()
	{
		CacheStore cacheStore = new CacheStore(this);
		PackageScanner<T> packageScanner = new PackageScanner<T>();
		ServiceCallback serviceCallback = new ServiceCallback(this);
		
		packageScanner.scan(this,cacheStore,serviceCallback);
	}


	
	
}
