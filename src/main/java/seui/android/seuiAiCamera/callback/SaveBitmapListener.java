package seui.android.seuiAiCamera.callback;

/**
 * 图片保存结果回调
 */
public interface SaveBitmapListener {

    /**
     * 保存成功
     *
     * @param path 图片文件的路径
     */
    void onSave(String path);

    /**
     * 保存失败
     *
     * @param message
     */
    void onError(String message);
}
