/*
 * Stand-in for the camera sensor, which Robolectric does not have: its cameras open and take
 * requests but never deliver a frame. The host adds cameras here and shows the sensor a picture;
 * while a capture session repeats (ShadowCameraCaptureSession), each frame is made from that
 * picture, scaled to the ImageReader's size, and queued on the reader (ShadowImageReader).
 * Frames come in real time on the sensor's own thread and are posted to the reader listener's
 * handler: a HandlerThread's runs them at once, the main looper's needs idling
 * (shadowOf(Looper.getMainLooper()).idle()).
 */
package seui.host;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.Image;
import android.util.Size;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;

public class CameraSensor {
    /** What the sensor sees; null (black) until show is called in a test. */
    private static volatile Bitmap picture;

    static void reset() {
        picture = null;
    }

    /** Shows the sensor a picture file; the next frames are made from it. */
    public static void show(File file) {
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
        if (bitmap == null) {
            throw new IllegalArgumentException("not a picture: " + file);
        }
        picture = bitmap;
    }

    /**
     * Adds a camera to Robolectric's CameraManager, with YUV_420_888 and SurfaceTexture outputs of
     * the given sizes. A null lensFacing or no sizes leaves LENS_FACING or the stream map out.
     */
    public static void addCamera(String id, Integer lensFacing, Size... previewSizes) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
        if (lensFacing != null) {
            shadow.set(CameraCharacteristics.LENS_FACING, lensFacing);
        }
        if (previewSizes.length > 0) {
            StreamConfigurationMapBuilder map = StreamConfigurationMapBuilder.newBuilder();
            for (Size size : previewSizes) {
                map.addOutputSize(ImageFormat.YUV_420_888, size).addOutputSize(size);
            }
            shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build());
        }
        CameraManager manager = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
        ((ShadowCameraManager) Shadow.extract(manager)).addCamera(id, characteristics);
    }

    /** One frame of the picture at the reader's size: YUV_420_888, else JPEG in one plane. */
    static Image frame(int width, int height, int format) {
        Bitmap source = picture != null ? picture : Bitmap.createBitmap(new int[]{0xff000000}, 1, 1, Bitmap.Config.ARGB_8888);
        int[] in = new int[source.getWidth() * source.getHeight()];
        source.getPixels(in, 0, source.getWidth(), 0, 0, source.getWidth(), source.getHeight());
        int[] argb = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                argb[y * width + x] = in[(y * source.getHeight() / height) * source.getWidth() + x * source.getWidth() / width];
            }
        }
        if (format != ImageFormat.YUV_420_888) {
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 95, jpeg);
            return new SensorImage(width, height, format, new byte[][]{jpeg.toByteArray()}, new int[]{0}, 0);
        }
        int cw = (width + 1) / 2, ch = (height + 1) / 2;
        byte[] luma = new byte[width * height], u = new byte[cw * ch], v = new byte[cw * ch];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int c = argb[y * width + x], r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
                // ITU-R BT.601, video range
                luma[y * width + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                if (y % 2 == 0 && x % 2 == 0) {
                    u[y / 2 * cw + x / 2] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                    v[y / 2 * cw + x / 2] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                }
            }
        }
        return new SensorImage(width, height, format, new byte[][]{luma, u, v}, new int[]{width, cw, cw}, 1);
    }
}
