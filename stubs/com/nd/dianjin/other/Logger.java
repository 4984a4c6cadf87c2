/* Stand-in for the DianJin ad SDK: its logger, through android.util.Log. */
package com.nd.dianjin.other;

import android.util.Log;

public class Logger {
	public static void info(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void debug(String tag, String msg) {
		Log.d(tag, msg);
	}
}
