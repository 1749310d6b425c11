/*
 * Stand-in for the seui framework's ImageUtil (the framework that hosts this plug-in is not
 * served anywhere): the two members this plug-in calls, written from their callers.
 */
package app.seui.framework.extend.utils;

import android.media.Image;

import java.nio.ByteBuffer;

public class ImageUtil {
    public static final int NV21 = 2;

    /**
     * Copies a YUV_420_888 image into one array; type 2 (NV21) gives the Y plane, then V and U
     * interleaved at half resolution.
     */
    public static byte[] getBytesFromImageAsType(Image image, int type) {
        if (type != NV21) {
            throw new IllegalArgumentException("unsupported type " + type);
        }
        int width = image.getWidth();
        int height = image.getHeight();
        Image.Plane[] planes = image.getPlanes();
        byte[] out = new byte[width * height + 2 * ((width + 1) / 2) * ((height + 1) / 2)];
        int offset = copyPlane(planes[0], width, height, out, 0, 1);
        copyPlane(planes[2], (width + 1) / 2, (height + 1) / 2, out, offset, 2);
        copyPlane(planes[1], (width + 1) / 2, (height + 1) / 2, out, offset + 1, 2);
        return out;
    }

    private static int copyPlane(Image.Plane plane, int width, int height, byte[] out, int offset, int step) {
        ByteBuffer buffer = plane.getBuffer();
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                out[offset] = buffer.get(row * plane.getRowStride() + col * plane.getPixelStride());
                offset += step;
            }
        }
        return offset;
    }

    /**
     * NV21 to ARGB_8888 ints, one per pixel (ITU-R BT.601).
     */
    public static int[] decodeYUV420SP(byte[] yuv420sp, int width, int height) {
        int[] rgb = new int[width * height];
        int frameSize = width * height;
        for (int j = 0; j < height; j++) {
            int uvp = frameSize + (j >> 1) * 2 * ((width + 1) / 2);
            int u = 0;
            int v = 0;
            for (int i = 0; i < width; i++) {
                int y = Math.max((0xff & yuv420sp[j * width + i]) - 16, 0);
                if ((i & 1) == 0) {
                    v = (0xff & yuv420sp[uvp++]) - 128;
                    u = (0xff & yuv420sp[uvp++]) - 128;
                }
                int y1192 = 1192 * y;
                int r = clamp(y1192 + 1634 * v);
                int g = clamp(y1192 - 833 * v - 400 * u);
                int b = clamp(y1192 + 2066 * u);
                rgb[j * width + i] = 0xff000000 | ((r << 6) & 0xff0000) | ((g >> 2) & 0xff00) | ((b >> 10) & 0xff);
            }
        }
        return rgb;
    }

    private static int clamp(int value) {
        return Math.min(Math.max(value, 0), 262143);
    }
}
