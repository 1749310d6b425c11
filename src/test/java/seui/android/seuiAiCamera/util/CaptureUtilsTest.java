/*
 * Checks CannyUtils' edge image and SaveBitmapUtils' saving on an 80x80 white square over black.
 * The listener records each saved path and error message so that tests can count outcomes. The
 * last test blocks the public Pictures directory with a plain file to force the error path.
 */
package seui.android.seuiAiCamera.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.OpenCVLoader;
import org.robolectric.RobolectricTestRunner;

import seui.android.seuiAiCamera.callback.SaveBitmapListener;

@RunWith(RobolectricTestRunner.class)
public class CaptureUtilsTest {
    private final List<String> saved = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();
    private final SaveBitmapListener listener = new SaveBitmapListener() {
        @Override
        public void onSave(String path) {
            saved.add(path);
        }

        @Override
        public void onError(String message) {
            errors.add(message);
        }
    };

    /** A white square (20..59) on black. */
    private static Bitmap square() {
        int[] pixels = new int[80 * 80];
        for (int y = 0; y < 80; y++) {
            for (int x = 0; x < 80; x++) {
                // Pixels 20..59 on both axes are white.
                boolean in = x >= 20 && x < 60 && y >= 20 && y < 60;
                pixels[y * 80 + x] = in ? Color.WHITE : Color.BLACK;
            }
        }
        return Bitmap.createBitmap(pixels, 80, 80, Bitmap.Config.ARGB_8888);
    }

    @Test
    public void cannyMarksOnlyTheShapesBorder() {
        // OpenCV's native code must load before canny2Bitmap runs.
        assertTrue(OpenCVLoader.initDebug());
        Bitmap edges = CannyUtils.canny2Bitmap(square());
        assertEquals(80, edges.getWidth());
        assertEquals(80, edges.getHeight());
        int border = 0;
        for (int y = 0; y < 80; y++) {
            for (int x = 0; x < 80; x++) {
                // Any non-zero colour counts as an edge, whatever the alpha.
                boolean lit = (edges.getPixel(x, y) & 0xffffff) != 0;
                // Edges may sit up to two pixels either side of the square's borders at 20 and 59:
                // the band 18..61 minus the interior 22..57.
                boolean nearBorder = x >= 18 && x <= 61 && y >= 18 && y <= 61
                        && !(x >= 22 && x <= 57 && y >= 22 && y <= 57);
                assertTrue("pixel " + x + "," + y, !lit || nearBorder);
                if (lit) {
                    border++;
                }
            }
        }
        // all four sides are traced
        assertTrue(border >= 4 * 36);
    }

    @Test
    public void savedBitmapIsAJpegOfTheSameSize() throws Exception {
        Bitmap photo = square();
        SaveBitmapUtils.saveBitmap(photo, listener);
        // Saving the same bitmap twice must give two distinct paths.
        SaveBitmapUtils.saveBitmap(photo, listener);
        assertEquals(0, errors.size());
        assertEquals(2, saved.size());
        assertNotEquals(saved.get(0), saved.get(1));
        try (FileInputStream in = new FileInputStream(saved.get(0))) {
            // 0xFF 0xD8 is the JPEG start-of-image marker.
            assertEquals(0xff, in.read());
            assertEquals(0xd8, in.read());
        }
        Bitmap decoded = BitmapFactory.decodeFile(saved.get(0));
        assertEquals(80, decoded.getWidth());
        assertEquals(80, decoded.getHeight());
    }

    @Test
    public void failureReachesOnError() throws Exception {
        // a file stands where the picture folder should be, so nothing can be saved there
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // Both the delete and the create must succeed for this setup to hold.
        assertTrue(pictures.delete() && pictures.createNewFile());
        SaveBitmapUtils.saveBitmap(square(), listener);
        assertEquals(0, saved.size());
        // The single failing save gives exactly one error and no path.
        assertEquals(1, errors.size());
    }
}
