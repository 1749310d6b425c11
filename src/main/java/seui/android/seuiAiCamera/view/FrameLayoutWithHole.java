/*
 * A FrameLayout that paints a colour over its whole area except a centred rounded square, whose
 * side is 70% of the width. The colour starts transparent and changeBackColor sets it from a
 * colour string.
 */
package seui.android.seuiAiCamera.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * 垃圾桶取景：屏幕除中间的透明方孔外都涂成 changeBackColor 的颜色
 */
public class FrameLayoutWithHole extends FrameLayout {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();

    public FrameLayoutWithHole(Context context, AttributeSet attrs) {
        super(context, attrs);
        // FrameLayout skips onDraw by default; without clearing this flag the overlay would never
        // be painted.
        setWillNotDraw(false);
        mPaint.setColor(Color.TRANSPARENT);
    }

    public void changeBackColor(String color) {
        // Color.parseColor throws IllegalArgumentException on a string it cannot read. The view is
        // not invalidated here, so the new colour appears on the next redraw.
        mPaint.setColor(Color.parseColor(color));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Example: a 1080x1920 view gives side 756, left 162 and top 582.
        float side = getWidth() * 0.7f;
        float left = (getWidth() - side) / 2;
        float top = (getHeight() - side) / 2;
        mPath.reset();
        // With EVEN_ODD the square lies inside the full rectangle, is covered twice and is left
        // unfilled, which makes the hole.
        mPath.setFillType(Path.FillType.EVEN_ODD);
        mPath.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        mPath.addRoundRect(new RectF(left, top, left + side, top + side), 24, 24, Path.Direction.CW);
        canvas.drawPath(mPath, mPaint);
    }
}
