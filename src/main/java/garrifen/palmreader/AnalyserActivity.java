/*
 * Camera screen that captures a palm image, has native code find and draw palm lines, and saves an
 * annotated JPEG. A small state machine drives it. The first preview frame after the camera is
 * ready is labeled and state moves to LABELING. The start button stops the preview and hands the
 * last copied frame to ProcThread. The worker's result is posted back to the main thread as
 * DISPLAY_SHOW, and a touch on the overlay then returns to LABELING. Buffers are allocated only
 * once the camera reports ready.
 */
package garrifen.palmreader;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Camera.PreviewCallback;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class AnalyserActivity extends Activity implements 
                    View.OnTouchListener,
                    CameraView.CameraReadyCallback,
                    OverlayView.UpdateDoneCallback { 

    /**
     * INITING lasts until the first frame is labeled, LABELING while previewing, PROCESSING while
     * ProcThread runs, and DISPLAY_SHOW once its result is shown.
     */
    private enum AppState {INITING, LABELING, PROCESSING, DISPLAY_SHOW};

    private CameraView cameraView_;
    private OverlayView overlayView_;
    private ImageButton btnStart; 
    private Button btnResult;
    private TextView tvMsg;
    private ProgressDialog processDialog = null;

    private AppState state_ = AppState.INITING;

    /**
     * Latest preview frame: one full plane plus half as much again, so 640x480 gives 307200 +
     * 153600 = 460800 bytes. It is shared by the preview callback, the touch handler and
     * ProcThread.
     */
    private byte[] rawFrame_ = null;
    /**
     * One byte per preview pixel, filled by nativeLabelPalm and read by nativeReadingPalm and
     * nativeRenderLine.
     */
    private byte[] labelFrame_ = null;
    private Bitmap resultBMP_;
    private Bitmap rawBMP_;

    private ProcThread procThread_ = null;
  
    private View.OnClickListener startAction = new View.OnClickListener(){
        public void onClick(View V) {
            startAnalytics();         
        }
    };
  
    private View.OnClickListener resultAction = new View.OnClickListener(){
        public void onClick(View v) {
            showResult();
        }
    };

    private PreviewCallback previewCb_ = new PreviewCallback() {
        public void onPreviewFrame(byte[] frame, Camera c) {
            int wid = cameraView_.PreviewWidth();
            int hei = cameraView_.PreviewHeight();

            // Copies exactly the allocated size on every frame, whatever the state, so rawFrame_
            // holds the newest frame when analysis starts; a shorter frame makes get throw
            // BufferUnderflowException.
            ByteBuffer bbuffer = ByteBuffer.wrap(frame);
            bbuffer.get(rawFrame_, 0, wid*hei + wid*hei/2);
            // Only the first frame after INITING is labeled and drawn; later frames are copied but
            // not processed.
            if ( state_ == AppState.INITING) {
                resultBMP_.eraseColor(Color.TRANSPARENT);
                NativeAPI.nativeLabelPalm(rawFrame_, labelFrame_, resultBMP_);
                overlayView_.DrawResult(resultBMP_);
                state_ = AppState.LABELING;
            } 
        }
    };
 
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The native library must be loaded before onCameraReady calls nativePrepare.
        NativeAPI.LoadLibraries();

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window win = getWindow();
        win.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        win.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.analyser); 

        btnStart = (ImageButton) findViewById(R.id.btn_start);
        btnStart.setOnClickListener(startAction);
    
        btnResult = (Button) findViewById(R.id.btn_next);  
        btnResult.setOnClickListener(resultAction);

        tvMsg = (TextView) findViewById(R.id.tv_message);
        
        initCamera();
        tvMsg.setText(getString(R.string.msg_help));
        tvMsg.setVisibility(View.VISIBLE);
    }

    public void onCameraReady() {
        int wid = cameraView_.PreviewWidth();
        int hei = cameraView_.PreviewHeight();
        rawFrame_ = new byte[wid*hei + wid*hei/2];
        labelFrame_ = new byte[wid*hei];
        // Sized to the overlay rather than the preview, since this bitmap is what
        // OverlayView.DrawResult shows.
        resultBMP_ = Bitmap.createBitmap(overlayView_.getWidth(), overlayView_.getHeight(), Bitmap.Config.ARGB_8888); 
        // Width and height are swapped: a 640x480 preview gives a bitmap 480 wide and 640 tall,
        // which drawResult copies and annotates.
        rawBMP_ = Bitmap.createBitmap(hei, wid, Bitmap.Config.ARGB_8888); 
        NativeAPI.nativePrepare(wid, hei);

        // The callback is attached last, after the buffers and nativePrepare, because previewCb_
        // writes into rawFrame_ and resultBMP_ on the very first frame.
        cameraView_.SetPreview(previewCb_);
    }

    public void onUpdateDone() { } 

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Resets state and releases the camera, then finishes, so coming back creates a fresh
        // instance that goes through onCreate and INITING again.
        state_ = AppState.INITING;

        cameraView_.StopPreview();
        cameraView_.Release();
        this.finish();
    }

    @Override
    public void onBackPressed() {
        // Returns to MainActivity with an empty bundle, unlike showResult, which adds show=result.
        // This activity is not finished here; it finishes in onPause once MainActivity starts over
        // it.
        Intent mainIntent = new Intent(this, MainActivity.class); 
        Bundle bd = new Bundle();
        mainIntent.putExtras(bd);
        startActivity(mainIntent);
    }

    public boolean onTouch(View v, MotionEvent evt) {
        // While labeling, a touch only refocuses. In DISPLAY_SHOW it restores the help text and
        // start button, re-labels the kept rawFrame_ and restarts the preview. Other states ignore
        // touches, and returning false leaves the event unconsumed.
        if ( state_ == AppState.LABELING)  {
            cameraView_.AutoFocus();
        } else if ( state_ == AppState.DISPLAY_SHOW ) {
            tvMsg.setText(getString(R.string.msg_help));
            tvMsg.setVisibility(View.VISIBLE);
            btnResult.setVisibility(View.GONE);
            btnStart.setVisibility(View.VISIBLE);
            state_ = AppState.LABELING;
            resultBMP_.eraseColor(Color.TRANSPARENT);
            NativeAPI.nativeLabelPalm(rawFrame_, labelFrame_, resultBMP_);
            overlayView_.DrawResult(resultBMP_);
            cameraView_.SetPreview(previewCb_);
            cameraView_.StartPreview();
        }
        return false;
    }
    
    private void initCamera() {
        SurfaceView cameraSurface = (SurfaceView) findViewById(R.id.surface_camera);
        cameraView_ = new CameraView(cameraSurface, 640, 480, 640, 480);
        cameraView_.setCameraReadyCallback(this);
        
        overlayView_ = (OverlayView)findViewById(R.id.surface_overlay);
        overlayView_.setOnTouchListener(this);
        overlayView_.setUpdateDoneCallback(this);
    }
    
    private void showResult() {
        Intent mainIntent = new Intent(this, MainActivity.class); 
        Bundle bd = new Bundle();
        bd.putString("show", "result");
        mainIntent.putExtras(bd);
        startActivity(mainIntent);
    }

    public void writeToFile(Bitmap bmp, String FileName) {
        // Files go to a PalmReader folder under external storage, created if missing. A file with
        // the same name is overwritten, and an IOException is only printed.
        File file = new File(Environment.getExternalStorageDirectory()+"/PalmReader/");
        if (!file.exists()) { file.mkdirs(); }
        try{
            File myCaptureFile = new File(Environment.getExternalStorageDirectory()+"/PalmReader/" + FileName);
            FileOutputStream fos = new FileOutputStream(myCaptureFile);
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
        } 
        catch (IOException e) { 
            e.printStackTrace();
        }    
    }

    private void drawResult() {
        int wid = rawBMP_.getWidth();
        int hei = rawBMP_.getHeight();
        Rect srcRect = new Rect(0,0, wid, hei);
        Rect dstRect = new Rect(srcRect);
        // Works on a copy so rawBMP_ stays a plain render of the frame.
        Bitmap showBMP = Bitmap.createBitmap(wid, hei, Bitmap.Config.ARGB_8888); 

        Canvas cc = new Canvas(showBMP);
        cc.drawBitmap(rawBMP_, srcRect, dstRect, null);
        NativeAPI.nativeRenderLine(labelFrame_, showBMP); 
        
        Paint myPaint = new Paint(); 
        myPaint.setStrokeWidth(5);
        myPaint.setStyle(Paint.Style.FILL);
        myPaint.setTextSize(28);   

        // Legend at the bottom right: three 80-pixel strokes 40 pixels apart, each with a label to
        // its right whose baseline is 10 pixels below the line. For a 480x640 bitmap the red
        // stroke runs from x=300 to 380 at y=520, and its label starts at x=390, y=530.
        myPaint.setColor(Color.RED);
        cc.drawLine(wid-180, hei-120, wid-100, hei-120, myPaint);
        myPaint.setColor(Color.GREEN);
        cc.drawLine(wid-180, hei-80, wid-100, hei-80, myPaint);
        myPaint.setColor(Color.BLUE);
        cc.drawLine(wid-180, hei-40, wid-100, hei-40, myPaint);
        myPaint.setColor(Color.WHITE);
        cc.drawText(getString(R.string.head_name), wid-90, hei-110, myPaint);
        cc.drawText(getString(R.string.heart_name), wid-90, hei-70, myPaint);
        cc.drawText(getString(R.string.life_name), wid-90, hei-30, myPaint);
        cc.drawText(getString(R.string.version), 16, hei-110, myPaint);


        // Always the same file name, so each successful reading replaces the last saved image.
        writeToFile(showBMP, "1.jpeg");
    }

    private void startAnalytics() {
        if ( state_ == AppState.LABELING) {
            // Clearing the preview callback before stopping keeps previewCb_ from overwriting
            // rawFrame_ while ProcThread reads it. Presses in any state but LABELING are ignored,
            // so a second press during processing starts no second thread.
            cameraView_.SetPreview(null);
            processDialog = ProgressDialog.show(AnalyserActivity.this,"",getString(R.string.msg_recognise),true);
            processDialog.show();
            btnStart.setVisibility(View.GONE);
            cameraView_.StopPreview();
            state_= AppState.PROCESSING;

            procThread_ = new ProcThread();
            procThread_.start();
        }
    }

    private class ProcThread extends Thread {
        @Override
        public void run() {
            // Runs off the main thread. It renders the frozen frame into the overlay bitmap and
            // into rawBMP_, then lets nativeReadingPalm combine it with the labels; a positive
            // return means a reading was made, and drawResult saves it.
            resultBMP_.eraseColor(Color.TRANSPARENT);
            NativeAPI.nativeRenderBMP(rawFrame_, resultBMP_);
            overlayView_.DrawResult(resultBMP_);

            rawBMP_.eraseColor(Color.TRANSPARENT);
            NativeAPI.nativeRenderBMP(rawFrame_, rawBMP_); 

            int ret = NativeAPI.nativeReadingPalm(labelFrame_, rawFrame_, resultBMP_);
           
            if ( ret > 0 ) {
                drawResult();
            }
            overlayView_.DrawResult(resultBMP_);
            // update UI
            Handler handler = new Handler(Looper.getMainLooper());   
            // Views may only be changed on the main thread, so the dialog and messages are updated
            // through a Handler on the main looper. DISPLAY_SHOW is set on success and failure
            // alike, so a touch can restart labeling either way.
            handler.post( new Runnable(){
                public void run() {
                    if ( processDialog != null) {
                        processDialog.dismiss();
                        processDialog = null;
                        state_ = AppState.DISPLAY_SHOW;
                    }
                    if (ret > 0) {
                        tvMsg.setText(getString(R.string.msg_ok));
                        btnResult.setVisibility(View.VISIBLE);
                        tvMsg.setVisibility(View.VISIBLE);
                    } else {
                        tvMsg.setText(getString(R.string.msg_error));
                        tvMsg.setVisibility(View.VISIBLE);
                    }
                }
            });
            
        }
    }
}
