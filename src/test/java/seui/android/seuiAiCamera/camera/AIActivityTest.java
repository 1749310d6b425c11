/*
 * Robolectric tests of AIActivity driven through Host: they open the screen with the framework's
 * Intent, feed the camera pictures from Frames, let the clock run and read the tab strip, the
 * waste panel, the detection panel and the activity result. In the detection tests a coloured
 * square's colour, position and fill decide the panel text. Runs of 2500 ms after each picture
 * change give the camera and the inference time to report.
 */
package seui.android.seuiAiCamera.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.animation.Animation;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import seui.android.seuiAiCamera.R;
import seui.host.CameraSensor;
import seui.host.Host;

@RunWith(RobolectricTestRunner.class)
public class AIActivityTest {
    /**
     * Opaque pure red and pure green as ARGB ints, for the squares in the test pictures.
     */
    private static final int RED = 0xffff0000, GREEN = 0xff00ff00;

    private static Intent intent(boolean aiRubbish) {
        // classify develop, empty nextPath, rubbishType 2 and token tk stay fixed; only aiRubbish
        // varies.
        return Host.intent(AIActivity.class, "develop", "", aiRubbish, 2, "tk");
    }

    private static ActivityController<AIActivity> open(int color, int left) throws Exception {
        // The square spans x from left to left + 100 and y from 110 to 210.
        return Host.open(AIActivity.class, intent(false), Frames.picture(color, left, 110, left + 100, 210));
    }

    private static String selectedTab(Activity a) {
        RecyclerView tabs = a.findViewById(R.id.bottom_view);
        // Only tabs 2 and 3 are compared: their colours must differ, the white one's text is
        // returned, and tab 3's text is returned if neither is white.
        TextView tab = (TextView) tabs.findViewHolderForAdapterPosition(2).itemView;
        TextView tab3 = (TextView) tabs.findViewHolderForAdapterPosition(3).itemView;
        assertTrue(tab.getCurrentTextColor() != tab3.getCurrentTextColor());
        return (tab.getCurrentTextColor() == Color.WHITE ? tab : tab3).getText().toString();
    }

    private static int visibility(Activity a, int id) {
        return a.findViewById(id).getVisibility();
    }

    private static String panel(Activity a) {
        // Folds visibility and text into one string: hidden, or the title and body joined by a
        // space.
        if (visibility(a, R.id.detector_view) != View.VISIBLE) {
            return "hidden";
        }
        return ((TextView) a.findViewById(R.id.detector_title)).getText() + " "
                + ((TextView) a.findViewById(R.id.detector_tv)).getText();
    }

    @Test
    public void opensOnTab2OrOnTab3WithTheWastePanel() {
        // Built without Host.open, so no camera or preview texture is set up; only the state that
        // comes from the Intent is checked.
        AIActivity a = Robolectric.buildActivity(AIActivity.class, intent(false)).setup().get();
        Host.run(500);
        assertEquals("拍照分类", selectedTab(a));
        assertEquals(View.GONE, visibility(a, R.id.classify_view));

        a = Robolectric.buildActivity(AIActivity.class, intent(true)).setup().get();
        Host.run(500);
        assertEquals("分类检测", selectedTab(a));
        assertEquals(View.VISIBLE, visibility(a, R.id.classify_view));
    }

