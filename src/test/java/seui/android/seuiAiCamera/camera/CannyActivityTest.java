/*
 * Opens CannyActivity under Robolectric with an intent from Host.intent and checks the
 * waste-choice icons, the back button, the boxes drawn on the tracking overlay while the sensor
 * shows a green square, and the filled contours that mat2Gray puts in canny_view. Icons are
 * identified by the drawable resource their background was created from. The overlay is identified
 * by the number of rectangles and the titles drawn on it, joined.
 */
package seui.android.seuiAiCamera.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLegacyCanvas;

import seui.android.seuiAiCamera.R;
import seui.host.CameraSensor;
import seui.host.Host;

@RunWith(RobolectricTestRunner.class)
public class CannyActivityTest {

    /**
     * setup takes the activity through create, start and resume.
     */
    private static CannyActivity launch() {
        return Robolectric.buildActivity(CannyActivity.class,
                Host.intent(CannyActivity.class, "develop", "", false, 2, "tk")).setup().get();
    }

    private static int icon(Activity a, int id) {
        return shadowOf(((ImageView) a.findViewById(id)).getBackground()).getCreatedFromResId();
    }

    /** The titles that the tracker draws on tracking_overlay. */
    private static String tracked(Activity a) {
        ShadowLegacyCanvas drawn = Host.drawOverlay(a);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < drawn.getTextHistoryCount(); i++) {
            titles.append(drawn.getDrawnTextEvent(i).text);
        }
        // For example "1 " followed by one title when a single box is tracked, or "0 " when
        // nothing is drawn.
        return drawn.getRectPaintHistoryCount() + " " + titles;
    }

    @Test
    public void opensShowingTheWasteChoiceAndCameraBackClosesIt() {
        ActivityController<CannyActivity> controller = Robolectric.buildActivity(CannyActivity.class,
                Host.intent(CannyActivity.class, "develop", "", false, 2, "tk")).setup();
        CannyActivity a = controller.get();
        // Opened with "develop", the other-waste icon starts selected and the kitchen one plain.
        assertEquals(R.drawable.kitchen_normal, icon(a, R.id.kitchen_waste));
        assertEquals(R.drawable.other_select, icon(a, R.id.other_waste));
        a.findViewById(R.id.camera_back).performClick();
        assertTrue(a.isFinishing());
        // Closed before the preview surface became available.
        controller.pause().stop();
    }

    @Test
    public void wasteChoiceSwapsTheIcons() {
        CannyActivity a = launch();
        // Each choice selects its own icon and resets the other, in either direction.
        a.findViewById(R.id.ll_kitchen).performClick();
        assertEquals(R.drawable.kitchen_select, icon(a, R.id.kitchen_waste));
        assertEquals(R.drawable.other_normal, icon(a, R.id.other_waste));
        a.findViewById(R.id.ll_other).performClick();
        assertEquals(R.drawable.kitchen_normal, icon(a, R.id.kitchen_waste));
        assertEquals(R.drawable.other_select, icon(a, R.id.other_waste));
    }

    @Test
    public void liveDetectionTracksWhatIsSureEnoughOnTheOverlay() throws Exception {
        // A 100-pixel green square from (40,40) to (140,140) on a white frame.
        ActivityController<CannyActivity> controller = Host.open(CannyActivity.class,
                Host.intent(CannyActivity.class, "develop", "", false, 2, "tk"), Frames.picture(0xff00ff00, 40, 40, 140, 140));
        CannyActivity a = controller.get();
        Host.runUntil(() -> tracked(a).equals("1 其他垃圾"), 5000);
        assertEquals("1 其他垃圾", tracked(a));

        // Two small squares at the corners of a box: they fill 2% of it, under 0.5.
        CameraSensor.show(Frames.picture(0xff00ff00, 40, 40, 50, 50, 130, 130, 140, 140));
        // Given this time, the box tracked earlier is gone and nothing new qualifies.
        Host.run(2500);
        assertEquals("0 ", tracked(a));

        // Tracking starts again on onResume after onStop.
        controller.pause().stop();
        // The full square is shown again before restarting, so a fresh detection is possible.
        CameraSensor.show(Frames.picture(0xff00ff00, 40, 40, 140, 140));
        controller.start().resume();
        Host.runUntil(() -> tracked(a).contains("其他垃圾"), 5000);
        assertTrue(tracked(a).contains("其他垃圾"));
    }

    @Test
    public void mat2GrayFillsTheContoursOfADrawnShape() {
        CannyActivity a = launch();
        Mat mat = new Mat(100, 100, CvType.CV_8UC4, new Scalar(255, 255, 255, 255));
        // Thickness -1 fills the rectangle, giving a solid black square on white.
        Imgproc.rectangle(mat, new Point(30, 30), new Point(70, 70), new Scalar(0, 0, 0, 255), -1);
        a.mat2Gray(mat);
        // Lets posted work run before canny_view is read.
        Host.run(300);
        ClipDrawable clip = (ClipDrawable) ((ImageView) a.findViewById(R.id.canny_view)).getDrawable();
        Bitmap filled = ((BitmapDrawable) clip.getDrawable()).getBitmap();
        // The contours found along the square's edges are filled in; the rest stays as it was.
        assertEquals(Color.rgb(155, 240, 250), filled.getPixel(29, 50));
        assertEquals(Color.rgb(155, 240, 250), filled.getPixel(70, 50));
        assertEquals(Color.BLACK, filled.getPixel(50, 50));
        assertEquals(Color.WHITE, filled.getPixel(10, 10));
    }
}
