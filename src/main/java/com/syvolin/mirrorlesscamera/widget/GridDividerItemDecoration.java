/*
 * Adds spacing between the cells of a RecyclerView grid and paints that spacing in one color.
 * getItemOffsets reserves a gap around each item based on its column. onDraw then fills bands
 * along each attached child's right and bottom edges, beneath the items. The includeEdge flag
 * decides whether the grid's outer border also gets spacing and paint. spanCount must equal the
 * grid's column count for the column arithmetic to line up.
 */
package com.syvolin.mirrorlesscamera.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class GridDividerItemDecoration extends RecyclerView.ItemDecoration {
    private Paint paint;
    private int spacing;
    private int spanCount;
    private boolean includeEdge;

    /**
     * dividerColor is a color resource id that is resolved through ContextCompat. spacingSizePx
     * serves as both the gap and the paint's stroke width.
     */
    public GridDividerItemDecoration(Context context, int spanCount, int spacingSizePx, int dividerColor, boolean includeEdge) {
        this.spanCount = spanCount;
        spacing = spacingSizePx;
        this.includeEdge = includeEdge;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(ContextCompat.getColor(context, dividerColor));
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(spacingSizePx);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDraw(c, parent, state);
        drawVerticalDividers(c, parent);
        drawHorizontalDividers(c, parent);
    }

    /**
     * For each attached child, paints a band of height spacing just below it, past its bottom
     * margin, across the parent's padded width.
     */
    private void drawHorizontalDividers(Canvas canvas, RecyclerView parent) {
        int left = parent.getPaddingLeft();
        int right = parent.getMeasuredWidth() - parent.getPaddingRight();
        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            final int top = child.getBottom() + params.bottomMargin;
            final int bottom = top + spacing;
            if (includeEdge) {
                canvas.drawRect(left, parent.getPaddingTop(), spacing, bottom + spacing, paint);
            }
            canvas.drawRect(left, top, right, bottom, paint);
        }
    }

    /**
     * For each attached child, paints a band of width spacing just right of it, past its right
     * margin, across the parent's padded height.
     */
    private void drawVerticalDividers(Canvas canvas, RecyclerView parent) {
        int top = parent.getPaddingTop();
        int bottom = parent.getMeasuredHeight() - parent.getPaddingBottom();
        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            final int left = child.getRight() + params.rightMargin;
            final int right = left + spacing;
            if (includeEdge) {
                canvas.drawRect(parent.getPaddingLeft(), top, right + spacing, spacing, paint);
            }
            canvas.drawRect(left, top, right, bottom, paint);
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        int position = parent.getChildAdapterPosition(view);
        // spanCount must be nonzero, or this remainder throws ArithmeticException.
        int column = position % spanCount;
        if (includeEdge) {
            // With edges, each cell gets spacing*(spanCount+1)/spanCount in total, so outer and
            // inner gaps match. For spanCount 3 and spacing 30, the columns get left/right of
            // 30/10, 20/20 and 10/30, which leaves 30 between every pair of neighbours and at both
            // sides.
            outRect.left = spacing - column * spacing / spanCount;
            outRect.right = (column + 1) * spacing / spanCount;
            if (position < spanCount) {
                outRect.top = spacing;
            }
            outRect.bottom = spacing;
        } else {
            // Without edges, the outer sides get nothing and each cell gives up an equal share.
            // For spanCount 3 and spacing 30, the columns get 0/20, 10/10 and 20/0, still 30
            // between neighbours. Only rows after the first get top spacing.
            outRect.left = column * spacing / spanCount;
            outRect.right = spacing - (column + 1) * spacing / spanCount;
            if (position >= spanCount) {
                outRect.top = spacing;
            }
        }
    }
}
