/*
 * Shows a full-screen splash image, then decides on a background thread whether to offer an ad
 * offer wall or to move on after a short delay. onCreate draws the asset image, reads an
 * "isFirstRun" flag from SharedPreferences and starts either replacerun2 on the first launch or
 * replacerun on later ones. Each of these reads a server address from an asset and asks that
 * server for a switch value through getServiceDate, falling back to a fixed date window when the
 * answer is empty. The switch lives in the volatile isSwith, which the worker thread writes and
 * the tap listeners on the UI thread read. A switch of "1" leads to a dialog whose neutral button
 * opens MainActivity, and any other value jumps straight on to Tong2 or MainActivity.
 */
package tong.ge;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;

import com.nd.dianjin.DianJinPlatform;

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

public class Tong1 extends Activity {
    /**
     * Taken once in onCreate; both replace methods compare this single instant against startDay
     * and okDay.
     */
    Date now = null;
	Date startDay = null;
	Date okDay = null;
	InputStream ads = null;
	String fuwuqidizhi = null;
	Bitmap imgone = null;

	/**
	 * Volatile because the worker thread writes it and the click listeners read it on the main
	 * thread.
	 */
	private volatile String isSwith = null;
	int version = 0;
	LinearLayout layout = null;
	/**
	 * The same delay applies to the automatic dialog and to the automatic jump to the next screen.
	 */
	private final int INTRO_LENGTH = 1500;// 跳转前等待的时长（毫秒）
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Window window = getWindow();  
		requestWindowFeature(Window.FEATURE_NO_TITLE);  
		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN); 
		
		// 点金平台的应用ID与密钥
		DianJinPlatform.initialize(this, 0, "YOUR_APP_KEY");
		
		now = new Date();
		startDay = new Date();
		// Deprecated Date setters: setYear takes years since 1900 and setMonth counts from zero,
		// and the seconds and milliseconds not set here keep the values of the moment of creation.
		startDay.setYear(113);
		startDay.setMonth(3);
		startDay.setDate(3);
		startDay.setHours(8);
		startDay.setMinutes(0);
		
		okDay = new Date();
		okDay.setYear(113);
		okDay.setMonth(3);
		okDay.setDate(12);
		okDay.setHours(19);
		okDay.setMinutes(0);

		layout = new LinearLayout(this);
		LayoutParams params = new LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
	    LinearLayout linearLayout11 = new LinearLayout(this);	
		try {
			// Decoded once, and the bitmap becomes the background of the full-screen child layout
			// that also receives the taps.
			InputStream one = getAssets().open("one.obj");
			imgone = BitmapFactory.decodeStream(one);
			one.close();
		} catch (IOException e2) {
			e2.printStackTrace();
		}
		BitmapDrawable  imgone1 = new BitmapDrawable(imgone);
		linearLayout11.setBackgroundDrawable(imgone1);
		LayoutParams linearLayout11params = new LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		layout.addView(linearLayout11, linearLayout11params);
		setContentView(layout, params);

		// 第一次进入时判断启动loading界面
		SharedPreferences preferences = getSharedPreferences("share", MODE_PRIVATE);
		// The default true applies only while the key is absent, so only the very first launch
		// sees true.
		boolean isFirstRun = preferences.getBoolean("isFirstRun", true);
		SharedPreferences.Editor editor2 = preferences.edit();
		if (isFirstRun) {
			// Written before the network work starts, and commit writes synchronously, so the next
			// launch takes the else branch even if this one is closed early.
			editor2.putBoolean("isFirstRun", false);
			editor2.commit();
			// The HTTP request blocks, so it runs off the main thread; results come back only
			// through main-looper Handlers.
			new Thread() {
				public void run() {
					replacerun2();
				}
			}.start();
			linearLayout11.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// isSwith stays null until replacerun2's request answers. A tap only reopens the
				// dialog when the switch is "1"; otherwise it does nothing and the delayed
				// navigation still happens.
				if ("1".equals(isSwith)) {
					AlertDialog.Builder builder = new AlertDialog.Builder(Tong1.this);
					builder.setCancelable(true);
					builder.setTitle("亲，有好东西哦！");
					builder.setPositiveButton("进去看看",new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							DianJinPlatform.showOfferWall(
									Tong1.this,
									DianJinPlatform.Oriention.SENSOR,
									DianJinPlatform.OfferWallStyle.BLUE);
						}
					});
					builder.setNeutralButton("下次再说", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,int which) {
							
							final Intent theMain = new Intent(Tong1.this,
									MainActivity.class);
							Tong1.this.startActivity(theMain);
							Tong1.this.finish();
							// The SDK string is parsed to an int, so for example "8" becomes 8,
							// which is at least 5 and enables the fade transition.
							version = Integer.valueOf(Build.VERSION.SDK) ;
							// overridePendingTransition exists from API level 5 (ECLAIR). Build.VERSION.SDK
							// is the same level as a string.
							if (version >= Build.VERSION_CODES.ECLAIR) {
								overridePendingTransition(android.R.anim.fade_in,
										android.R.anim.fade_out);
							}
					    }});
					AlertDialog alert = builder.create();
		            alert.show();
				}
						
			}
	      });
		} else {
			 // On later launches replacerun runs instead, and its default path leads to Tong2
			 // rather than MainActivity.
			 new Thread() {
				public void run() {
					replacerun();
				}
			 }.start();
			 linearLayout11.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if ("1".equals(isSwith)) {
							AlertDialog.Builder builder = new AlertDialog.Builder(Tong1.this);
							builder.setCancelable(true);
							builder.setTitle("亲，有好东西哦！");
							builder.setPositiveButton("进去看看",new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									DianJinPlatform.showOfferWall(
											Tong1.this,
											DianJinPlatform.Oriention.SENSOR,
											DianJinPlatform.OfferWallStyle.BLUE);
								}
							});
							builder.setNeutralButton("下次再说", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,int which) {
									final Intent theMain = new Intent(Tong1.this,
											MainActivity.class);
									Tong1.this.startActivity(theMain);
									Tong1.this.finish();
									version = Integer.valueOf(Build.VERSION.SDK) ;
									if (version >= Build.VERSION_CODES.ECLAIR) {
										overridePendingTransition(android.R.anim.fade_in,
												android.R.anim.fade_out);
									}
							    }});
							AlertDialog alert = builder.create();
				            alert.show();
						}
						
					}
		      });
			 

		}

		new Handler().postDelayed(new Runnable() {
			public void run() {
			};
		}, INTRO_LENGTH);

	}

	/**
	 * Resolves the switch and schedules one UI action: the offer dialog for "1", otherwise a jump
	 * to Tong2. Both happen INTRO_LENGTH after the server answer, not after onCreate.
	 */
	public void replacerun() {// 跳转Tong2或者广告
		
		try {
			
			ads = getAssets().open("cds.bat");
			
		} catch (IOException e2) {
			e2.printStackTrace();
		}
		// The asset's lines, joined into one string, serve as the request URL.
		fuwuqidizhi = inputStream2String(ads);

		// getServiceDate returns "" on any exception or non-200 status, which sends control into
		// the date fallback below.
		isSwith = getServiceDate(fuwuqidizhi);
		if (isSwith == null || "".equals(isSwith)) {
			// Both comparisons are strict, so now equal to startDay or okDay gives "5". Only a
			// time strictly inside the window gives "1"; a time before startDay or after okDay
			// gives "5".
			if (now.before(okDay) && now.after(startDay)) {
				isSwith = "1";
			} else {
				isSwith = "5";
			}
		}
		if (isSwith.equals("1")) {
			// This runs on the worker thread, so the work is posted to the main looper, where
			// dialogs and activity starts must run.
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				public void run() {
					// Skips everything if the activity is already finishing, for example when the
					// user left during the network wait.
					if (isFinishing()) {
						return;
					}
					
					AlertDialog.Builder builder = new AlertDialog.Builder(Tong1.this);
					builder.setCancelable(true);
					builder.setTitle("亲，有好东西哦！");
					builder.setPositiveButton("进去看看",new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							DianJinPlatform.showOfferWall(
									Tong1.this,
									DianJinPlatform.Oriention.SENSOR,
									DianJinPlatform.OfferWallStyle.BLUE);
						}
					});
					builder.setNeutralButton("下次再说", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,int which) {
							
							final Intent theMain = new Intent(Tong1.this,
									MainActivity.class);
							Tong1.this.startActivity(theMain);
							Tong1.this.finish();
							version = Integer.valueOf(Build.VERSION.SDK) ;
							if (version >= Build.VERSION_CODES.ECLAIR) {
								overridePendingTransition(android.R.anim.fade_in,
										android.R.anim.fade_out);
							}
					    }});
					AlertDialog alert = builder.create();
		            alert.show();
				};
			}, INTRO_LENGTH);
		} else {
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				public void run() {
					if (isFinishing()) {
						return;
					}
					// Any switch value other than "1", including an unexpected server reply, ends
					// here.
					final Intent theMain = new Intent(Tong1.this, Tong2.class);
					Tong1.this.startActivity(theMain);
					Tong1.this.finish();
					version = Integer.valueOf(Build.VERSION.SDK) ;
					if (version >= Build.VERSION_CODES.ECLAIR) {
						overridePendingTransition(android.R.anim.fade_in,
								android.R.anim.fade_out);
					}
				};
			}, INTRO_LENGTH);
		}

	}
	
	/**
	 * Same flow as replacerun, but a switch other than "1" leads to MainActivity instead of Tong2.
	 */
	public void replacerun2() {// 跳转main或者广告

		try {
			
			ads = getAssets().open("cds.bat");
		
		} catch (IOException e2) {
			e2.printStackTrace();
		}
		fuwuqidizhi = inputStream2String(ads);
		isSwith = getServiceDate(fuwuqidizhi);
		if (isSwith == null || "".equals(isSwith)) {
			if (now.before(okDay) && now.after(startDay)) {
				isSwith = "1";
			} else {
				isSwith = "5";
			}
		}
		// The server's reply is compared as is, so "1" followed by a newline or spaces does not
		// match and falls to the else branch.
		if (isSwith.equals("1")) {
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				public void run() {
					if (isFinishing()) {
						return;
					}
					
					AlertDialog.Builder builder = new AlertDialog.Builder(Tong1.this);
					builder.setCancelable(true);
					builder.setTitle("亲，有好东西哦！");
					builder.setPositiveButton("进去看看",new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							DianJinPlatform.showOfferWall(
									Tong1.this,
									DianJinPlatform.Oriention.SENSOR,
									DianJinPlatform.OfferWallStyle.BLUE);
						}
					});
					builder.setNeutralButton("下次再说", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,int which) {
							
							final Intent theMain = new Intent(Tong1.this,
									MainActivity.class);
							Tong1.this.startActivity(theMain);
							Tong1.this.finish();
							version = Integer.valueOf(Build.VERSION.SDK) ;
							if (version >= Build.VERSION_CODES.ECLAIR) {
								overridePendingTransition(android.R.anim.fade_in,
										android.R.anim.fade_out);
							}
					    }});
					AlertDialog alert = builder.create();
		            alert.show();
				};
			}, INTRO_LENGTH);
		} else {
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				public void run() {
					if (isFinishing()) {
						return;
					}
					// On the first launch a non-"1" switch skips Tong2 and goes straight to
					// MainActivity.
					final Intent theMain = new Intent(Tong1.this, MainActivity.class);
					Tong1.this.startActivity(theMain);
					Tong1.this.finish();
					version = Integer.valueOf(Build.VERSION.SDK) ;
					if (version >= Build.VERSION_CODES.ECLAIR) {
						overridePendingTransition(android.R.anim.fade_in,
								android.R.anim.fade_out);
					}
				};
			}, INTRO_LENGTH);
		}

	}

	/**
	 * 获取服务器设置
	 */
	public String getServiceDate(String url) {
		// Stays "" unless a 200 response with an entity arrives, so callers treat "" as no answer.
		String data = "";
		HttpParams httpParams = new BasicHttpParams();
		// 设置连接超时
		HttpConnectionParams.setConnectionTimeout(httpParams, 8000);
		// 设置读取超时
		HttpConnectionParams.setSoTimeout(httpParams, 8000);
		HttpClient client = new DefaultHttpClient(httpParams);
		try {
			// The request runs on the calling thread, which onCreate starts for it. Connect and read
			// time out separately at 8000 ms each, so a dead server can hold it for about 16 s.
			HttpPost request = new HttpPost(new URI(url));
			HttpResponse respones = client.execute(request);
			// Any status other than 200, such as a redirect or 404, returns "" without reading the
			// body.
			if (respones.getStatusLine().getStatusCode() == 200) {
				HttpEntity entity = respones.getEntity();
				if (entity != null) {
					data = EntityUtils.toString(entity);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reached after both success and failure, because every exception in the request is caught
		// above, so the connection manager is shut down on every path.
		client.getConnectionManager().shutdown();
		return data;
	}
	
	/**
	 * InputStream 转String
	 */
	String inputStream2String(InputStream is){
        // InputStreamReader without a charset uses the platform default encoding.
        BufferedReader in = new BufferedReader(new InputStreamReader(is));  
        StringBuffer buffer = new StringBuffer();  
        String line = "";  
        try {
			while ((line = in.readLine()) != null){  
			  // readLine strips line endings and nothing is put back, so the lines "a" and "b"
			  // come back as "ab"; an empty stream gives "".
			  buffer.append(line);  
			}
			in.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
        return buffer.toString();
	}

}
