/*
 * Hides the system bars for an activity: one method sets the fullscreen window flag for the status
 * bar, and the other adds flags to the decor view that hide the navigation bar.
 */
package seui.android.seuiAiCamera.util;

import android.app.Activity;
import android.view.View;
import android.view.WindowManager;

public class ScreenUtil {

    /**
     * 隐藏状态栏（全屏）
     */
    public static void hideStatusBar(Activity activity) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * 隐藏导航栏
     */
    public static void hideNavigationBar(Activity activity) {
        View decorView = activity.getWindow().getDecorView();
        // The existing flags are ORed in so earlier settings are kept; IMMERSIVE_STICKY lets a
        // swipe show the bars briefly before they hide again.
        decorView.setSystemUiVisibility(decorView.getSystemUiVisibility()
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }
}
