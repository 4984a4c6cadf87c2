/*
 * Shows a full-screen, swipeable gallery of six images decoded from assets, and decides on a
 * background thread what a click on the first image does. replacerun reads an address from an
 * asset, posts to it, and stores the reply in isSwith; an empty reply falls back to "1" inside a
 * fixed date window and "5" outside it. With "2", or with "5" before activation, the click shakes
 * the layout, requests the coin balance from DianJinPlatform and offers the offer wall in a
 * dialog. handleData saves the balance, or sets the activation flag in shared preferences once it
 * reaches jin_NEED_COIN. With "5" after activation, the flag is cleared and MainActivity replaces
 * this screen.
 */
package tong.ge;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TableLayout;

import com.nd.dianjin.DianJinPlatform;
import com.nd.dianjin.webservice.WebServiceListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

import garrifen.palmreader.MainActivity;

public class Tong2 extends Activity {

	private FlingGallery mGallery;
	/**
	 * Written by the request thread and read by click handlers on the UI thread, hence volatile.
	 * It stays null until replacerun assigns it; values other than "2" or "5" leave the first
	 * page's click with no effect.
	 */
	private volatile String isSwith;
	/**
	 * Random value from 0 to 3, drawn in handleData each time the balance reaches the threshold.
	 */
	int suiji;
	int version = 0;
	/**
	 * now is taken once in onCreate and compared with the window from startDay to okDay in
	 * replacerun.
	 */
	Date now = null;
	Date startDay = null;
	Date okDay = null;
	InputStream ads = null;
	String fuwuqidizhi = null;
	private ProgressDialog pd;
	/**
	 * The "data" preferences file holds the last balance below the threshold under "jin_coin" and
	 * the activation flag under "jin_isAct".
	 */
	private SharedPreferences jin_sp;
	private float jin_coin;
	private boolean jin_isAct;
	/**
	 * Balance at or above which handleData sets the activation flag; it is also shown in the
	 * dialog text.
	 */
	private int jin_NEED_COIN = 65;

	Bitmap imgtwo = null;
	Bitmap imgthree = null;
	Bitmap imgfour = null;
	Bitmap imgfive = null;
	Bitmap imgsix = null;
	Bitmap imgseven = null;

	Animation animation = null;
	LinearLayout layout = null;
	private final String[] mLabelArray = { "View2", "View3", "View4", "View5",
			"View6", "View7" };

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every touch on the activity goes to the gallery, which handles the flinging between
		// pages.
		return mGallery.onGalleryTouchEvent(event);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Window window = this.getWindow();
		// 全屏
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		now = new Date();
		startDay = new Date();
		// setYear counts years since 1900 and setMonth counts from 0. Seconds are left unchanged,
		// so both window ends keep the seconds from the moment of creation.
		startDay.setYear(113);
		startDay.setMonth(0);
		startDay.setDate(3);
		startDay.setHours(8);
		startDay.setMinutes(0);
		okDay = new Date();
		okDay.setYear(113);
		okDay.setMonth(0);
		okDay.setDate(4);
		okDay.setHours(19);
		okDay.setMinutes(0);
		DianJinPlatform.initialize(this, 0,
				"YOUR_APP_KEY");
		jin_sp = getSharedPreferences("data", MODE_PRIVATE);
		jin_isAct = jin_sp.getBoolean("jin_isAct", false);
		jin_coin = jin_sp.getFloat("jin_coin", 0);
		// Indeterminate and not cancelable, so it covers the screen until replacerun dismisses it.
		pd = ProgressDialog.show(Tong2.this, "请稍后...", "正在加载应用程序...", true,
				false);
		// The request runs on its own thread. It dismisses pd, which must already be shown and
		// keeps clicks from the gallery until isSwith is set.
		new Thread() {
			public void run() {
				replacerun();
			}
		}.start();
		// Moves the view 10 pixels down and back; CycleInterpolator(20) repeats the swing 20 times
		// within the 1000 ms, giving a shake.
		animation = new TranslateAnimation(0, 0, 0, 10);
		animation.setDuration(1000);
		animation.setInterpolator(new CycleInterpolator(20));

