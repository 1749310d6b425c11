/*
 * Stand-in for the camera's capture pipeline, which Robolectric does not have (its session
 * accepts requests and delivers nothing): a repeating request starts the sensor clock, a plain
 * thread that every 100 ms gives each ImageReader the request targets a frame from CameraSensor;
 * stopRepeating lets one more frame through (the one in flight) a frame time later, close stops
 * at once.
 */
package seui.host;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.os.Handler;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

@Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
public class ShadowCameraCaptureSession extends ShadowCameraCaptureSessionImpl {
    private static final long FRAME_MS = 100;

    private Clock clock;

    @Implementation
    @Override
    protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback listener, Handler handler) {
        stop(false);
        clock = new Clock(request.getTargets());
        clock.start();
        return 1;
    }

    @Implementation
    protected void stopRepeating() {
        stop(true);
    }

    @Implementation
    @Override
    protected void close() {
        stop(false);
        super.close();
    }

    private void stop(boolean oneMore) {
        if (clock != null) {
            clock.state = oneMore ? Clock.LAST : Clock.STOPPED;
            clock = null;
        }
    }

    /** The sensor clock; it ends when it is stopped or no reader it feeds is left open. */
    private static class Clock extends Thread {
        static final int REPEATING = 0, LAST = 1, STOPPED = 2;
        volatile int state = REPEATING;
        private final List<Surface> targets;

        Clock(Collection<Surface> targets) {
            super("camera sensor");
            setDaemon(true);
            this.targets = new ArrayList<>(targets);
        }

        @Override
        public void run() {
            try {
                while (state != STOPPED && !targets.isEmpty()) {
                    int before = state;
                    Thread.sleep(FRAME_MS);
                    // After stopRepeating the last frame comes a full frame time later.
                    if (state != before) {
                        continue;
                    }
                    boolean last = before == LAST;
                    for (Iterator<Surface> i = targets.iterator(); i.hasNext() && state != STOPPED; ) {
                        ShadowImageReader reader = ShadowImageReader.of(i.next());
                        // A surface that is no open reader gets no frames; the last frame goes to
                        // each reader once, as soon as it has room.
                        if (reader == null || reader.offer() && last) {
                            i.remove();
                        }
                    }
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
