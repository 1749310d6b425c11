/*
 * Helpers for the camera pipeline: choosing a preview size from the camera's sizes, turning a YUV
 * camera Image into ARGB ints through ImageUtil, and hashing text to a lowercase hex MD5 string.
 */
package seui.android.seuiAiCamera.util;

import android.media.Image;
import android.util.Size;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.seui.framework.extend.utils.ImageUtil;
import seui.android.seuiAiCamera.camera.CompareSizesByArea;

public class TensorFlowUtil {

    /**
     * 选择预览尺寸：相机尺寸是横向的，预览控件是竖向的，所以尺寸的宽对应控件的高。
     * Picks the smallest size that covers the view, else the largest size there is.
     */
    public static Size getBestSize(Size[] sizes, int viewWidth, int viewHeight) {
        List<Size> bigEnough = new ArrayList<>();
        for (Size size : sizes) {
            // Example: for a 1080x1920 view, 1920x1080 qualifies (1920 >= 1920 and 1080 >= 1080),
            // but 1280x720 does not.
            if (size.getWidth() >= viewHeight && size.getHeight() >= viewWidth) {
                bigEnough.add(size);
            }
        }
        if (bigEnough.size() > 0) {
            return Collections.min(bigEnough, new CompareSizesByArea());
        }
        // An empty sizes array makes Collections.max throw NoSuchElementException.
        return Collections.max(Arrays.asList(sizes), new CompareSizesByArea());
    }

    /**
     * YUV_420_888 帧转成 ARGB 像素，每个像素一个 int
     */
    public static int[] getRgbBytes(Image image) {
        byte[] nv21 = ImageUtil.getBytesFromImageAsType(image, 2);
        return ImageUtil.decodeYUV420SP(nv21, image.getWidth(), image.getHeight());
    }

    /**
     * 小写十六进制的 MD5 摘要
     */
    public static String MD5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            // Signum 1 reads the 16 digest bytes as a positive number, and %032x pads with leading
            // zeros, so the result always has 32 characters, even when the first byte is below
            // 0x10.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this branch is not expected in practice; it
            // is rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }
}
