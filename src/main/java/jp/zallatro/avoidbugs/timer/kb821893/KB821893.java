/*
 * Loads the KB821893 native library on class initialization, before either native method runs.
 */
package jp.zallatro.avoidbugs.timer.kb821893;

public class KB821893 {
    static {
        System.loadLibrary("KB821893");
    }

    public static native void beginTimer(int period);

    public static native void endTimer(int period);
}
