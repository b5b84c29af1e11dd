/*
 * Lays children out as a seven-column grid, filling rows left to right in child order. onMeasure
 * sets each row's height to the tallest requested layout height in that row and stores the results
 * in heights, which onLayout reads. Layout therefore relies on a measure pass made with the same
 * child count.
 */
package cn.ixdalin.lifecalendar;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

final class CalendarGrid extends ViewGroup {
    private int[] heights = new int[0];

    CalendarGrid(Context context) { super(context); }

    @Override protected void onMeasure(int widthSpec, int heightSpec) {
        int width = MeasureSpec.getSize(widthSpec);
        // Rows round up: 15 children give (15 + 6) / 7 = 3 rows.
        heights = new int[(getChildCount() + 6) / 7];
        for (int index = 0; index < getChildCount(); index++) {
            // The layout height is taken as pixels; the default params give 0, and MATCH_PARENT
            // (-1) never beats 0, so such children add no height.
            heights[index / 7] = Math.max(heights[index / 7], getChildAt(index).getLayoutParams().height);
        }
        int totalHeight = 0;
        for (int height : heights) totalHeight += height;
        for (int index = 0; index < getChildCount(); index++) {
            int column = index % 7;
            // Widths are differences of floored boundaries so the seven sum exactly to width: for
            // 100 px, column 0 gets 14 and column 6 gets 100 - 85 = 15.
            int childWidth = (column + 1) * width / 7 - column * width / 7;
            getChildAt(index).measure(MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(heights[index / 7], MeasureSpec.EXACTLY));
        }
        // resolveSize applies an EXACTLY or AT_MOST spec; when UNSPECIFIED the height is the row
        // sum.
        setMeasuredDimension(width, resolveSize(totalHeight, heightSpec));
    }

    @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left, rowTop = 0;
        for (int row = 0; row < heights.length; row++) {
            for (int column = 0; column < 7; column++) {
                int index = row * 7 + column;
                if (index >= getChildCount()) continue;
                // Same boundary formula as in measure, so cells line up with the widths they were
                // measured at.
                getChildAt(index).layout(width * column / 7, rowTop, width * (column + 1) / 7, rowTop + heights[row]);
            }
            rowTop += heights[row];
        }
    }

    @Override protected LayoutParams generateDefaultLayoutParams() { return new LayoutParams(LayoutParams.MATCH_PARENT, 0); }
}
