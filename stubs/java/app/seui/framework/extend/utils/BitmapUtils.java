/*
 * Stand-in for the seui framework's BitmapUtils (the framework that hosts this plug-in is not
 * served anywhere): the two members this plug-in calls, written from their callers.
 */
package app.seui.framework.extend.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.media.Image;

import java.nio.ByteBuffer;

public class BitmapUtils {

    /**
     * A camera frame (YUV_420_888 or JPEG) as an ARGB_8888 bitmap.
     */
    public static Bitmap image2Bitmap(Image image) {
        if (image.getFormat() == ImageFormat.JPEG) {
            ByteBuffer buffer = image.getPlanes()[0].getBuffer();
            byte[] bytes = new byte[buffer.remaining()];
            buffer.get(bytes);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        }
        int width = image.getWidth();
        int height = image.getHeight();
        int[] argb = ImageUtil.decodeYUV420SP(ImageUtil.getBytesFromImageAsType(image, 2), width, height);
        return Bitmap.createBitmap(argb, 0, width, width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * 旋转图片：returns a copy of the bitmap turned by angle degrees (clockwise), drawn through a
     * Canvas into a bitmap of the rotated size.
     */
    public static Bitmap rotaingImageView(int angle, Bitmap bitmap) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        RectF bounds = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        matrix.mapRect(bounds);
        matrix.postTranslate(-bounds.left, -bounds.top);
        Bitmap rotated = Bitmap.createBitmap(Math.round(bounds.width()), Math.round(bounds.height()),
                Bitmap.Config.ARGB_8888);
        new Canvas(rotated).drawBitmap(bitmap, matrix, null);
        return rotated;
    }
}
