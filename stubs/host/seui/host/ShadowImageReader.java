/*
 * Stand-in for the native side of android.media.ImageReader, which Robolectric does not have:
 * the reader's surface is known by the capture session (ShadowCameraCaptureSession), frames from
 * the camera sensor (CameraSensor) wait in a queue and are announced to the reader's listener
 * as the native code does, through ImageReader.postEventFromNative.
 */
package seui.host;

import android.graphics.SurfaceTexture;
import android.media.Image;
import android.media.ImageReader;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

@Implements(ImageReader.class)
public class ShadowImageReader {
    /** Open readers by their surface. */
    private static final Map<Surface, ShadowImageReader> READERS = new ConcurrentHashMap<>();

    @RealObject
    private ImageReader reader;
    private Surface surface;
    private final Queue<Image> frames = new ConcurrentLinkedQueue<>();

    static ShadowImageReader of(Surface surface) {
        return READERS.get(surface);
    }

    @Implementation
    protected Surface nativeGetSurface() {
        surface = new Surface(new SurfaceTexture(false));
        READERS.put(surface, this);
        return surface;
    }

    @Implementation
    protected Image acquireNextImage() {
        return frames.poll();
    }

    @Implementation
    protected Image acquireNextImageNoThrowISE() {
        return frames.poll();
    }

    @Implementation
    protected void nativeClose() {
        READERS.remove(surface);
        frames.clear();
    }

    /**
     * Queues a frame from the sensor and announces it, unless the last one is still waiting (the
     * reader has no free buffer, so the sensor drops the frame).
     */
    boolean offer() {
        if (!frames.isEmpty()) {
            return false;
        }
        frames.add(CameraSensor.frame(reader.getWidth(), reader.getHeight(), reader.getImageFormat()));
        ReflectionHelpers.callStaticMethod(ImageReader.class, "postEventFromNative",
                ClassParameter.from(Object.class, new WeakReference<>(reader)));
        return true;
    }

    @Resetter
    public static void reset() {
        READERS.clear();
        CameraSensor.reset();
    }
}
