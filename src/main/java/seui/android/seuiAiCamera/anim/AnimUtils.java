/*
 * Slides a view horizontally to an absolute translationX offset over 800 milliseconds using
 * ObjectAnimator.
 */
package seui.android.seuiAiCamera.anim;

import android.animation.ObjectAnimator;
import android.view.View;

public class AnimUtils {
    public static void TransLateAnim(View vg, int distance){
        ObjectAnimator ani= ObjectAnimator.ofFloat(vg, "translationX", distance);
        ani.setDuration(800);
        ani.start();
    }
}
