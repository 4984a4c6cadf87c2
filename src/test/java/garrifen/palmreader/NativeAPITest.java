/*
 * Calls the native palm routines directly on frames from AnalyserActivityTest.palmFrame, loading
 * the libraries once for the class. read follows the call order the routines need: nativePrepare
 * with the frame size, then nativeLabelPalm to fill one label byte per pixel, then
 * nativeReadingPalm to classify lines in that buffer. nativeQueryInfo then reports on each line.
 * The second test checks that nativeRenderBMP turns the landscape frame clockwise into a smaller
 * portrait bitmap.
 */
package garrifen.palmreader;

import static garrifen.palmreader.AnalyserActivityTest.H;
import static garrifen.palmreader.AnalyserActivityTest.HEAD;
import static garrifen.palmreader.AnalyserActivityTest.HEART;
import static garrifen.palmreader.AnalyserActivityTest.LIFE;
import static garrifen.palmreader.AnalyserActivityTest.W;
import static garrifen.palmreader.AnalyserActivityTest.palmFrame;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeAPITest {

    @BeforeClass
    public static void load() {
        NativeAPI.LoadLibraries();
    }

    private static byte[] read(byte[] frame) {
        byte[] label = new byte[W * H];
        // The bitmap is portrait, H wide and W tall, matching the turned frame.
        Bitmap bmp = Bitmap.createBitmap(H, W, Bitmap.Config.ARGB_8888);
        NativeAPI.nativePrepare(W, H);
        NativeAPI.nativeLabelPalm(frame, label, bmp);
        NativeAPI.nativeReadingPalm(label, frame, bmp);
        return label;
    }

    @Test
    public void linesAreClassifiedByDirectionAndOrderAndSmallOnesDropped() {
        int[] speck = {450, 455, 100, 106};  // 42 pixels: under the 50 that make a line
        // The strokes are given in mixed order, so the classes must come from position and
        // direction, not from argument order.
        byte[] label = read(palmFrame(true, LIFE, speck, HEAD, HEART));
        assertEquals(3, label[240 * W + 202]);   // upper across: heart
        assertEquals(2, label[240 * W + 302]);   // lower across: head
        assertEquals(4, label[382 * W + 350]);   // along: life
        assertEquals(1, label[103 * W + 452]);   // the speck stays plain palm
        assertEquals("241", NativeAPI.nativeQueryInfo(0));

        // Two strokes across and none along: heart and head, no life line.
        label = read(palmFrame(true, HEAD, HEART));
        assertEquals(3, label[240 * W + 202]);
        assertEquals(2, label[240 * W + 302]);
        assertEquals("0", NativeAPI.nativeQueryInfo(2));
    }

    @Test
    public void bitmapShowsTheFrameTurnedAndScaled() {
        byte[] frame = palmFrame(false);
        for (int y = 0; y < 48; y++) {
            for (int x = 0; x < 64; x++) {
                frame[y * W + x] = (byte) 255;  // the frame's top-left corner is white
            }
        }
        // 240 by 320 is half of 480 by 640, so each bitmap pixel covers 2 by 2 frame pixels. The
        // 64 by 48 white corner becomes 24 columns (216..239) by 32 rows at the bitmap's right
        // edge.
        Bitmap bmp = Bitmap.createBitmap(240, 320, Bitmap.Config.ARGB_8888);
        NativeAPI.nativePrepare(W, H);
        NativeAPI.nativeRenderBMP(frame, bmp);
        // Turned clockwise: the frame's top-left shows at the bitmap's top-right.
        assertEquals(0xFFFFFFFF, bmp.getPixel(239, 0));
        assertEquals(0xFFFFFFFF, bmp.getPixel(240 - 24, 31));
        // 0xFF3C3C3C has 60 in each channel, the luma palmFrame gives outside the palm.
        assertEquals(0xFF3C3C3C, bmp.getPixel(240 - 25, 32));
        assertEquals(0xFF3C3C3C, bmp.getPixel(0, 0));
    }
}
