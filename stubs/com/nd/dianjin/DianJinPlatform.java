/*
 * Stand-in for the DianJin ad and offer-wall SDK, which no registry serves and which is not rebuilt
 * here: only the members that the app calls. The coin balance is 0 (unpaid) unless a test sets it.
 */
package com.nd.dianjin;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.nd.dianjin.service.PackageChangedService;
import com.nd.dianjin.webservice.WebServiceListener;

public class DianJinPlatform {

	public enum Oriention { SENSOR }

	public enum OfferWallStyle { BLUE }

	private static final String TAG = "DianJinPlatform";
	private static Context context;
	private static float balance = 0;

	public static void initialize(Context ctx, int appId, String appKey) {
		context = ctx.getApplicationContext();
		context.startService(new Intent(context, PackageChangedService.class));
	}

	/** The ad screen is not rebuilt: the request is only logged. */
	public static void showOfferWall(Context ctx, Oriention oriention, OfferWallStyle style) {
		Log.i(TAG, "offer wall asked: " + oriention + ", " + style);
	}

	public static void getBalance(Context ctx, WebServiceListener<Float> listener) {
		answer(listener, balance);
	}

	public static void consume(Context ctx, float amount, WebServiceListener<Integer> listener) {
		balance -= amount;
		answer(listener, (int) balance);
	}

	/** For tests only: no app code calls it. */
	public static void setBalanceForTest(float coins) {
		balance = coins;
	}

	private static <T> void answer(final WebServiceListener<T> listener, final T data) {
		// Answers come later on the main looper, as the server's would.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				listener.onResponse(0, data);
			}
		});
	}
}
