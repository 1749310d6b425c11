/*
 * Declares the detection contract: recognizeImage takes a bitmap and returns a list of Recognition
 * values, each holding a title, a confidence and a rectangle.
 */
package seui.android.seuiAiCamera.tflite;

import android.graphics.Bitmap;
import android.graphics.RectF;

import java.util.List;

/**
 * 目标检测器
 */
public interface Detector {

    List<Recognition> recognizeImage(Bitmap bitmap);

    /**
     * 一个检测结果：标题（标签文件中的一行）、置信度和位置
     */
    class Recognition {
        private final String title;
        private final Float confidence;
        /**
         * Not final, unlike title and confidence, so setLocation can replace the box after the
         * result is built.
         */
        private RectF location;

        public Recognition(String title, Float confidence, RectF location) {
            this.title = title;
            this.confidence = confidence;
            this.location = location;
        }

        public String getTitle() {
            return title;
        }

        public Float getConfidence() {
            return confidence;
        }

        public RectF getLocation() {
            return location;
        }

        public void setLocation(RectF location) {
            this.location = location;
        }

        @Override
        public String toString() {
            // The confidence is scaled by 100 and shown with one decimal, so 0.873 prints as
            // (87.3%); it must be non-null, because it is unboxed here.
            return title + " " + String.format("(%.1f%%) ", confidence * 100.0f) + location;
        }
    }
}
