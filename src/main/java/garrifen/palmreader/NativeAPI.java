/*
 * JNI declarations for the palmapi library; LoadLibraries must run before any native method, as
 * AnalyserActivity.onCreate does. Bitmaps are passed as plain Object.
 */
package garrifen.palmreader;

class NativeAPI {
    public static void LoadLibraries() {
        System.loadLibrary("palmapi");
    } 

    public static native int nativePrepare(int width, int height);
    
    public static native void nativeRenderBMP(byte[] data, Object outBMP);

    public static native void nativeRenderLine(byte[] inLabel, Object inBMP); 

    public static native int nativeLabelPalm(byte[] inRaw, byte[] outLabel, Object outLabelBMP);

    public static native int nativeReadingPalm(byte[] inLabel, byte[] inRaw, Object outputBMP);

    public static native String nativeQueryInfo(int type); 
}
