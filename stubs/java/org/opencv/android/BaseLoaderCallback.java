/*
 * Stand-in for OpenCV's Android BaseLoaderCallback (OpenCV's Android SDK is not served on Maven
 * Central): the screens subclass it and hand statuses other than SUCCESS on to it.
 */
package org.opencv.android;

import android.content.Context;
import android.util.Log;

public class BaseLoaderCallback implements LoaderCallbackInterface {
    private static final String TAG = "OpenCV/BaseLoaderCallback";
    protected Context mAppContext;

    public BaseLoaderCallback(Context context) {
        mAppContext = context;
    }

    @Override
    public void onManagerConnected(int status) {
        // SUCCESS 无需处理，其他状态只记录下来
        if (status != SUCCESS) {
            Log.e(TAG, "OpenCV loading failed, status " + status);
        }
    }
}
