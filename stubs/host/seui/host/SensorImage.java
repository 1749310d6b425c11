/*
 * Stand-in for the image that the camera sensor (CameraSensor) hands an ImageReader, since
 * Robolectric's images have no planes: one frame held in Java arrays, one array per plane.
 */
package seui.host;

import android.media.Image;

import java.nio.ByteBuffer;

/**
 * One frame held in Java arrays; every plane shares one pixel stride and has its own row stride.
 */
class SensorImage extends Image {
    private final int width, height, format;
    private final long timestamp = System.nanoTime();
    private final Plane[] planes;

    SensorImage(int width, int height, int format, byte[][] data, int[] rowStrides, final int pixelStride) {
        this.width = width;
        this.height = height;
        this.format = format;
        planes = new Plane[data.length];
        for (int i = 0; i < data.length; i++) {
            final ByteBuffer buffer = ByteBuffer.wrap(data[i]);
            final int rowStride = rowStrides[i];
            planes[i] = new Plane() {
                @Override
                public int getRowStride() {
                    return rowStride;
                }

                @Override
                public int getPixelStride() {
                    return pixelStride;
                }

                @Override
                public ByteBuffer getBuffer() {
                    return buffer;
                }
            };
        }
    }

    @Override
    public int getFormat() {
        return format;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public int getTransform() {
        return 0;
    }

    @Override
    public int getScalingMode() {
        return 0;
    }

    @Override
    public Plane[] getPlanes() {
        return planes;
    }

    /**
     * Does nothing, so the frame stays readable, unlike Android's images, which throw after close.
     */
    @Override
    public void close() {
    }
}
