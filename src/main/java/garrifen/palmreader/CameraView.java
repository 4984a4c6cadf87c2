/*
 * Opens the camera when the holder reports the surface created, picks the supported preview size
 * nearest the requested one, and applies it together with the fixed picture size. It then turns
 * the display 90 degrees and starts the preview before calling the ready callback. Until
 * surfaceCreated has run, camera_ is null, so SetPreview, StartPreview and AutoFocus must wait for
 * onCameraReady, while StopPreview and Release check for null. PreviewWidth and PreviewHeight
 * report the requested size before that point and the chosen size after it.
 */
package garrifen.palmreader;

import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Drives the camera on a SurfaceView: it opens the camera when the surface is created, starts the
 * portrait preview and then calls CameraReadyCallback. Preview frames are NV21.
 */
public class CameraView implements SurfaceHolder.Callback {

    public interface CameraReadyCallback {
        void onCameraReady();
    }

    /**
     * Set in surfaceCreated and back to null in Release; a later surfaceCreated opens the camera
     * again.
     */
    private Camera camera_ = null;
    private CameraReadyCallback cameraReadyCb_ = null;
    /**
     * Holds the requested size at first; surfaceCreated overwrites it with the nearest supported
     * size.
     */
    private int previewWidth_;
    private int previewHeight_;
    private final int pictureWidth_;
    private final int pictureHeight_;

    public CameraView(SurfaceView surface, int previewWidth, int previewHeight,
                      int pictureWidth, int pictureHeight) {
        previewWidth_ = previewWidth;
        previewHeight_ = previewHeight;
        pictureWidth_ = pictureWidth;
        pictureHeight_ = pictureHeight;
        // Registering here routes surfaceCreated to this object. onCameraReady fires only if the
        // callback is already set by then, so it should be set before the surface appears.
        surface.getHolder().addCallback(this);
    }

    public void setCameraReadyCallback(CameraReadyCallback cb) {
        cameraReadyCb_ = cb;
    }

    public int PreviewWidth() {
        return previewWidth_;
    }

    public int PreviewHeight() {
        return previewHeight_;
    }

    public void SetPreview(Camera.PreviewCallback cb) {
        camera_.setPreviewCallback(cb);
    }

    public void StartPreview() {
        camera_.startPreview();
    }

    // StopPreview and Release may come on pause before the surface, and so the camera, exists.
    public void StopPreview() {
        if (camera_ != null) {
            camera_.stopPreview();
        }
    }

    public void Release() {
        if (camera_ != null) {
            camera_.setPreviewCallback(null);
            camera_.release();
            camera_ = null;
        }
    }

    public void AutoFocus() {
        camera_.autoFocus(null);
    }

    public void surfaceCreated(SurfaceHolder holder) {
        camera_ = Camera.open();
        try {
            camera_.setPreviewDisplay(holder);
        } catch (IOException e) {
            e.printStackTrace();
        }
        Camera.Parameters params = camera_.getParameters();
        // The wanted preview size, or the closest one that the camera supports.
        Camera.Size best = null;
        // The distance is the sum of the width and height differences. For a 640x480 request,
        // 640x360 (0 + 120 = 120) beats 800x600 (160 + 120 = 280). A tie keeps the size listed
        // earlier.
        for (Camera.Size size : params.getSupportedPreviewSizes()) {
            if (best == null || Math.abs(size.width - previewWidth_) + Math.abs(size.height - previewHeight_)
                    < Math.abs(best.width - previewWidth_) + Math.abs(best.height - previewHeight_)) {
                best = size;
            }
        }
        previewWidth_ = best.width;
        previewHeight_ = best.height;
        params.setPreviewSize(previewWidth_, previewHeight_);
        params.setPictureSize(pictureWidth_, pictureHeight_);
        camera_.setParameters(params);
        // The screen is portrait and the sensor landscape.
        camera_.setDisplayOrientation(90);
        // The preview is already running when onCameraReady is called, so the callback can attach
        // a preview callback straight away.
        camera_.startPreview();
        if (cameraReadyCb_ != null) {
            cameraReadyCb_.onCameraReady();
        }
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}