		// One IOException skips the remaining decodes, so the bitmaps after the failing asset stay
		// null.
		try {
			imgtwo = BitmapFactory.decodeStream(this.getAssets()
					.open("two.obj"));
			imgthree = BitmapFactory
					.decodeStream(this.getAssets().open("three.obj"));
			imgfour = BitmapFactory
					.decodeStream(this.getAssets().open("four.obj"));
			imgfive = BitmapFactory
					.decodeStream(this.getAssets().open("five.obj"));
			imgsix = BitmapFactory
					.decodeStream(this.getAssets().open("six.obj"));
			imgseven = BitmapFactory.decodeStream(this.getAssets().open(
					"seven.obj"));

		} catch (IOException e1) {
			e1.printStackTrace();
		}

		mGallery = new FlingGallery(this);

		mGallery.setPaddingWidth(5);

		// mLabelArray only sets the page count to six. getView ignores the labels and convertView
		// and builds a new GalleryViewItem for each position.
		mGallery.setAdapter(new ArrayAdapter<String>(
				getApplicationContext(),
				android.R.layout.simple_list_item_1, mLabelArray) {
			@Override
			public View getView(int position, View convertView,
					ViewGroup parent) {
				return new GalleryViewItem(getApplicationContext(), position);
			}
		});
		layout = new LinearLayout(getApplicationContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		layoutParams.weight = 1;

		layout.addView(mGallery, layoutParams);
		setContentView(layout);
	}

	@Override
	protected void onDestroy() {
		// The request may still be running. pd goes with this window, so its later dismiss does
		// nothing.
		pd.dismiss();
		super.onDestroy();
	}

	/**
	 * One gallery page: a LinearLayout that fills the table and has the bitmap at the same index
	 * as the position as its background, so the position must be 0 to 5 to index ids1.
	 */
	private class GalleryViewItem extends TableLayout {
		LinearLayout iv = null;

