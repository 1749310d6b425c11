/*
 * Draws four white L-shaped marks at the view's corners; each arm is a sixth of the shorter side
 * long and 4 dp thick.
 */
package seui.android.seuiAiCamera.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 扫描框的四个角
 */
public class ScanBorderView extends View {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ScanBorderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(Color.WHITE);
        mPaint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth();
        float h = getHeight();
        float len = Math.min(w, h) / 6;
        // Each row holds a corner's x and y, then the x and y directions that point inward, so the
        // arms always grow into the view; a 600x900 view gets arms of 100 px.
        float[][] corners = {{0, 0, 1, 1}, {w, 0, -1, 1}, {0, h, 1, -1}, {w, h, -1, -1}};
        for (float[] c : corners) {
            canvas.drawLine(c[0], c[1], c[0] + c[2] * len, c[1], mPaint);
            canvas.drawLine(c[0], c[1], c[0], c[1] + c[3] * len, mPaint);
        }
    }
}
