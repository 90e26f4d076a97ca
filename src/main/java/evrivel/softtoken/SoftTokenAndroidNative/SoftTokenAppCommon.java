package evrivel.softtoken.SoftTokenAndroidNative;

class SoftTokenAppCommon {
    private static final String TAG = "SoftToken";

    /**
     * Writes a debug line to android.util.Log. A message without arguments is written as it is, so
     * a '%' in it is not read as a format.
     */
    public static void Log(String format, Object... args) {
        android.util.Log.d(TAG, args.length == 0 ? format : String.format(format, args));
    }
}
