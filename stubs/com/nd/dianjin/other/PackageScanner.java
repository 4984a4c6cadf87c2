/* Stand-in for the DianJin ad SDK: syncs the package cache with the installed packages. */
package com.nd.dianjin.other;

import android.content.Context;
import android.content.pm.PackageInfo;

import java.util.ArrayList;
import java.util.List;

public class PackageScanner<T> {
	public void scan(Context context, CacheStore cacheStore, ServiceCallback callback) {
		List<String> installed = new ArrayList<String>();
		for (PackageInfo info : context.getPackageManager().getInstalledPackages(0)) {
			installed.add(info.packageName);
			if (!cacheStore.contains(info.packageName)) {
				callback.onNewPackage(info.packageName);
			}
		}
		cacheStore.add(installed);
	}
}
