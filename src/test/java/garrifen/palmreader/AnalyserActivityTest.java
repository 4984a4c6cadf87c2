/*
 * Runs the palm reader end to end with synthetic frames. openCamera goes from the launcher splash
 * to the main screen, presses the begin button to reach AnalyserActivity, and fires surfaceCreated
 * by hand. It then uses reflection to get the activity's Camera, so frames can be pushed through
 * the shadow's preview callback. readPalm pushes a frame, presses start and polls the main looper
 * until the progress dialog closes, then returns the status text. One test follows a reading to
 * the saved JPEG, the result page and pause; the other feeds a frame without skin.
 */
package garrifen.palmreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

import tong.ge.Tong1;

@RunWith(RobolectricTestRunner.class)
public class AnalyserActivityTest {
    /**
     * The frame size in landscape sensor order; NativeAPITest imports these constants and
     * palmFrame.
     */
    static final int W = 640, H = 480;

    /** An NV21 frame: a skin-coloured palm with the given darker strokes {x0, x1, y0, y1}. */
    static byte[] palmFrame(boolean skin, int[]... strokes) {
        // NV21 layout: W*H luma bytes, then one interleaved V,U pair per 2x2 block, so 640*480*3/2
        // = 460800 bytes.
        byte[] frame = new byte[W * H * 3 / 2];
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                // The palm covers x 100..539 and y 60..419 at luma 180, and stroke pixels inside
                // it drop to 100. Everything else, including stroke parts outside the palm, has
                // luma 60 and neutral chroma 128.
                boolean palm = skin && x >= 100 && x < 540 && y >= 60 && y < 420;
                int luma = palm ? 180 : 60;
                for (int[] s : strokes) {
                    if (palm && x >= s[0] && x <= s[1] && y >= s[2] && y <= s[3]) luma = 100;
                }
                frame[y * W + x] = (byte) luma;
                // x & ~1 rounds down to the pair's even offset, so both pixels of a pair and both
                // rows of a block write the same V and U.
                int uv = W * H + (y / 2) * W + (x & ~1);
                frame[uv] = (byte) (palm ? 150 : 128);
                frame[uv + 1] = (byte) (palm ? 100 : 128);
            }
        }
        return frame;
    }

    /**
     * Strokes are inclusive {x0, x1, y0, y1}. HEART and HEAD are 6 columns wide and 360 - 120 + 1
     * = 241 rows tall, at x 200 and 300. LIFE is 480 - 220 + 1 = 261 columns long and 6 rows tall,
     * at y 380.
     */
    static final int[] HEART = {200, 205, 120, 360}, HEAD = {300, 305, 120, 360}, LIFE = {220, 480, 380, 385};

    private ActivityController<AnalyserActivity> analyser;
    private Camera camera;

    private AnalyserActivity openCamera() throws Exception {
        // From the launcher: the splash (no switch server: the date window) opens the main screen.
        Tong1 splash = Robolectric.setupActivity(Tong1.class);
        // 1.5 seconds of main-looper time lets the splash's delayed start of MainActivity run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        ActivityController<MainActivity> main =
                Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup();
        WebView help = (WebView) main.get().findViewById(R.id.webview);
        assertTrue(shadowOf(help).getLastLoadDataWithBaseURL().data.contains("drawable/help.png"));
        // The begin button is the second child of the WebView's parent in layout main.
        Button begin = (Button) ((ViewGroup) help.getParent()).getChildAt(1);
        assertEquals(main.get().getString(R.string.begin_analytics), begin.getText().toString());
        begin.performClick();
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        analyser = Robolectric.buildActivity(AnalyserActivity.class, intent).setup();
        SurfaceView surface = (SurfaceView) analyser.get().findViewById(R.id.surface_camera);
        // The fake holder never creates a surface, so each registered callback, CameraView's among
        // them, is called by hand; this is what opens the shadow camera.
        for (SurfaceHolder.Callback cb : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            cb.surfaceCreated(surface.getHolder());
        }
        // cameraView_ and camera_ are private, so reflection fetches the Camera the activity is
        // using.
        Field cameraView = AnalyserActivity.class.getDeclaredField("cameraView_");
        cameraView.setAccessible(true);
        Field cameraField = CameraView.class.getDeclaredField("camera_");
        cameraField.setAccessible(true);
        camera = (Camera) cameraField.get(cameraView.get(analyser.get()));
        return analyser.get();
    }

    private String readPalm(AnalyserActivity activity, byte[] frame) throws Exception {
        // The frame goes through the preview callback the activity registered, just as a camera
        // frame would.
        shadowOf(camera).invokePreviewCallback(frame);
        activity.findViewById(R.id.btn_start).performClick();
        assertEquals(activity.getString(R.string.msg_recognise),
                shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        TextView message = (TextView) activity.findViewById(R.id.tv_message);
        // Up to 200 rounds of 20 ms, about 4 seconds. Sleeping gives other threads time, and
        // idling runs whatever they posted to the main looper.
        for (int i = 0; i < 200 && ShadowDialog.getLatestDialog().isShowing(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return message.getText().toString();
    }

    private void touch(View view) {
        long t = SystemClock.uptimeMillis();
        // Only a DOWN is sent; no UP follows.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
    }

    private static int channel(int pixel) {
        int r = Color.red(pixel), g = Color.green(pixel), b = Color.blue(pixel);
        // A channel wins only when it exceeds twice each of the other two: 0 is red, 1 green, 2
        // blue, -1 none. For example, (200, 40, 30) gives 0.
        return r > 2 * Math.max(g, b) ? 0 : g > 2 * Math.max(r, b) ? 1 : b > 2 * Math.max(r, g) ? 2 : -1;
    }

    @Test
    public void readsThePalmAndShowsTheResult() throws Exception {
        AnalyserActivity activity = openCamera();
        ShadowCamera shadowCamera = shadowOf(camera);
        assertEquals(90, shadowCamera.getDisplayOrientation());
        View overlay = activity.findViewById(R.id.surface_overlay);
        // Before any frame has arrived, a touch requests no autofocus; after one has arrived, it
        // does.
        touch(overlay);
        assertFalse(shadowCamera.hasRequestedAutoFocus());

        byte[] palm = palmFrame(true, HEART, HEAD, LIFE);
        shadowCamera.invokePreviewCallback(palm);
        touch(overlay);
        assertTrue(shadowCamera.hasRequestedAutoFocus());
        assertEquals(activity.getString(R.string.msg_ok), readPalm(activity, palm));
        // Reading stops the preview and shows the next button.
        assertFalse(shadowCamera.isPreviewing());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_next).getVisibility());

        // The saved reading: head red, heart green, life blue, on the raw frame turned to portrait.
        Bitmap saved = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory() + "/PalmReader/1.jpeg");
        // The saved picture is portrait and H wide, so frame point (x, y) lands at (H-1-y, x). The
        // head stroke at x 302, y 240 becomes (239, 302).
        assertEquals(H, saved.getWidth());
        assertEquals(0, channel(saved.getPixel(H - 1 - 240, 302)));
        assertEquals(1, channel(saved.getPixel(H - 1 - 240, 202)));
        assertEquals(2, channel(saved.getPixel(H - 1 - 382, 350)));

        activity.findViewById(R.id.btn_next).performClick();
        Intent result = shadowOf(activity).getNextStartedActivity();
        assertEquals("result", result.getStringExtra("show"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, result).setup().get();
        String page = shadowOf((WebView) main.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("/PalmReader/1.jpeg"));
        // Head and heart match the 241 rows of HEAD and HEART, and life matches the 261 columns of
        // LIFE.
        assertTrue(page.contains(main.getString(R.string.head_name) + ": 241"));
        assertTrue(page.contains(main.getString(R.string.heart_name) + ": 241"));
        assertTrue(page.contains(main.getString(R.string.life_name) + ": 261"));

        // A touch after the result goes back to labelling; back opens the main screen; pause ends it.
        touch(overlay);
        assertEquals(View.GONE, activity.findViewById(R.id.btn_next).getVisibility());
        assertTrue(shadowCamera.isPreviewing());
        activity.onBackPressed();
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Pausing releases the camera and finishes the activity.
        analyser.pause();
        assertTrue(shadowCamera.isReleased());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void frameWithoutPalmGivesError() throws Exception {
        AnalyserActivity activity = openCamera();
        assertEquals(activity.getString(R.string.msg_error), readPalm(activity, palmFrame(false)));
        assertEquals(View.GONE, activity.findViewById(R.id.btn_next).getVisibility());
    }
}
