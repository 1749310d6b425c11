/*
 * Stand-in for the seui framework's LogUtils (the framework that hosts this plug-in is not served
 * anywhere): logGGQ writes a debug line to the Android log.
 */
package app.seui.framework.extend.utils;

import android.util.Log;

public class LogUtils {
    public static void logGGQ(String msg) {
        Log.d("GGQ", msg);
    }
}
