/* Stand-in for the DianJin ad SDK: told of each package that the cache had not seen; it logs it. */
package com.nd.dianjin.other;

import android.content.Context;

public class ServiceCallback {
	private static final String TAG = "ServiceCallback";
	private final Context context;

	public ServiceCallback(Context context) {
		this.context = context;
	}

	public void onNewPackage(String packageName) {
		Logger.info(TAG, context.getPackageName() + " sees new package " + packageName);
	}
}