		public GalleryViewItem(Context context, int position) {

			super(context);
			BitmapDrawable imgtwo1 = new BitmapDrawable(imgtwo);
			BitmapDrawable imgthree1 = new BitmapDrawable(imgthree);
			BitmapDrawable imgfour1 = new BitmapDrawable(imgfour);
			BitmapDrawable imgfive1 = new BitmapDrawable(imgfive);
			BitmapDrawable imgsix1 = new BitmapDrawable(imgsix);
			BitmapDrawable imgseven1 = new BitmapDrawable(imgseven);

			BitmapDrawable[] ids1 = { imgtwo1, imgthree1, imgfour1, imgfive1,
					imgsix1, imgseven1 };
			this.setOrientation(VERTICAL);
			this.setLayoutParams(new LinearLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
			iv = new LinearLayout(context);
			iv.setBackgroundDrawable(ids1[position]);
			this.addView(iv, new LinearLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
			// Only the first page gets a click listener.
			if (position == 0) {

				this.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (isSwith.equals("1")) {

						} else if (isSwith.equals("2")) {
							layout.startAnimation(animation);
							// The balance arrives through a listener, so the jin_coin read next
							// may be a value saved by an earlier response rather than this
							// request.
							getAndHandleBalance();
							jin_coin = jin_sp.getFloat("jin_coin", 0);
							AlertDialog.Builder builder = new AlertDialog.Builder(
									Tong2.this);
							builder.setCancelable(true);
							builder.setTitle("温馨提示");
							builder.setMessage("      对不起，您当前的金币为:" + jin_coin
									+ "，无法进行本操作！激活仅需" + jin_NEED_COIN
									+ "个金币，可以通过下载精品应用免费获取金币，为确保到账，安装后请启动一次！");
							builder.setPositiveButton("免费获取金币",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											DianJinPlatform
													.showOfferWall(
															Tong2.this,
															DianJinPlatform.Oriention.SENSOR,
															DianJinPlatform.OfferWallStyle.BLUE);
										}
									});
							AlertDialog alert = builder.create();
							alert.show();

						} else if (isSwith.equals("5")) {
							// Reread on each click because a balance response may have set the
							// flag since the previous one.
							jin_isAct = jin_sp.getBoolean("jin_isAct", false);
							if (!jin_isAct) {

								layout.startAnimation(animation);
								getAndHandleBalance();
								jin_coin = jin_sp.getFloat("jin_coin", 0);
								AlertDialog.Builder builder = new AlertDialog.Builder(
										Tong2.this);
								builder.setCancelable(true);
								builder.setTitle("温馨提示");
								builder.setMessage("      对不起，您当前的金币为:"
										+ jin_coin + "，无法进行本操作！激活仅需"
										+ jin_NEED_COIN
										+ "个金币，可以通过下载精品应用免费获取金币，为确保到账，安装后请启动一次！");
								builder.setPositiveButton("免费获取金币",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												DianJinPlatform
														.showOfferWall(
																Tong2.this,
																DianJinPlatform.Oriention.SENSOR,
																DianJinPlatform.OfferWallStyle.BLUE);
											}
										});

								AlertDialog alert = builder.create();
								alert.show();
							} else {
								// Clearing the flag before leaving means each activation opens
								// MainActivity once; opening it again needs another balance of at
								// least jin_NEED_COIN.
								SharedPreferences.Editor editor = jin_sp
										.edit();
								editor.putBoolean("jin_isAct", false);
								editor.commit();
								Intent theMain = new Intent(Tong2.this,
										MainActivity.class);
								startActivity(theMain);
								finish();
							}

						}

					}
				});
			}

		}

	}

	/**
	 * Negative balances are ignored. Below the threshold, for example 40 against 65, the balance
	 * is stored for the dialog text. At 65 or more only the flag is set, and jin_coin keeps its
	 * older value. When suiji is 2, which is one draw in four from 0 to 3, the whole balance is
	 * passed to consume and the response is not used.
	 */
	private void handleData(float Coin) {
		if (Coin >= 0) {
			if (Coin < jin_NEED_COIN) {
				Editor edit = jin_sp.edit();
				edit.putFloat("jin_coin", Coin);
				edit.commit();
				return;
			} else {
				Editor edit = jin_sp.edit();
				edit.putBoolean("jin_isAct", true);
				edit.commit();
				suiji = (int) (Math.random() * 4);
				if (suiji == 2) {
					DianJinPlatform.consume(this, Coin,
							new WebServiceListener<Integer>() {
								@Override
								public void onResponse(int responseCode,
										Integer data) {
								}
							});
				}
				return;
			}
		}
	}

	/**
	 * 获得金币数量
	 */
	private void getAndHandleBalance() {
		// Only responseCode 0 passes the balance to handleData; any other code leaves the saved
		// values unchanged.
		DianJinPlatform.getBalance(this, new WebServiceListener<Float>() {
			@Override
			public void onResponse(int responseCode, Float data) {
				switch (responseCode) {
				case 0:
					handleData(data);
					return;
				default:
					return;
				}
			}
		});
	}

	/**
	 * Runs on the thread started in onCreate. The asset's lines are joined into the address that
	 * getServiceDate posts to.
	 */
	public void replacerun() {
		try {
			ads = this.getAssets().open("cds.bat");
		} catch (IOException e) {
			e.printStackTrace();
		}
		fuwuqidizhi = inputStream2String(ads);
		isSwith = getServiceDate(fuwuqidizhi);
		// getServiceDate also returns an empty string on any exception or non-200 status. In that
		// case a time strictly between startDay and okDay gives "1", and any other time gives "5".
		if (isSwith == null || "".equals(isSwith)) {
			if (now.before(okDay) && now.after(startDay)) {
				isSwith = "1";
			} else {
				isSwith = "5";
			}
		}
		pd.dismiss();
	}

	/**
	 * Sends a POST with no body and returns the whole response body as text, but only when the
	 * status is 200. The 8000 ms limits apply to connecting and to waiting for data on the socket.
	 * Any exception yields the empty initial value.
	 */
	public String getServiceDate(String url) {
		String data = "";
		HttpParams httpParameters = new BasicHttpParams();
		int timeoutConnection = 8000;
		HttpConnectionParams.setConnectionTimeout(httpParameters,
				timeoutConnection);
		int timeoutSocket = 8000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		HttpClient client = new DefaultHttpClient(httpParameters);
		try {
			HttpPost request = new HttpPost(new URI(url));
			HttpResponse respones = client.execute(request);
			if (respones.getStatusLine().getStatusCode() == 200) {
				HttpEntity entity = respones.getEntity();
				if (entity != null) {
					data = EntityUtils.toString(entity);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reached after success and after a caught exception alike, so the connections are
		// released in both cases.
		client.getConnectionManager().shutdown();
		return data;
	}

	/**
	 * Line breaks are dropped, so the lines "a" and "b" become "ab". Bytes are decoded with the
	 * platform's default charset.
	 */
	String inputStream2String(InputStream is) {
		BufferedReader in = new BufferedReader(new InputStreamReader(is));
		StringBuffer buffer = new StringBuffer();
		String line = "";
		try {
			while ((line = in.readLine()) != null) {
				buffer.append(line);
			}
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return buffer.toString();
	}
}
