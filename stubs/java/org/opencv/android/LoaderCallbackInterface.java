/*
 * Stand-in for OpenCV's Android loader callback (OpenCV's Android SDK is not served on Maven
 * Central; org.openpnp:opencv carries the core and imgproc classes with desktop natives only):
 * the status constants and the one method the screens use.
 */
package org.opencv.android;

public interface LoaderCallbackInterface {
    /** OpenCV 已加载，可以使用 */
    int SUCCESS = 0;
    /** OpenCV 加载失败（这里没有 OpenCV Manager） */
    int INIT_FAILED = 0xff;

    void onManagerConnected(int status);
}
