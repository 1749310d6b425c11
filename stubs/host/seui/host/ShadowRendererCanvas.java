/*
 * Stand-in for the renderer behind Canvas.drawBitmap(bitmap, matrix, paint): Robolectric's
 * default (LEGACY) graphics only records that call and leaves the target bitmap blank, so the
 * 300x300 detector crop would never hold the camera frame. Everything else stays LEGACY's; this
 * adds the pixels: each target pixel is mapped back through the matrix and takes the colour of the
 * source pixel it lands on (nearest, no filtering or blending; the paint is ignored).
 */
package seui.host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.util.ReflectionHelpers;

@Implements(value = Canvas.class, isInAndroidSdk = false)
public class ShadowRendererCanvas extends ShadowLegacyCanvas {

    @Implementation
    @Override
    protected void drawBitmap(Bitmap bitmap, Matrix matrix, Paint paint) {
        super.drawBitmap(bitmap, matrix, paint);
        // Canvas.mBitmap goes stale after setBitmap; the shadow's own field does not.
        Bitmap target = ReflectionHelpers.getField(this, "targetBitmap");
        Matrix inverse = new Matrix();
        if (target == null || !matrix.invert(inverse)) {
            return;
        }
        float[] m = new float[9];
        inverse.getValues(m);
        int sw = bitmap.getWidth(), sh = bitmap.getHeight();
        int tw = target.getWidth(), th = target.getHeight();
        int[] src = new int[sw * sh];
        int[] dst = new int[tw * th];
        bitmap.getPixels(src, 0, sw, 0, 0, sw, sh);
        target.getPixels(dst, 0, tw, 0, 0, tw, th);
        for (int y = 0; y < th; y++) {
            for (int x = 0; x < tw; x++) {
                float px = x + 0.5f, py = y + 0.5f;
                int sx = (int) Math.floor(m[Matrix.MSCALE_X] * px + m[Matrix.MSKEW_X] * py + m[Matrix.MTRANS_X]);
                int sy = (int) Math.floor(m[Matrix.MSKEW_Y] * px + m[Matrix.MSCALE_Y] * py + m[Matrix.MTRANS_Y]);
                if (sx >= 0 && sx < sw && sy >= 0 && sy < sh) {
                    dst[y * tw + x] = src[sy * sw + sx];
                }
            }
        }
        target.setPixels(dst, 0, tw, 0, 0, tw, th);
    }
}
