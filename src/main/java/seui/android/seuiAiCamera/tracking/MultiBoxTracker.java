/*
 * Holds the latest detection results and draws them on a canvas. setFrameConfiguration gives the
 * frame size and rotation, and trackResults replaces the result list. draw maps each box from
 * frame to canvas coordinates through ImageUtils, then paints a green outline and the title. All
 * three methods are synchronized on the tracker, so a draw never sees a half-replaced list or
 * configuration.
 */
package seui.android.seuiAiCamera.tracking;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.TypedValue;

import java.util.ArrayList;
import java.util.List;

import seui.android.seuiAiCamera.env.ImageUtils;
import seui.android.seuiAiCamera.tflite.Detector;

/**
 * 保存最近一次的检测结果，并把它们的框和标题画到预览上层的画布上
 */
public class MultiBoxTracker {
    private final Paint boxPaint = new Paint();
    private final Paint textPaint = new Paint();
    private List<Detector.Recognition> results = new ArrayList<>();
    private int frameWidth;
    private int frameHeight;
    private int sensorOrientation;

    public MultiBoxTracker(Context context) {
        boxPaint.setColor(Color.GREEN);
        boxPaint.setStyle(Paint.Style.STROKE);
        boxPaint.setStrokeWidth(6.0f);
        textPaint.setColor(Color.WHITE);
        // The text size is 18 dp converted to pixels for the screen density, for example 54 px at
        // density 3.
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18,
                context.getResources().getDisplayMetrics()));
    }

    /**
     * 帧（检测结果所在坐标系）的宽高，以及它转到画布要旋转的角度
     */
    public synchronized void setFrameConfiguration(int width, int height, int rotation) {
        frameWidth = width;
        frameHeight = height;
        sensorOrientation = rotation;
    }

    /**
     * 结果的位置是帧坐标；保存一份副本，调用方之后清空列表不影响绘制
     */
    public synchronized void trackResults(List<Detector.Recognition> recognitions) {
        results = new ArrayList<>(recognitions);
    }

    public synchronized void draw(Canvas canvas) {
        // The matrix is rebuilt on every draw from the current canvas size, with the aspect ratio
        // not kept, so x and y are stretched separately to fill the canvas.
        Matrix frameToCanvas = ImageUtils.getTransformationMatrix(frameWidth, frameHeight,
                canvas.getWidth(), canvas.getHeight(), sensorOrientation, false);
        for (Detector.Recognition recognition : results) {
            // mapRect writes in place, so the box is copied first and the stored result keeps
            // frame coordinates for the next draw.
            RectF box = new RectF(recognition.getLocation());
            frameToCanvas.mapRect(box);
            canvas.drawRect(box.left, box.top, box.right, box.bottom, boxPaint);
            // drawText puts the baseline at y, so the title sits just above the box's top-left
            // corner.
            canvas.drawText(recognition.getTitle(), box.left, box.top, textPaint);
        }
    }
}
