/*
 * Runs the Tong1 splash against a local HTTP switch server on port 47321 and checks where each
 * answer leads. "5" opens MainActivity on a first launch and Tong2 on a later one, no server falls
 * back to MainActivity, and "1" shows an offer dialog. Each check first joins the request threads
 * the screen started, then advances the main looper by a set time and reads the next started
 * activity. The @After hook stops whichever server a test started.
 */
package tong.ge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import garrifen.palmreader.MainActivity;
import switchserver.SwitchServer;

@RunWith(RobolectricTestRunner.class)
public class Tong1Test {
	private HttpServer server;

	@After
	public void stopServer() {
		if (server != null) {
			server.stop(0);
		}
	}

	/** Waits for the switch request threads that the screen started. */
	public static void awaitSwitch(Class<?> screen) throws InterruptedException {
		// Threads are matched by the enclosing class of their own class. Only Thread subclasses
		// declared inside the given screen are joined; a plain Thread running a Runnable has no
		// enclosing class and is not matched.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getClass().getEnclosingClass() == screen) {
				thread.join();
			}
		}
	}

	/** A switch server that answers only after screenUp is counted down. */
	static HttpServer heldServer(String value, CountDownLatch screenUp) throws IOException {
		// Binds the same loopback port the tests give SwitchServer; launch skips SwitchServer when
		// server is already set, so this one answers.
		HttpServer held = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 47321), 0);
		held.createContext("/", exchange -> {
			try {
				// The handler blocks until the test counts down after setupActivity returns. If
				// onCreate waited for the answer, setupActivity would never return.
				screenUp.await();
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
			exchange.sendResponseHeaders(200, value.length());
			exchange.getResponseBody().write(value.getBytes());
			exchange.close();
		});
		held.start();
		return held;
	}

	private Tong1 launch(String switchValue) throws Exception {
		// A null value starts no server, and an already set server, such as a held one, is kept.
		if (server == null && switchValue != null) {
			server = SwitchServer.start(47321, switchValue);
		}
		return Robolectric.setupActivity(Tong1.class);
	}

	private Intent after(Tong1 activity, int millis) throws InterruptedException {
		awaitSwitch(Tong1.class);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void otherSwitchOpensMainFirstThenGallery() throws Exception {
		Tong1 first = launch("5");
		// Nothing has started at 1400 ms, and 100 ms later MainActivity has, so the start falls
		// between 1400 and 1500 ms.
		assertNull(after(first, 1400));
		assertEquals(MainActivity.class.getName(), after(first, 100).getComponent().getClassName());
		assertTrue(first.isFinishing());

		Tong1 later = launch("5");
		assertEquals(Tong2.class.getName(), after(later, 1500).getComponent().getClassName());

		// Back during the delay leaves the splash, and nothing opens after it.
		Tong1 left = launch("5");
		left.onBackPressed();
		assertNull(after(left, 1500));
	}

	@Test
	public void noServerFallsBackToDateWindow() throws Exception {
		Tong1 activity = launch(null);
		assertEquals(MainActivity.class.getName(), after(activity, 1500).getComponent().getClassName());
	}

	@Test
	public void switchOneShowsOfferDialog() throws Exception {
		// The answer comes only once the splash is up, so the request must not hold onCreate.
		CountDownLatch screenUp = new CountDownLatch(1);
		server = heldServer("1", screenUp);
		Tong1 activity = launch("1");
		screenUp.countDown();
		assertNull(after(activity, 1500));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("亲，有好东西哦！", shadowOf(dialog).getTitle().toString());

		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The platform call is observed only through its log line under the DianJinPlatform tag.
		assertTrue(ShadowLog.getLogsForTag("DianJinPlatform").get(0).msg.contains("SENSOR, BLUE"));

		// A tap on the splash shows the dialog again; "下次再说" opens the main screen.
		dialog.dismiss();
		// The splash's first child is what the tap goes to.
		activity.layout.getChildAt(0).performClick();
		AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(again != dialog && again.isShowing());
		again.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// With 0 ms, after only joins the threads and reads the started activity.
		assertEquals(MainActivity.class.getName(), after(activity, 0).getComponent().getClassName());
	}
}
