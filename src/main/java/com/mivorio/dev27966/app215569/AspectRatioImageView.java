/*
 * Sizes an image view so its drawable keeps its intrinsic aspect ratio along the axes picked by
 * the aspectFit attribute. The constructor reads the fit flags, an optional ancestor id and two
 * ratios once from XML. onMeasure can then cap the space the parent offers to a fraction of that
 * ancestor's size. It derives the fitted dimensions from the drawable's intrinsic size and hands
 * exact specs to ImageView. With no drawable, no fit flag or a non-positive intrinsic size,
 * ImageView measures from the original specs.
 */
package com.mivorio.dev27966.app215569;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    private final boolean matchWidth;
    private final boolean matchHeight;
    /**
     * Id of an ancestor whose size caps the available space; View.NO_ID turns the cap off.
     */
    private final int ratioParentId;
    /**
     * Fractions of the ancestor's width and height used for the cap. Both default to 1, and the
     * cap is applied only when at least one of them differs from 1.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        // Delegates with defStyle 0, so both constructors read attributes the same way.
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // aspectFit is a flag set: bit 0x01 fits the width, bit 0x02 fits the height, and both
        // may be set.
        this.matchWidth = (attributes.getInt(R.styleable.AspectRatioImageView_aspectFit, 0) & 0x01) == 1;
        this.matchHeight = (attributes.getInt(R.styleable.AspectRatioImageView_aspectFit, 0) & 0x02) == 2;
        this.ratioParentId = attributes.getResourceId(R.styleable.AspectRatioImageView_ratioParent, View.NO_ID);
        this.widthRatio = attributes.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
        this.heightRatio = attributes.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
        // Every value needed later has been copied into final fields, so the TypedArray can be
        // recycled here.
        attributes.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        int paddingWidth = getPaddingLeft() + getPaddingRight();
        int paddingHeight = getPaddingTop() + getPaddingBottom();
        // Space inside the padding. The drawable is fitted into this space, and the padding is
        // added back into each spec passed to ImageView.
        double availableWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
        double availableHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;

        // limit the available size to a fraction of the size of the ancestor with the given id
        if(this.ratioParentId != View.NO_ID && (this.widthRatio != 1 || this.heightRatio != 1)) {
            View p = getParent() instanceof View ? (View)getParent() : null;
            while(p != null) {
                if(p.getId() == this.ratioParentId) {
                    ViewGroup.LayoutParams lp = p.getLayoutParams();
                    if(lp != null) {
                        // Uses the ancestor's fixed layout size when it has one, otherwise its
                        // last measured size, and a cap of 0 or less is ignored below. Example: a
                        // 1000 px wide ancestor, widthRatio 0.5 and 20 px of padding cap the width
                        // at 480.
                        double maxWidth = (lp.width > 0 ? lp.width : p.getMeasuredWidth()) * this.widthRatio - paddingWidth;
                        double maxHeight = (lp.height > 0 ? lp.height : p.getMeasuredHeight()) * this.heightRatio - paddingHeight;

                        if(maxWidth > 0 && (availableWidth > maxWidth)) {
                            availableWidth = maxWidth;
                        }
                        if(maxHeight > 0 && (availableHeight > maxHeight)) {
                            availableHeight = maxHeight;
                        }
                    }
                    // Only the nearest ancestor with the id is used; if it has no layout params,
                    // no cap is applied.
                    break;
                }
                // the window's root has a parent that is no view, and the walk ends there
                p = p.getParent() instanceof View ? (View)p.getParent() : null;
            }
        }

        Drawable drawable = getDrawable();

        // Without a drawable there is no intrinsic ratio, so ImageView measures normally.
        if(drawable == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else if(matchWidth && matchHeight) {
            double intrinsicWidth = drawable.getIntrinsicWidth();
            double intrinsicHeight = drawable.getIntrinsicHeight();
            if (intrinsicWidth > 0 && intrinsicHeight > 0) {
                // Scale factors that make the drawable fill each axis; the smaller one fits both.
                // Example: 400x300 available with a 200x100 drawable gives 2.0 and 3.0, so the
                // multiplier is 2.0 and the content is 400x200.
                double targetWidth = Math.abs(availableWidth / intrinsicWidth);
                double targetHeight = Math.abs(availableHeight / intrinsicHeight);
                // An unspecified axis sets no limit, so the other axis alone decides.
                double multiplier = heightMode == MeasureSpec.UNSPECIFIED ? targetWidth
                        : widthMode == MeasureSpec.UNSPECIFIED ? targetHeight : Math.min(targetWidth, targetHeight);
                // Adding 0.5 before the int cast rounds to the nearest pixel. Both axes become
                // EXACTLY, so ImageView keeps the computed ratio.
                super.onMeasure(MeasureSpec.makeMeasureSpec((int) (intrinsicWidth * multiplier + 0.5) + paddingWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec((int) (intrinsicHeight * multiplier + 0.5) + paddingHeight, MeasureSpec.EXACTLY));
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else if(matchWidth) {
            double intrinsicWidth = drawable.getIntrinsicWidth();
            if (intrinsicWidth > 0) {
                double intrinsicHeight = drawable.getIntrinsicHeight();
                // Width keeps the parent's spec mode at the available (maybe capped) size, and only
                // the height is derived. Example: 300 px available with a 200x100 drawable gives
                // height 150 plus padding.
                double targetHeight = availableWidth * intrinsicHeight / intrinsicWidth;
                super.onMeasure(MeasureSpec.makeMeasureSpec((int) Math.round(availableWidth) + paddingWidth, widthMode), MeasureSpec.makeMeasureSpec((int) (targetHeight + 0.5) + paddingHeight, MeasureSpec.EXACTLY));
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else if(matchHeight) {
            double intrinsicHeight = drawable.getIntrinsicHeight();
            if (intrinsicHeight > 0) {
                double intrinsicWidth = drawable.getIntrinsicWidth();
                // Mirrors the width case: the height keeps the parent's mode at the available
                // size, and only the width is derived. Example: 300 px of available height with a
                // 200x100 drawable gives width 600 plus padding.
                double targetWidth = availableHeight * intrinsicWidth / intrinsicHeight;
                super.onMeasure(MeasureSpec.makeMeasureSpec((int) (targetWidth + 0.5) + paddingWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec((int) Math.round(availableHeight) + paddingHeight, heightMode));
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            // No fit flag is set, so ImageView measures normally.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
