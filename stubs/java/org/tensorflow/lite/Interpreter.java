/*
 * Stand-in for the TensorFlow Lite engine (org.tensorflow.lite.Interpreter): its served AAR holds
 * Android natives only, which no host JVM can load, and no detection model can be had here (the
 * asset detect.tflite is a placeholder, and its bytes are not read). It keeps the real class's
 * names and signatures for what TFLiteObjectDetectionAPIModel calls, and computes a detection of
 * its own from the input: ONE box around the pixels that clearly differ from the top-left pixel.
 */
package org.tensorflow.lite;

import java.nio.ByteBuffer;
import java.util.Map;

public final class Interpreter {
    // 与左上角像素的某个通道相差超过此值的像素算作“不同”
    private static final int THRESHOLD = 48;

    public Interpreter(ByteBuffer byteBuffer) {
    }

    /**
     * inputs[0]: square RGB image, one byte per channel. outputs 0..3 as an SSD detection model
     * fills them: boxes float[1][N][4] (normalised top, left, bottom, right), classes float[1][N]
     * (strongest colour channel of the differing pixels: red 0, green 1, blue 2), scores float[1][N]
     * (share of differing pixels in the box), count float[1] (1, or 0 when no pixel differs).
     */
    public void runForMultipleInputsOutputs(Object[] inputs, Map<Integer, Object> outputs) {
        ByteBuffer image = (ByteBuffer) inputs[0];
        int side = (int) Math.round(Math.sqrt(image.capacity() / 3.0));
        int[] base = {image.get(0) & 0xFF, image.get(1) & 0xFF, image.get(2) & 0xFF};
        long[] sums = new long[3];
        int count = 0;
        int left = side, top = side, right = -1, bottom = -1;
        for (int y = 0; y < side; y++) {
            for (int x = 0; x < side; x++) {
                int offset = (y * side + x) * 3;
                int[] rgb = {image.get(offset) & 0xFF, image.get(offset + 1) & 0xFF, image.get(offset + 2) & 0xFF};
                if (Math.abs(rgb[0] - base[0]) <= THRESHOLD && Math.abs(rgb[1] - base[1]) <= THRESHOLD
                        && Math.abs(rgb[2] - base[2]) <= THRESHOLD) {
                    continue;
                }
                for (int c = 0; c < 3; c++) {
                    sums[c] += rgb[c];
                }
                count++;
                left = Math.min(left, x);
                top = Math.min(top, y);
                right = Math.max(right, x);
                bottom = Math.max(bottom, y);
            }
        }
        float[] numDetections = (float[]) outputs.get(3);
        if (count == 0) {
            numDetections[0] = 0;
            return;
        }
        int strongest = 0;
        for (int c = 1; c < 3; c++) {
            if (sums[c] > sums[strongest]) {
                strongest = c;
            }
        }
        float[] box = ((float[][][]) outputs.get(0))[0][0];
        box[0] = top / (float) side;
        box[1] = left / (float) side;
        box[2] = (bottom + 1) / (float) side;
        box[3] = (right + 1) / (float) side;
        ((float[][]) outputs.get(1))[0][0] = strongest;
        ((float[][]) outputs.get(2))[0][0] = count / (float) ((right - left + 1) * (bottom - top + 1));
        numDetections[0] = 1;
    }
}
