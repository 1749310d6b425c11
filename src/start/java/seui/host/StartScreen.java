/*
 * The README's start: runs one screen under Robolectric with the host's part (Host) and prints
 * what it shows after each step and what it hands back. Settings come from -D on the command line:
 * screen, picture, classify, nextPath, aiRubbish, rubbishType, token and clicks (view ids).
 */
package seui.host;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLegacyCanvas;

import java.io.File;

import seui.android.seuiAiCamera.R;
import seui.android.seuiAiCamera.camera.AIActivity;
import seui.android.seuiAiCamera.camera.CannyActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs as a JUnit test so Robolectric supplies the Android runtime; the single test drives one
 * screen from the -D settings and prints its state instead of asserting.
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreen {

    @Test
    public void start() throws Exception {
        // Any screen value other than CannyActivity, a missing one included, opens AIActivity.
        boolean ai = !"CannyActivity".equals(System.getProperty("screen", "AIActivity"));
        Class<? extends Activity> screen = ai ? AIActivity.class : CannyActivity.class;
        // Started before the Intent and the screen, so the serviceUrl property is already set when
        // the screen opens.
        ServiceStub service = Host.startService();
        // Defaults: classify develop, empty nextPath and token, aiRubbish false, rubbishType 2.
        // Boolean.getBoolean is true only when the property aiRubbish reads true, ignoring case.
        Intent intent = Host.intent(screen, System.getProperty("classify", "develop"),
                System.getProperty("nextPath", ""), Boolean.getBoolean("aiRubbish"),
                Integer.getInteger("rubbishType", 2), System.getProperty("token", ""));
        // picture has no default; without -Dpicture, new File(null) throws NullPointerException.
        Activity activity = Host.open(screen, intent, new File(System.getProperty("picture"))).get();
        // Three seconds of looper and wall-clock time pass before the first state is printed.
        Host.run(3000);
        print(activity, "opened " + screen.getSimpleName());
        // clicks is split on commas, so -Dclicks=tab3,ll_other clicks tab 3 and then ll_other;
        // empty entries from doubled or missing commas are skipped.
        for (String id : System.getProperty("clicks", "").split(",")) {
            // Once the screen is finishing, the remaining ids are passed over, so nothing is
            // clicked on a closed screen.
            if (id.isEmpty() || activity.isFinishing()) {
                continue;
            }
            Host.click(activity, id);
            // Waits up to 3 s after each click and stops early if the click finished the screen.
            Host.runUntil(activity::isFinishing, 3000);
            print(activity, "after " + id);
        }
        // Reports the first activity the screen started that is still queued, with its data and
        // its pageName and params extras.
        Intent page = shadowOf(activity).getNextStartedActivity();
        if (page != null) {
            System.out.println("page opened: " + page.getData() + " " + page.getStringExtra("pageName")
                    + " params " + page.getStringExtra("params"));
        }
        // The result is printed only for a finishing screen; the result code is printed even when
        // no result Intent was set.
        if (activity.isFinishing()) {
            Intent result = shadowOf(activity).getResultIntent();
            System.out.println("setResult " + shadowOf(activity).getResultCode() + (result == null ? ": no extras" : ": status "
                    + result.getStringExtra("status") + ", type " + result.getStringExtra("type")
                    + ", img_path " + result.getStringExtra("img_path") + ", data " + result.getStringExtra("data")));
        }
        service.stop();
    }

    private static void print(Activity a, String step) {
        StringBuilder out = new StringBuilder("== " + step + "\n");
        // AIActivity is reported by its tab strip and its waste and detection panels;
        // CannyActivity by its waste icon, tracking overlay and photo view.
        if (a instanceof AIActivity) {
            RecyclerView tabs = a.findViewById(R.id.bottom_view);
            // Only tab views that are laid out are checked; a tab counts as selected when its text
            // is pure white, the colour CustomAdpater gives the selected tab.
            for (int i = 0; i < tabs.getChildCount(); i++) {
                TextView tab = (TextView) tabs.getChildAt(i);
                if (tab.getCurrentTextColor() == Color.WHITE) {
                    out.append("tab: ").append(tab.getText()).append('\n');
                }
            }
            boolean panel = shown(a, R.id.classify_view);
            out.append("waste panel: ").append(panel ? "shown" : "hidden");
            if (panel) {
                TextView kitchen = a.findViewById(R.id.kitchen_waste);
                TextView other = a.findViewById(R.id.other_waste);
                // The waste choice is whichever label is pure white; when neither is, it prints
                // none yet.
                out.append(", choice ").append(kitchen.getCurrentTextColor() == Color.WHITE ? "厨余垃圾"
                        : other.getCurrentTextColor() == Color.WHITE ? "其他垃圾" : "none yet");
            }
            out.append("\ndetection panel: ").append(shown(a, R.id.detector_view)
                    ? text(a, R.id.detector_title) + " / " + text(a, R.id.detector_tv) : "hidden");
        } else {
            Drawable kitchen = ((ImageView) a.findViewById(R.id.kitchen_waste)).getBackground();
            // The choice is read from the drawable resource behind the kitchen icon:
            // kitchen_select means kitchen waste, anything else means other waste.
            out.append("waste choice: ").append(shadowOf(kitchen).getCreatedFromResId() == R.drawable.kitchen_select
                    ? "厨余垃圾" : "其他垃圾");
            // The overlay is drawn into a fresh bitmap canvas, and every text drawn there is
            // listed in order.
            ShadowLegacyCanvas drawn = Host.drawOverlay(a);
            out.append("\ntracked on overlay: ");
            for (int i = 0; i < drawn.getTextHistoryCount(); i++) {
                out.append(drawn.getDrawnTextEvent(i).text).append(' ');
            }
            out.append("\nphoto shown: ").append(shown(a, R.id.result_view));
        }
        // Looked up and printed for both screens.
        out.append("\nedge image shown: ").append(shown(a, R.id.canny_view));
        System.out.println(out);
    }

    private static boolean shown(Activity a, int id) {
        // Only VISIBLE counts as shown; INVISIBLE and GONE both print false.
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
