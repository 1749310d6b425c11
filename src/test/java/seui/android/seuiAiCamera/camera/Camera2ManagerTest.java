/*
 * Runs the camera manager against the host's CameraSensor and records in events what its callback
 * receives. open acts as a screen does: init with a fresh view, openCamera for the back lens, then
 * the texture reported available at a portrait size. describe reduces a frame to its size and two
 * rounded sample colours so that tests compare strings, and await polls through Host until a
 * condition holds.
 */
package seui.android.seuiAiCamera.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.media.Image;
import android.util.Size;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import seui.android.seuiAiCamera.callback.CameraResultCallback;
import seui.android.seuiAiCamera.util.TensorFlowUtil;
import seui.android.seuiAiCamera.view.AutoFitTexture;
import seui.host.CameraSensor;
import seui.host.Host;

@RunWith(RobolectricTestRunner.class)
public class Camera2ManagerTest {
    private static final int RED = 0xffff0000, BLUE = 0xff0000ff;

    /** What reached the callback: "preview WxH left right", "capture ...", or the error text. */
    private final List<String> events = new CopyOnWriteArrayList<>();

    /**
     * Callbacks may arrive on another thread while the test polls and streams events, which the
     * copy-on-write list allows without locking.
     */
    private final CameraResultCallback callback = new CameraResultCallback() {
        @Override
        public void onPreview(Image image) {
            events.add("preview " + describe(image));
        }

        @Override
        public void onCapture(Image image) {
            events.add("capture " + describe(image));
        }

        @Override
        public void onCameraException(String errMsg) {
            events.add(errMsg);
        }
    };

    @After
    public void tearDown() {
        // The manager reached through getInstance is used across calls, so it is released after
        // every test.
        Camera2Manager.getInstance().destory();
    }

    @Test
    public void previewFramesShowThePictureAndTheNextFrameAfterCaptureIsTheCapture() throws Exception {
        // 640x480 is the smallest of these sizes that covers the 480x640 portrait view opened
        // below, hence the frame size expected.
        CameraSensor.addCamera("0", CameraCharacteristics.LENS_FACING_BACK,
                new Size(1920, 1080), new Size(640, 480), new Size(1280, 720));
        CameraSensor.show(picture());
        open(480, 640);

        // Expects "640x480 ffff0000 ff0000ff": red at the left sample and blue at the right.
        String frame = "640x480 " + Integer.toHexString(RED) + " " + Integer.toHexString(BLUE);
        await(() -> events.contains("preview " + frame));
        Camera2Manager.getInstance().capture();
        await(() -> events.contains("capture " + frame));
        // Every event is a frame description, so no error text arrived.
        assertTrue(events.toString(), events.stream().allMatch(e -> e.startsWith("preview") || e.startsWith("capture")));
    }

    @Test
    public void noCameraNoSuchLensAndNoStreamMapReachOnCameraException() {
        // Three opens give three errors in order: no camera at all, then only a front lens while
        // the back is wanted, then a back lens whose stream map addCamera left out for lack of
        // sizes.
        open(480, 640);
        CameraSensor.addCamera("0", CameraCharacteristics.LENS_FACING_FRONT, new Size(640, 480));
        open(480, 640);
        CameraSensor.addCamera("1", CameraCharacteristics.LENS_FACING_BACK);
        open(480, 640);
        // Exact equality also shows that each failing open reports once and delivers no frame.
        assertEquals(Arrays.asList("该设备无相机", "该设备无选择的相机", "该设备 StreamConfigurationMap is null"), events);
    }

    @Test
    public void bestSizeIsTheSmallestCoveringThePortraitViewElseTheLargest() {
        Size[] sizes = {new Size(1280, 720), new Size(800, 600), new Size(1920, 1080), new Size(640, 480)};
        // For a 600x800 view, 640x480 falls short (480 < 600), while 800x600 just covers it and is
        // smaller than the other two.
        assertEquals(new Size(800, 600), TensorFlowUtil.getBestSize(sizes, 600, 800));
        // Nothing covers 1440x2560, so the largest is returned.
        assertEquals(new Size(1920, 1080), TensorFlowUtil.getBestSize(sizes, 1440, 2560));
    }

    /** As the screens do: init, openCamera, and then the preview texture becomes available. */
    private void open(int width, int height) {
        AutoFitTexture view = new AutoFitTexture(RuntimeEnvironment.getApplication());
        Camera2Manager.getInstance().init(RuntimeEnvironment.getApplication(), view);
        Camera2Manager.getInstance().openCamera(CameraCharacteristics.LENS_FACING_BACK, callback);
        SurfaceTexture texture = new SurfaceTexture(false);
        view.setSurfaceTexture(texture);
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, width, height);
    }

    /** Size, and the colour of a pixel in the left and in the right half. */
    private static String describe(Image image) {
        int[] rgb = TensorFlowUtil.getRgbBytes(image);
        int w = image.getWidth(), h = image.getHeight();
        // Samples the middle row at a quarter and three quarters of the width; for 640x480 that is
        // indices 153760 and 154080.
        return w + "x" + h + " " + Integer.toHexString(pure(rgb[h / 2 * w + w / 4]))
                + " " + Integer.toHexString(pure(rgb[h / 2 * w + w * 3 / 4]));
    }

    /** Rounds each channel to 0 or 255, since YUV loses a little. */
    private static int pure(int argb) {
        // Starts opaque because the loop touches only the three colour bytes; 0xfffe0203 becomes
        // 0xffff0000.
        int out = 0xff000000;
        for (int shift = 0; shift < 24; shift += 8) {
            out |= ((argb >> shift) & 0xff) > 127 ? 0xff << shift : 0;
        }
        return out;
    }

    /** A picture red on the left and blue on the right. */
    private static File picture() throws Exception {
        int[] pixels = new int[40 * 30];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = i % 40 < 20 ? RED : BLUE;
        }
        File file = File.createTempFile("picture", ".png");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(pixels, 40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private static void await(BooleanSupplier done) {
        Host.runUntil(done, 5000);
        // runUntil can reach its limit with the condition still false, so the condition is checked
        // once more to fail the test.
        assertTrue(done.getAsBoolean());
    }
}
