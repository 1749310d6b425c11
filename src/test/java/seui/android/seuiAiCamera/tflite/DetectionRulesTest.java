/*
 * Checks three steps of the detection path on their own. The frame-to-crop matrix is checked by
 * mapping known points, YUV decoding on a hand-built 4x2 Image, and the detector's output on a
 * made-up crop holding one red square, using the bundled model and label files.
 */
package seui.android.seuiAiCamera.tflite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.Image;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import seui.android.seuiAiCamera.env.ImageUtils;
import seui.android.seuiAiCamera.util.TensorFlowUtil;

/** 检测链路的规则：帧到裁剪图的变换、YUV 帧转 RGB、模型输出转成裁剪图中的结果 */
@RunWith(RobolectricTestRunner.class)
public class DetectionRulesTest {

    private static float[] map(Matrix matrix, float... points) {
        // mapPoints overwrites the array, so the same array comes back holding the mapped points.
        matrix.mapPoints(points);
        return points;
    }

    @Test
    public void transformationMatrixScalesAndRotatesFrameOntoCrop() {
        Matrix plain = ImageUtils.getTransformationMatrix(600, 400, 300, 100, 0, false);
        // 600x400 onto 300x100 scales x by 0.5 and y by 0.25, so (150,200) lands at (75,50).
        assertArrayEquals(new float[]{0, 0, 300, 100, 75, 50}, map(plain, 0, 0, 600, 400, 150, 200), 0.01f);
        // 转 90 度（顺时针）：400x300 的帧竖过来成 300x400，再缩放到 150x800
        Matrix rotated = ImageUtils.getTransformationMatrix(400, 300, 150, 800, 90, false);
        // After turning, x is scaled by 0.5 and y by 2: (0,0) goes to (150,0), (400,0) to
        // (150,800) and (0,300) to (0,0).
        assertArrayEquals(new float[]{150, 0, 150, 800, 0, 0}, map(rotated, 0, 0, 400, 0, 0, 300), 0.01f);
    }

    private static Image.Plane plane(int rowStride, int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (byte) values[i];
        }
        return new Image.Plane() {
            public int getRowStride() { return rowStride; }
            public int getPixelStride() { return 1; }
            // A new buffer on every call means every reader starts at position 0.
            public ByteBuffer getBuffer() { return ByteBuffer.wrap(bytes); }
        };
    }

    @Test
    public void rgbBytesDecodeYuvFrame() {
        // 4x2 帧：左半红色（Y 81, U 90, V 240），右半蓝色（Y 41, U 240, V 110）
        Image.Plane[] planes = {plane(4, 81, 81, 41, 41, 81, 81, 41, 41), plane(2, 90, 240), plane(2, 240, 110)};
        // The planes above hold one U and one V sample per 2x2 block, so the 4x2 frame has two of
        // each, one per colour half.
        Image image = new Image() {
            public int getFormat() { return 35; }
            public int getWidth() { return 4; }
            public int getHeight() { return 2; }
            public long getTimestamp() { return 0; }
            public int getTransform() { return 0; }
            public int getScalingMode() { return 0; }
            public Plane[] getPlanes() { return planes; }
            public void close() { }
        };
        // Red decodes to 0xFE in its channel rather than 0xFF, and the comparison is exact.
        int red = 0xFFFE0000, blue = 0xFF0000FF;
        assertArrayEquals(new int[]{red, red, blue, blue, red, red, blue, blue}, TensorFlowUtil.getRgbBytes(image));
    }

    @Test
    public void redSquareIsLoveDonationBoxedInCropPixels() throws Exception {
        int[] pixels = new int[300 * 300];
        Arrays.fill(pixels, Color.WHITE);
        // Rows 60..159 and columns 100..199: a 100x100 red square on white.
        for (int y = 60; y < 160; y++) {
            Arrays.fill(pixels, y * 300 + 100, y * 300 + 200, Color.RED);
        }
        Bitmap crop = Bitmap.createBitmap(pixels, 300, 300, Bitmap.Config.ARGB_8888);
        Detector detector = TFLiteObjectDetectionAPIModel.create(RuntimeEnvironment.getApplication(),
                "detect.tflite", "labelmap.txt", 300, true);
        List<Detector.Recognition> results = detector.recognizeImage(crop);
        assertEquals(1, results.size());
        assertEquals("LoveDonation-衣物", results.get(0).getTitle());
        assertEquals(1.0f, results.get(0).getConfidence(), 0.001f);
        Rect box = new Rect();
        results.get(0).getLocation().round(box);
        // The rounded box equals the square's bounds in crop pixels, exclusive on the right and
        // bottom.
        assertEquals(new Rect(100, 60, 200, 160), box);
    }
}
