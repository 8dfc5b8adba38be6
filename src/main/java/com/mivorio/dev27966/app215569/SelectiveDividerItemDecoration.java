/*
 * Draws the theme's list divider before selected RecyclerView items and adds spacing around them,
 * for a list laid out vertically or horizontally. getItemOffsets reserves room for the divider
 * plus padding before each accepted item, and extra edge spacing at the first and last positions.
 * onDraw paints the divider at the leading edge of each accepted visible child after the first.
 * Both passes ask shouldDrawDivider, which lets a view holder decide through DividerFilter.
 */
package com.mivorio.dev27966.app215569;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * Implemented by a ViewHolder to decide, item by item, whether a divider goes before it.
     */
    public interface DividerFilter {
        boolean accept();
    }
    private Drawable divider;
    private int orientation;
    private int basePadding;
    /**
     * Divider choice for holders that don't implement DividerFilter.
     */
    private boolean showDefault;
    /**
     * When true, the extra leading edge spacing goes to position 1 instead of position 0.
     */
    private boolean startAtOne;
    private int edgeOffset;

    public SelectiveDividerItemDecoration(Context context,
                                          AttributeSet attrs,
                                          int orientation) {
        // Reads the theme's listDivider drawable; the array is recycled right after, as TypedArray
        // requires.
        final TypedArray a = context.obtainStyledAttributes(attrs,
                new int[] { android.R.attr.listDivider });
        divider = a.getDrawable(0);
        a.recycle();
        // Only LinearLayout.HORIZONTAL and VERTICAL are accepted; anything else throws before the
        // orientation is stored.
        if (orientation != LinearLayout.HORIZONTAL && orientation != LinearLayout.VERTICAL)
            throw new IllegalArgumentException("invalid orientation");
        this.orientation = orientation;
        startAtOne = true;
        basePadding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        edgeOffset = basePadding;
    }

    private boolean shouldDrawDivider(View child, RecyclerView pane) {
        RecyclerView.ViewHolder holder = pane.getChildViewHolder(child);
        if (holder instanceof DividerFilter) {
            return ((DividerFilter)holder).accept();
        }
        return showDefault;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Edge rows are found by comparing the layout position with the adapter's item count.
        int position = parent.getChildLayoutPosition(view);
        int count = parent.getAdapter().getItemCount();
        int extraTop = 0;
        int extraBottom = 0;
        // With startAtOne true and 5 items, position 1 gets extraTop and position 4 gets
        // extraBottom; because of the else-if, one position never gets both.
        if (position == (startAtOne ? 1 : 0))
            extraTop = edgeOffset;
        else if (position == count-1)
            extraBottom = edgeOffset;
        // Position 0 never gets a divider. In a vertical list with basePadding 16 and a 1-pixel
        // divider, an accepting item at position 1 gets a top offset of 1 + 16 + 16 = 33.
        if (position > 0 && shouldDrawDivider(view, parent)) {
            int topOffset = extraTop + basePadding;
            if (orientation == LinearLayout.VERTICAL) {
                outRect.set(0, divider.getIntrinsicHeight()+topOffset, 0, extraBottom);
            } else {
                // Horizontally, the same values move to the left and right sides.
                outRect.set(divider.getIntrinsicWidth()+topOffset, 0, extraBottom, 0);
            }
        } else {
            if (orientation == LinearLayout.VERTICAL)
                outRect.set(0, extraTop, 0, extraBottom);
            else
                outRect.set(extraTop, 0, extraBottom, 0);
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (orientation == LinearLayout.VERTICAL) {
            final int left = parent.getPaddingLeft();
            final int right = parent.getWidth() - parent.getPaddingRight();
            final int childCount = parent.getChildCount();
            final int dividerHeight = divider.getIntrinsicHeight();
            // Starting at index 1 skips the first visible child, whatever its adapter position.
            for (int i = 1; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                if (shouldDrawDivider(child, parent)) {
                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    // The divider starts at the child's top edge outside its margin, shifted by
                    // the rounded translationY so it follows item animations.
                    final int top = child.getTop() - params.topMargin + (int) (child.getTranslationY() + 0.5f);
                    final int bottom = top + dividerHeight;
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
            }
        } else {
            final int top = parent.getPaddingTop();
            final int bottom = parent.getHeight() - parent.getPaddingBottom();
            final int childCount = parent.getChildCount();
            final int dividerSize = divider.getIntrinsicWidth();
            for (int i = 1; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                if (shouldDrawDivider(child, parent)) {
                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    // Same placement along the horizontal axis, using the left margin and
                    // translationX.
                    final int left = child.getLeft() - params.leftMargin + (int) (child.getTranslationX() + 0.5f);
                    final int right = left + dividerSize;
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
            }
        }
    }
}
