/*
 * Wraps a TensorFlow Lite interpreter for a quantized SSD detector. create reads the label lines
 * and the model from assets and sizes an RGB input buffer that is reused. recognizeImage packs a
 * square bitmap into that buffer, runs the model once and turns its four outputs into Recognition
 * objects with pixel boxes. intValues and imgData are shared state that each call rewrites, so
 * calls on one instance must not overlap.
 */
package seui.android.seuiAiCamera.tflite;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;

import org.tensorflow.lite.Interpreter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * TensorFlow Lite 目标检测模型（SSD 输出：位置、类别、分数、个数）
 */
public class TFLiteObjectDetectionAPIModel implements Detector {
    // 模型最多输出的检测个数
    private static final int NUM_DETECTIONS = 10;

    private final List<String> labels = new ArrayList<>();
    private int inputSize;
    /**
     * One ARGB int per input pixel, reused by every recognizeImage call.
     */
    private int[] intValues;
    /**
     * Three bytes (R, G, B) per pixel, so an input of 300 needs 300*300*3 = 270000 bytes.
     */
    private ByteBuffer imgData;
    private Interpreter tfLite;

    /**
     * Instances come only from create, which fills every field before returning one.
     */
    private TFLiteObjectDetectionAPIModel() {
    }

    /**
     * 从 assets 读入模型和标签文件。标签文件第一行是背景类 "???"，类别 c 对应第 c+1 行。
     * 只支持量化模型（输入为 RGB 字节），两个界面用的都是量化模型。
     */
    public static Detector create(Context context, String modelFile, String labelFile, int inputSize,
                                  boolean isQuantized) throws IOException {
        // The input buffer holds one byte per channel, so a non-quantized request is refused
        // before any asset is read.
        if (!isQuantized) {
            throw new IOException("only quantized models are supported");
        }
        TFLiteObjectDetectionAPIModel d = new TFLiteObjectDetectionAPIModel();
        // Each line, blank lines included, becomes one label in file order; try-with-resources
        // closes the reader even when reading fails.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.getAssets().open(labelFile), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                d.labels.add(line);
            }
        }
        d.inputSize = inputSize;
        d.intValues = new int[inputSize * inputSize];
        d.imgData = ByteBuffer.allocateDirect(inputSize * inputSize * 3).order(ByteOrder.nativeOrder());
        d.tfLite = new Interpreter(loadModelFile(context, modelFile));
        return d;
    }

    /**
     * 模型读进 direct ByteBuffer（压缩存放的 asset 不能用 openFd 映射）
     */
    private static ByteBuffer loadModelFile(Context context, String modelFile) throws IOException {
        try (InputStream in = context.getAssets().open(modelFile)) {
            // The whole asset is read into memory and then copied into a direct buffer.
            byte[] bytes = in.readAllBytes();
            ByteBuffer buffer = ByteBuffer.allocateDirect(bytes.length).order(ByteOrder.nativeOrder());
            buffer.put(bytes);
            // After put, the position sits at the end; rewind sets it back to 0 so the interpreter
            // sees the model from its first byte and not an empty buffer.
            buffer.rewind();
            return buffer;
        }
    }

    /**
     * bitmap 须为 inputSize x inputSize；返回的位置是 bitmap 中的像素坐标
     */
    @Override
    public List<Recognition> recognizeImage(Bitmap bitmap) {
        // getPixels fills intValues row by row with stride inputSize; a bitmap smaller than
        // inputSize in either dimension makes it throw.
        bitmap.getPixels(intValues, 0, inputSize, 0, 0, inputSize, inputSize);
        // Rewinding lets each call overwrite the previous frame from byte 0 instead of running
        // past the end of the buffer.
        imgData.rewind();
        for (int pixel : intValues) {
            // Alpha is dropped and bits 16-23, 8-15 and 0-7 give red, green and blue; for example
            // 0xFF336699 writes 0x33, 0x66, 0x99.
            imgData.put((byte) ((pixel >> 16) & 0xFF));
            imgData.put((byte) ((pixel >> 8) & 0xFF));
            imgData.put((byte) (pixel & 0xFF));
        }

        // Output arrays are new on each call, and keys 0 to 3 must follow the model's output
        // order: locations, classes, scores, count.
        float[][][] outputLocations = new float[1][NUM_DETECTIONS][4];
        float[][] outputClasses = new float[1][NUM_DETECTIONS];
        float[][] outputScores = new float[1][NUM_DETECTIONS];
        float[] numDetections = new float[1];
        Map<Integer, Object> outputMap = new HashMap<>();
        outputMap.put(0, outputLocations);
        outputMap.put(1, outputClasses);
        outputMap.put(2, outputScores);
        outputMap.put(3, numDetections);
        tfLite.runForMultipleInputsOutputs(new Object[]{imgData}, outputMap);

        // 位置是归一化的 top, left, bottom, right
        int count = Math.min(NUM_DETECTIONS, (int) numDetections[0]);
        // The count comes back as a float and is capped at the 10 rows the arrays hold; a count
        // below 1 gives an empty list.
        List<Recognition> recognitions = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            float[] box = outputLocations[0][i];
            // Reorders top, left, bottom, right into RectF's left, top, right, bottom and scales
            // by inputSize; with 300, box (0.1, 0.2, 0.5, 0.6) becomes (60, 30, 180, 150).
            RectF detection = new RectF(box[1] * inputSize, box[0] * inputSize,
                    box[3] * inputSize, box[2] * inputSize);
            // The float class id is truncated and moved past the background label, so class 0
            // reads the second line of the label file.
            String title = labels.get((int) outputClasses[0][i] + 1);
            recognitions.add(new Recognition(title, outputScores[0][i], detection));
        }
        return recognitions;
    }
}
