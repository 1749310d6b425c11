/*
 * Adds space before the first tab and after the last so they can scroll to the centre; the space
 * is half the width left over beside one item.
 */
package seui.android.seuiAiCamera.view;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * 第一个和最后一个标签前后留出半屏的空白，让它们也能滚到中间
 */
public class GalleryItemDecoration extends RecyclerView.ItemDecoration {

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // Uses the item's fixed layout width: 1080 wide with 200 px items gives 440. Math.max
        // keeps the result at 0 or more.
        int edge = Math.max(0, (parent.getWidth() - view.getLayoutParams().width) / 2);
        if (position == 0) {
            outRect.left = edge;
        }
        if (position == state.getItemCount() - 1) {
            outRect.right = edge;
        }
    }
}
