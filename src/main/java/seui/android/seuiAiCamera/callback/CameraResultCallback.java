package seui.android.seuiAiCamera.callback;

import android.media.Image;

/**
 * Every Image is closed right after these callbacks return, so copy any pixel data before
 * returning.
 */
public interface CameraResultCallback {

    /**
     * 预览照片回调
     *
     * @param image
     */
    void onPreview(Image image);

    /**
     * 拍摄照片回调
     *
     * @param image
     */
    void onCapture(Image image);

    /**
     * camera2错误回调
     *
     * @param errMsg
     */
    void onCameraException(String errMsg);
}
