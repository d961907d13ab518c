/*
 * Adds spacing and optional divider lines between the items of a RecyclerView laid out in one
 * direction. getItemOffsets reserves room around each item: edge spacing before the first item
 * after the header and after the last item, plus room for a divider and a padding gap above or to
 * the left of each item past position 0 whose holder asks for a divider. onDraw then paints the
 * theme's list divider just above or to the left of each item that asks for one. Items choose
 * through DividerHolder, and other holders fall back to defaultShowDivider.
 */
package com.pelridex.tamilradioshub;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * Taken from the theme's android:listDivider; its intrinsic height (vertical) or width
     * (horizontal) sets the divider thickness in both getItemOffsets and onDraw.
     */
    private Drawable divider;
    /**
     * Used for view holders that do not implement DividerHolder.
     */
    private boolean defaultShowDivider;
    private int orientation;

    /**
     * When true, position 0 is treated as a header, so leading edge spacing goes to position 1
     * instead.
     */
    private boolean hasHeader;
    /**
     * Extra space before the first item and after the last item.
     */
    private int edgeSpacing;
    /**
     * Gap added beside each divider, next to the divider's own thickness.
     */
    private int spacing;

    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
        // Only one attribute is requested, so the divider drawable sits at index 0; recycle hands
        // the TypedArray back once it has been read.
        TypedArray array = context.obtainStyledAttributes(attrs, new int[]{
                android.R.attr.listDivider
        });
        divider = array.getDrawable(0);
        array.recycle();

        // Both methods test only for VERTICAL and treat every other value as horizontal, so a bad
        // value is rejected here.
        if (orientation != LinearLayoutManager.HORIZONTAL && orientation != LinearLayoutManager.VERTICAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;

        hasHeader = true;
        // Edge spacing and divider spacing both start as the same material_padding dimension.
        spacing = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        edgeSpacing = spacing;
    }

    private boolean shouldDrawDivider(View view, RecyclerView parent) {
        RecyclerView.ViewHolder holder = parent.getChildViewHolder(view);
        if (holder instanceof DividerHolder) {
            return ((DividerHolder) holder).isDividerEnabled();
        } else {
            return defaultShowDivider;
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int childPos = parent.getChildLayoutPosition(view);

        // The first item (after the header) gets leading spacing, the last one trailing spacing
        int startSpacing = 0;
        int endSpacing = 0;
        // An item that is both first and last gets both.
        if (childPos == (hasHeader ? 1 : 0)) {
            startSpacing = this.edgeSpacing;
        }
        if (childPos == parent.getAdapter().getItemCount() - 1) {
            endSpacing = this.edgeSpacing;
        }

        int paddingSpacing = 0;

        // Position 0 never gets room for a divider, even if its holder asks for one. Example with
        // a vertical list, a 2px divider, 16px spacing and the header on: position 1 with a
        // divider gets a top of 2+16+16=34, a middle item with a divider gets 2+0+16=18, the last
        // item also gets a bottom of 16, and position 1 without a divider gets a top of 16 only.
        if (childPos > 0 && shouldDrawDivider(view, parent)) {
            paddingSpacing = spacing;
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, divider.getIntrinsicHeight() + startSpacing + paddingSpacing, 0, endSpacing);
            } else {
                outRect.set(divider.getIntrinsicWidth() + startSpacing + paddingSpacing, 0, endSpacing, 0);
            }
        } else {
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, startSpacing + paddingSpacing, 0, endSpacing);
            } else {
                outRect.set(startSpacing + paddingSpacing, 0, endSpacing, 0);
            }
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (orientation == LinearLayoutManager.VERTICAL) {
            // The divider spans the list's width inside its horizontal padding.
            final int left = parent.getPaddingLeft();
            final int right = parent.getWidth() - parent.getPaddingRight();

            final int childCount = parent.getChildCount();
            final int dividerHeight = divider.getIntrinsicHeight();

            // Every attached view, so the first one shows its divider when the list is scrolled.
            for (int i = 0; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                if (shouldDrawDivider(child, parent)) {
                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    // Adds 0.5 before truncating to round the translation, so the divider follows
                    // an item while it animates.
                    int translationY = (int) (child.getTranslationY() + 0.5f);
                    // Drawn in the gap that getItemOffsets reserves above the item.
                    final int bottom = child.getTop() - params.topMargin + translationY;
                    // The divider fills the dividerHeight pixels just above the item's top margin,
                    // which is the bottom of the gap getItemOffsets reserved; the edge and padding
                    // spacing lie above it.
                    final int top = bottom - dividerHeight;
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
            }
        } else {
            // Horizontal lists mirror the vertical case: the divider spans the padded height and
            // sits just left of the item's left margin.
            final int top = parent.getPaddingTop();
            final int bottom = parent.getHeight() - parent.getPaddingBottom();

            final int childCount = parent.getChildCount();
            final int dividerWidth = divider.getIntrinsicWidth();

            for (int i = 0; i < childCount; i++) {
                View child = parent.getChildAt(i);
                if (shouldDrawDivider(child, parent)) {
                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    int translationX = (int) (child.getTranslationX() + 0.5f);
                    final int right = child.getLeft() - params.leftMargin + translationX;
                    final int left = right - dividerWidth;
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
            }
        }
    }

    /**
     * Implemented by view holders that decide per item whether a divider appears before them.
     */
    public interface DividerHolder {
        public boolean isDividerEnabled();
    }

}
