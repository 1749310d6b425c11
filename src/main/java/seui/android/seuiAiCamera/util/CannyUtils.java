package seui.android.seuiAiCamera.util;

import android.graphics.Bitmap;

import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

public class CannyUtils {

    /**
     * 边缘图：Canny edges of the photo as a bitmap of the same size, white edges on black.
     * OpenCV must be loaded first (OpenCVLoader.initDebug in onResume).
     */
    public static Bitmap canny2Bitmap(Bitmap bitmap) {
        Mat rgba = new Mat();
        Mat gray = new Mat();
        Mat edges = new Mat();
        Utils.bitmapToMat(bitmap, rgba);
        Imgproc.cvtColor(rgba, gray, Imgproc.COLOR_RGBA2GRAY);
        Imgproc.Canny(gray, edges, 100, 200);
        Bitmap cannyBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(edges, cannyBitmap);
        rgba.release();
        gray.release();
        edges.release();
        return cannyBitmap;
    }
}