    @Test
    public void cameraFinishClosesTheScreen() {
        AIActivity a = Robolectric.buildActivity(AIActivity.class, intent(false)).setup().get();
        // Checked without running the clock, so the click finishes the screen at once.
        a.findViewById(R.id.camera_finish).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void tabsSwitchTheWastePanelAndWasteChoiceRestylesIt() throws Exception {
        AIActivity a = open(Color.WHITE, 0).get();
        Host.run(500);
        Host.click(a, "tab3");
        Host.run(500);
        assertEquals("分类检测", selectedTab(a));
        assertEquals(View.VISIBLE, visibility(a, R.id.classify_view));
        TextView kitchen = a.findViewById(R.id.kitchen_waste);
        TextView other = a.findViewById(R.id.other_waste);
        assertEquals(Color.WHITE, kitchen.getCurrentTextColor());
        // At first the waste row is shifted by 96 dp, which is 288 px at density 3, within 0.5 px;
        // choosing other waste moves it back to 0.
        assertEquals(96 * a.getResources().getDisplayMetrics().density, a.findViewById(R.id.ll_waste).getTranslationX(), 0.5);

        Host.click(a, "ll_other");
        TextView tips = a.findViewById(R.id.tips);
        assertEquals("对准室内其他垃圾垃圾桶边框", tips.getText().toString());
        assertEquals(View.VISIBLE, tips.getVisibility());
        // The capture background and the tips change right after the click, while the label
        // colours and the tips' hiding are checked only after 1100 ms.
        assertEquals(R.drawable.other_circle, shadowOf(a.findViewById(R.id.bg_capture).getBackground()).getCreatedFromResId());
        Host.run(1100);
        assertEquals(View.GONE, tips.getVisibility());
        assertEquals(Color.WHITE, other.getCurrentTextColor());
        assertEquals(Color.parseColor("#99FFFFFF"), kitchen.getCurrentTextColor());
        assertEquals(0, a.findViewById(R.id.ll_waste).getTranslationX(), 0.5);

        Host.click(a, "ll_kitchen");
        Host.run(1100);
        assertEquals(Color.WHITE, kitchen.getCurrentTextColor());
        assertEquals(R.drawable.circle, shadowOf(a.findViewById(R.id.bg_capture).getBackground()).getCreatedFromResId());

        // Kept so the test can show that going back to tab 2 starts a new border animation object
        // rather than keeping the old one.
        Animation before = a.findViewById(R.id.border).getAnimation();
        Host.click(a, "tab2");
        Host.run(500);
        assertEquals("拍照分类", selectedTab(a));
        assertEquals(View.GONE, visibility(a, R.id.classify_view));
        assertNotNull(a.findViewById(R.id.border).getAnimation());
        assertNotSame(before, a.findViewById(R.id.border).getAnimation());
    }

    @Test
    public void detectionShowsThePanelForWhatIsInTheBandAndHidesItOtherwise() throws Exception {
        AIActivity a = open(RED, 120).get();
        // Each 2500 ms run gives the camera and the inference time to work on the picture set
        // before it.
        Host.run(2500);
        assertEquals("爱心捐赠 识别到衣物，点击进行以下操作", panel(a));

        // Same place and size, green instead of red: only the colour changes, and with it the
        // panel text.
        CameraSensor.show(Frames.picture(GREEN, 120, 110, 220, 210));
        Host.run(2500);
        assertEquals("发布二手售卖 识别到旧书，点击进行以下操作", panel(a));

        // Left edge at x=40 turns into a box top of about 26 in the 300x300 crop: out of (50, 120].
        CameraSensor.show(Frames.picture(RED, 40, 110, 140, 210));
        Host.run(2500);
        assertEquals("hidden", panel(a));

        // Two small squares at the corners of a box in the band: they fill 2% of it (confidence).
        CameraSensor.show(Frames.picture(RED, 120, 110, 130, 120, 210, 200, 220, 210));
        Host.run(2500);
        assertEquals("hidden", panel(a));

        // A picture with no square at all also hides the panel.
        CameraSensor.show(Frames.picture(RED));
        Host.run(2500);
        assertEquals("hidden", panel(a));
    }

    @Test
    public void aClickOnTheDetectionPanelReturnsSkip() throws Exception {
        AIActivity a = open(RED, 120).get();
        Host.run(2500);
        // Checked without running the clock, so the click sets the result and finishes the screen
        // at once.
        a.findViewById(R.id.detector_view).performClick();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        Intent result = shadowOf(a).getResultIntent();
        assertEquals("skip", result.getStringExtra("status"));
        assertEquals("love", result.getStringExtra("type"));
        assertTrue(result.getBooleanExtra("isCaring", false));
    }

    @Test
    public void onStopStopsTheCameraAndTheInferenceAndOnResumeStartsThemAgain() throws Exception {
        // A white square first, so the panel has nothing red or green to show before the pause.
        ActivityController<AIActivity> controller = open(Color.WHITE, 0);
        Host.run(1500);
        // While stopped, a red square is shown in the band for 2500 ms; a hidden panel then means
        // no frame was processed.
        controller.pause().stop();
        CameraSensor.show(Frames.picture(RED, 120, 110, 220, 210));
        Host.run(2500);
        assertEquals("hidden", panel(controller.get()));
        assertFalse(controller.get().isFinishing());

        // The same controller is resumed without Host.open, so the detection that comes back shows
        // the screen restarts the camera and the inference on its own.
        controller.start().resume();
        Host.run(2500);
        assertEquals("爱心捐赠 识别到衣物，点击进行以下操作", panel(controller.get()));
    }
}
