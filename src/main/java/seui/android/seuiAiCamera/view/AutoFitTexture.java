/*
 * A TextureView with the two standard constructors and nothing more; the one-argument form passes
 * null attributes to the other.
 */
package seui.android.seuiAiCamera.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

/**
 * 相机预览控件：Camera2Manager 在它的 SurfaceTexture 上开启预览
 */
public class AutoFitTexture extends TextureView {

    public AutoFitTexture(Context context) {
        this(context, null);
    }

    public AutoFitTexture(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
