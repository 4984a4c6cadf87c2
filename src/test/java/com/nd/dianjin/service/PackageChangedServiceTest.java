/*
 * Checks the package sync service end to end. Opening Tong1 must start PackageChangedService.
 * After two starts, the service must have copied the installed package into CacheStore and
 * registered exactly one PackageChangedBroadcastReceiver. A package-added broadcast must add the
 * new name, and destroy must unregister the receiver.
 */
package com.nd.dianjin.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;

import com.nd.dianjin.broadcastreceiver.PackageChangedBroadcastReceiver;
import com.nd.dianjin.other.CacheStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import tong.ge.Tong1;

@RunWith(RobolectricTestRunner.class)
public class PackageChangedServiceTest {

	/**
	 * Counts only receivers of the package type among everything registered on the application, so
	 * other receivers don't affect the 1 and 0 checks.
	 */
	private int receivers(Application app) {
		int count = 0;
		for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
			if (wrapper.broadcastReceiver instanceof PackageChangedBroadcastReceiver) {
				count++;
			}
		}
		return count;
	}

	@Test
	public void startedByTheSdkSyncsInstalledAndAddedPackages() {
		Application app = RuntimeEnvironment.getApplication();
		PackageInfo installed = new PackageInfo();
		installed.packageName = "com.example.installed";
		shadowOf(app.getPackageManager()).installPackage(installed);

		// Setting up Tong1 requests the service. Its intent is taken from the started-services
		// queue and used to build the real service.
		Robolectric.setupActivity(Tong1.class);
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(PackageChangedService.class.getName(), started.getComponent().getClassName());

		ServiceController<PackageChangedService> service =
				Robolectric.buildService(PackageChangedService.class, started).create().startCommand(0, 1);
		// A second start (or the system's restart) keeps one receiver.
		service.startCommand(0, 2);
		CacheStore cache = new CacheStore(app);
		assertTrue(cache.contains("com.example.installed"));
		assertEquals(1, receivers(app));

		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.added")));
		// The broadcast is delivered through the main looper, so the looper must be idled before
		// the cache is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(cache.contains("com.example.added"));

		service.destroy();
		assertEquals(0, receivers(app));
	}
}
