/*
 * A LinearLayout that reads a slide duration from its XML attributes, loads the fade animation,
 * and holds a listener that sets the panel to GONE once an animation using it ends. SavedState
 * carries one int through a Parcel after the base view state.
 */
package com.mivorio.dev27966.app215569;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

/**
 * The duration comes from the slideDuration attribute and falls back to 300 when it is absent.
 */
public class SlidingPanel extends LinearLayout {
    private int duration = 300;
    private boolean animatingOut = false;
    private Animation fadeAnimation = null;

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        // This overwrites the field's initial value, so with this constructor the attribute or its
        // fallback decides.
        duration = a.getInt(R.styleable.SlidingPanel_slideDuration, 300);
        a.recycle();
        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    /**
     * Setting GONE on end also frees the panel's space in the layout.
     */
    Animation.AnimationListener hideListener = new Animation.AnimationListener() {

        @Override
        public final void onAnimationEnd(Animation animation) {
            SlidingPanel.this.setVisibility(View.GONE);
        }

        @Override
        public final void onAnimationRepeat(Animation animation) {
        }

        @Override
        public final void onAnimationStart(Animation animation) {
        }
    };

    static class SavedState extends View.BaseSavedState {
        public static final Creator<SavedState> CREATOR = new Creator() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
        int value;

        /**
         * Reads in the order writeToParcel writes, base state first and then value; changing one
         * side alone corrupts the restored state.
         */
        private SavedState(Parcel in) {
            super(in);
            value = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(value);
        }
    }
}
