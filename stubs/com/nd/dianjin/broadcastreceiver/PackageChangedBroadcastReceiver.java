/* Stand-in for the DianJin ad SDK: adds the package named in an added-package broadcast to the cache. */
package com.nd.dianjin.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.nd.dianjin.other.CacheStore;
import com.nd.dianjin.other.ServiceCallback;

import java.util.Collections;

public class PackageChangedBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String packageName = intent.getData().getSchemeSpecificPart();
		CacheStore cacheStore = new CacheStore(context);
		if (!cacheStore.contains(packageName)) {
			new ServiceCallback(context).onNewPackage(packageName);
		}
		cacheStore.add(Collections.singleton(packageName));
	}
}
