/*
 * Exercises the Tong2 gallery against the local switch server: swiping between pages, the coin
 * gate on the first page, and the effect of the switch answers "2" and "1". Balances come from
 * DianJinPlatform.setBalanceForTest, which reset puts back to 0. The gate's state is read from the
 * "data" shared preferences under jin_coin and jin_isAct. open starts a server and the screen,
 * then waits for the switch threads before idling the looper.
 */
package tong.ge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.nd.dianjin.DianJinPlatform;
import com.sun.net.httpserver.HttpServer;

import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import garrifen.palmreader.MainActivity;
import switchserver.SwitchServer;

@RunWith(RobolectricTestRunner.class)
public class Tong2Test {
	private HttpServer server;

	@After
	public void reset() {
		// Every test sets server, so it is stopped without a null check.
		server.stop(0);
		DianJinPlatform.setBalanceForTest(0);
	}

	private Tong2 open(String switchValue) throws Exception {
		server = SwitchServer.start(47321, switchValue);
		return loaded(Robolectric.setupActivity(Tong2.class));
	}

	private Tong2 loaded(Tong2 activity) throws InterruptedException {
		Tong1Test.awaitSwitch(Tong2.class);
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	private ViewGroup page(Tong2 activity) {
		// The first child of layout is the gallery, and the gallery's first child is its one page
		// view.
		return (ViewGroup) ((ViewGroup) activity.layout.getChildAt(0)).getChildAt(0);
	}

	private void swipe(Tong2 activity, float fromX, float toX) {
		ViewGroup gallery = (ViewGroup) activity.layout.getChildAt(0);
		long t = SystemClock.uptimeMillis();
		// DOWN, a MOVE halfway, then UP at the same height. The 100-pixel MOVE passes the touch
		// slop, so the gallery intercepts the gesture and the UP moves one page.
		gallery.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 200, 0));
		gallery.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 200, 0));
		gallery.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, 200, 0));
	}

	private AlertDialog tapFirstPage(Tong2 activity) {
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		page(activity).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
		// Returns null when no new dialog appeared, which tells a tap that opened the main screen
		// apart from one that prompted.
		return latest == before ? null : latest;
	}

	private SharedPreferences data() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("data", Context.MODE_PRIVATE);
	}

	@Test
	public void swipeMovesOnePageAndStopsAtTheFirst() throws Exception {
		Tong2 activity = open("5");
		// A left-to-right swipe on the first page changes nothing, so it still shows imgtwo. Right
		// to left then moves to imgthree, which has no click listener, and back returns to the
		// clickable first page.
		swipe(activity, 50, 250);
		assertSame(activity.imgtwo, ((BitmapDrawable) page(activity).getChildAt(0).getBackground()).getBitmap());
		swipe(activity, 250, 50);
		assertSame(activity.imgthree, ((BitmapDrawable) page(activity).getChildAt(0).getBackground()).getBitmap());
		assertFalse(page(activity).hasOnClickListeners());
		swipe(activity, 50, 250);
		assertSame(activity.imgtwo, ((BitmapDrawable) page(activity).getChildAt(0).getBackground()).getBitmap());
		assertTrue(page(activity).hasOnClickListeners());
	}

	@Test
	public void coinGateAsksForCoinsUntilActivated() throws Exception {
		Tong2 activity = open("5");
		AlertDialog prompt = tapFirstPage(activity);
		assertEquals("温馨提示", shadowOf(prompt).getTitle().toString());
		assertTrue(shadowOf(prompt).getMessage().toString().contains("0.0，无法进行本操作！激活仅需65"));
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowLog.getLogsForTag("DianJinPlatform").get(0).msg.contains("offer wall"));

		// Below 65 the balance is stored; a negative one changes nothing.
		DianJinPlatform.setBalanceForTest(30);
		tapFirstPage(activity);
		assertEquals(30f, data().getFloat("jin_coin", 0), 0);
		DianJinPlatform.setBalanceForTest(-3);
		// The prompt shows the stored 30.0, not the -3 balance.
		assertTrue(shadowOf(tapFirstPage(activity)).getMessage().toString().contains("30.0"));
		assertEquals(30f, data().getFloat("jin_coin", 0), 0);

		// 65 or more activates; the next tap uses the activation and opens the main screen.
		DianJinPlatform.setBalanceForTest(65);
		tapFirstPage(activity);
		assertTrue(data().getBoolean("jin_isAct", false));
		// This tap opens the main screen without a dialog and clears jin_isAct, so one activation
		// pays for one opening.
		assertNull(tapFirstPage(activity));
		assertFalse(data().getBoolean("jin_isAct", true));
		assertEquals(MainActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void switchTwoAlwaysPromptsAndSwitchOneDoesNothing() throws Exception {
		// jin_isAct is set beforehand, so a prompt under "2" comes from the switch answer and not
		// from the coin gate.
		data().edit().putBoolean("jin_isAct", true).commit();
		// "2" comes only once the gallery is up, so the request must not hold onCreate.
		CountDownLatch screenUp = new CountDownLatch(1);
		server = Tong1Test.heldServer("2", screenUp);
		Tong2 activity = Robolectric.setupActivity(Tong2.class);
		screenUp.countDown();
		assertEquals("温馨提示", shadowOf(tapFirstPage(loaded(activity))).getTitle().toString());
		// The held server must free the port before open starts SwitchServer on it with "1".
		server.stop(0);
		assertNull(tapFirstPage(open("1")));
	}
}
