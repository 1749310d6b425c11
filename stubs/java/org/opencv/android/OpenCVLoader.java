/*
 * Stand-in for OpenCV's Android OpenCVLoader (OpenCV's Android SDK is not served on Maven
 * Central): loads the native library that org.openpnp:opencv bundles for this machine.
 */
package org.opencv.android;

import android.content.Context;
import android.util.Log;

public class OpenCVLoader {
    private static final String TAG = "OpenCV/OpenCVLoader";

    /**
     * Loads the bundled natives; false when they cannot be loaded here.
     */
    public static boolean initDebug() {
        try {
            nu.pattern.OpenCV.loadLocally();
            return true;
        } catch (Throwable e) {
            Log.e(TAG, "OpenCV natives not loaded: " + e);
            return false;
        }
    }

    /**
     * There is no OpenCV Manager to connect to here: the callback hears INIT_FAILED.
     */
    public static boolean initAsync(String version, Context appContext, LoaderCallbackInterface callback) {
        Log.e(TAG, "no OpenCV Manager for version " + version);
        callback.onManagerConnected(LoaderCallbackInterface.INIT_FAILED);
        return false;
    }
}
