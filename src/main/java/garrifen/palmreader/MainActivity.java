/*
 * Builds one HTML string and loads it into the WebView. When the intent's show extra equals
 * "result", the page is the saved reading image followed by one paragraph each for head, heart and
 * life, built from NativeAPI.nativeQueryInfo 0, 1 and 2. Otherwise it is only the help picture
 * from the drawable resources. beginAnalytics starts AnalyserActivity.
 */
package garrifen.palmreader;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;

/**
 * Main screen. It shows the help picture and the button that opens the camera screen, or, with
 * the extra show=result, the saved reading and each line's info.
 */
public class MainActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        // R.id.adlayout is the ad banner's place; ads are not shown.
        WebView webView = (WebView) findViewById(R.id.webview);
        String html;
        // The constant comes first in equals, so a missing extra compares as false and falls
        // through to the help page.
        if ("result".equals(getIntent().getStringExtra("show"))) {
            // The native libraries are loaded only on this path, before nativeQueryInfo is called;
            // the help page needs none.
            NativeAPI.LoadLibraries();
            // AnalyserActivity.writeToFile saved the reading here.
            html = "<img width=\"100%\" src=\"file://" + Environment.getExternalStorageDirectory()
                    + "/PalmReader/1.jpeg\"/>"
                    + "<p>" + getString(R.string.head_name) + ": " + NativeAPI.nativeQueryInfo(0) + "</p>"
                    + "<p>" + getString(R.string.heart_name) + ": " + NativeAPI.nativeQueryInfo(1) + "</p>"
                    + "<p>" + getString(R.string.life_name) + ": " + NativeAPI.nativeQueryInfo(2) + "</p>";
        } else {
            html = "<img width=\"100%\" src=\"file:///android_res/drawable/help.png\"/>";
        }
        webView.getSettings().setAllowFileAccess(true);
        webView.loadDataWithBaseURL("file:///", html, "text/html", "utf-8", null);
    }

    /** The begin_analytics button of layout main. */
    public void beginAnalytics(View v) {
        startActivity(new Intent(this, AnalyserActivity.class));
    }
}
