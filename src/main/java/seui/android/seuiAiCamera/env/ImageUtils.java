/*
 * Builds the android.graphics.Matrix that maps points of a source image into a destination image.
 * It moves the source centre to the origin, rotates, scales and then moves to the destination
 * centre. MultiBoxTracker uses it to place detection boxes on its canvas.
 */
package seui.android.seuiAiCamera.env;

import android.graphics.Matrix;

/**
 * 图像坐标变换
 */
public class ImageUtils {

    /**
     * 从源图（如相机帧）到目标图（如 300x300 的检测输入）的变换：源图中心移到原点，
     * 旋转 applyRotation 度（90 的倍数），缩放到铺满目标图，再移到目标图中心。
     * maintainAspectRatio 为 true 时两个方向用同一个（较大的）缩放系数。
     */
    public static Matrix getTransformationMatrix(int srcWidth, int srcHeight, int dstWidth, int dstHeight,
                                                 int applyRotation, boolean maintainAspectRatio) {
        Matrix matrix = new Matrix();
        matrix.postTranslate(-srcWidth / 2.0f, -srcHeight / 2.0f);
        matrix.postRotate(applyRotation);

        // 转 90 或 270 度后源图的宽高互换
        boolean transpose = (Math.abs(applyRotation) + 90) % 180 == 0;
        int inWidth = transpose ? srcHeight : srcWidth;
        int inHeight = transpose ? srcWidth : srcHeight;
        // Example: a 640x480 source rotated 90 counts as 480 wide and 640 high, so fitting it to
        // 300x300 gives scaleX 300/480 = 0.625 and scaleY 300/640 ≈ 0.469.
        float scaleX = dstWidth / (float) inWidth;
        float scaleY = dstHeight / (float) inHeight;
        if (maintainAspectRatio) {
            // The larger factor fills the destination and lets the other side overflow: 0.625 in
            // the example above.
            float scale = Math.max(scaleX, scaleY);
            matrix.postScale(scale, scale);
        } else {
            matrix.postScale(scaleX, scaleY);
        }

        matrix.postTranslate(dstWidth / 2.0f, dstHeight / 2.0f);
        return matrix;
    }
}
