/*
 * The host's part for the screens under Robolectric, shared by the tests and StartScreen: what the
 * seui framework and a phone do for a screen, and no more. It launches the screen with the
 * framework's Intent extras, runs the service stand-in behind serviceUrl, adds a back camera that
 * sees a picture, makes the preview texture available, clicks views and lets the clock run.
 */
package seui.host;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.util.Size;
import android.view.TextureView;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyCanvas;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import seui.android.seuiAiCamera.R;

import static org.robolectric.Shadows.shadowOf;

public class Host {

    /** Starts the service stand-in and points the setting serviceUrl at it. */
    public static ServiceStub startService() throws IOException {
        ServiceStub service = ServiceStub.start();
        System.setProperty("seui.serviceUrl", service.url());
        return service;
    }

    /** The Intent that the seui framework starts a screen with. */
    public static Intent intent(Class<? extends Activity> screen, String classify, String nextPath,
                                boolean aiRubbish, int rubbishType, String token) {
        return new Intent(RuntimeEnvironment.getApplication(), screen)
                .putExtra("classify", classify)
                .putExtra("nextPath", nextPath)
                .putExtra("aiRubbish", aiRubbish)
                .putExtra("rubbishType", rubbishType)
                .putExtra("token", token);
    }

    /**
     * Launches the screen on a phone with one back camera (a preview size for the view) that sees
     * the picture, and makes the preview texture available, as the phone does.
     */
    public static <T extends Activity> ActivityController<T> open(Class<T> screen, Intent intent, File picture) {
        CameraSensor.show(picture);
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        TextureView texture = controller.get().findViewById(R.id.main_texture);
        CameraManager cameras = (CameraManager) controller.get().getSystemService(Context.CAMERA_SERVICE);
        try {
            if (cameras.getCameraIdList().length == 0) {
                CameraSensor.addCamera("0", CameraCharacteristics.LENS_FACING_BACK,
                        new Size(texture.getHeight(), texture.getWidth()));
            }
        } catch (CameraAccessException e) {
            throw new IllegalStateException(e);
        }
        SurfaceTexture surface = new SurfaceTexture(false);
        texture.setSurfaceTexture(surface);
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, texture.getWidth(), texture.getHeight());
        return controller;
    }

    /** Clicks the view with that id name; "tabN" clicks tab N of AIActivity's tab strip. */
    public static void click(Activity activity, String id) {
        if (id.startsWith("tab")) {
            RecyclerView tabs = activity.findViewById(R.id.bottom_view);
            tabs.findViewHolderForAdapterPosition(Integer.parseInt(id.substring(3))).itemView.performClick();
        } else {
            activity.findViewById(activity.getResources().getIdentifier(id, "id", activity.getPackageName())).performClick();
        }
    }

    /** Draws the screen's tracking overlay, as the phone does, and returns what was drawn. */
    public static ShadowLegacyCanvas drawOverlay(Activity activity) {
        View overlay = activity.findViewById(R.id.tracking_overlay);
        Canvas canvas = new Canvas(Bitmap.createBitmap(overlay.getWidth(), overlay.getHeight(), Bitmap.Config.ARGB_8888));
        overlay.draw(canvas);
        return Shadow.extract(canvas);
    }

    /**
     * Lets the clock run: the screen's timers and the camera's frames, in step with real time,
     * which the screens read through System.currentTimeMillis.
     */
    public static void run(long millis) {
        runUntil(() -> false, millis);
    }

    /** Lets the clock run until the condition holds, at most that long. */
    public static void runUntil(BooleanSupplier condition, long millis) {
        for (long t = 0; t < millis && !condition.getAsBoolean(); t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
