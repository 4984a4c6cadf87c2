/*
 * Keeps the latest bitmap in a volatile field, so a worker thread can hand it over through
 * DrawResult, which then requests a redraw on the UI thread. onDraw stretches that bitmap over the
 * view's full size and then calls the update-done callback.
 */
package garrifen.palmreader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * Transparent view over the camera surface that draws the last bitmap given to DrawResult over
 * its whole area.
 */
public class OverlayView extends View {

    public interface UpdateDoneCallback {
        void onUpdateDone();
    }

    private UpdateDoneCallback updateDoneCb_ = null;
    private volatile Bitmap resultBMP_ = null;

    public OverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setUpdateDoneCallback(UpdateDoneCallback cb) {
        updateDoneCb_ = cb;
    }

    /** May be called from any thread. */
    public void DrawResult(Bitmap bmp) {
        resultBMP_ = bmp;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (resultBMP_ != null) {
            canvas.drawBitmap(resultBMP_, null, new Rect(0, 0, getWidth(), getHeight()), null);
        }
        // The callback runs after every draw, including draws before any bitmap has arrived and
        // redraws the system triggers by itself.
        if (updateDoneCb_ != null) {
            updateDoneCb_.onUpdateDone();
        }
    }
}
