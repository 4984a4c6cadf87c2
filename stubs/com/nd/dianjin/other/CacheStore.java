/* Stand-in for the DianJin ad SDK: the cache of the packages it has seen, in SharedPreferences. */
package com.nd.dianjin.other;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class CacheStore {
	private static final String KEY = "packages";
	private final SharedPreferences prefs;

	public CacheStore(Context context) {
		prefs = context.getSharedPreferences("dianjin_cache", Context.MODE_PRIVATE);
	}

	public boolean contains(String packageName) {
		return prefs.getStringSet(KEY, new HashSet<String>()).contains(packageName);
	}

	public void add(Collection<String> packageNames) {
		Set<String> packages = new HashSet<String>(prefs.getStringSet(KEY, new HashSet<String>()));
		packages.addAll(packageNames);
		prefs.edit().putStringSet(KEY, packages).commit();
	}
}
