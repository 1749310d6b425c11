package seui.android.seuiAiCamera.camera;

import android.util.Size;

import java.util.Comparator;

/**
 * Orders sizes by pixel area, ascending. For example, 1280x720 and 720x1280 compare equal.
 */
public class CompareSizesByArea implements Comparator<Size> {

    @Override
    public int compare(Size size, Size other) {
        // We cast here to ensure the multiplications won't overflow
        return Long.signum((long) size.getWidth() * size.getHeight() -
                (long) other.getWidth() * other.getHeight());
    }
}
