/*
 * A TextView that always reports itself as focused and ignores focus losses, so behavior TextView
 * ties to focus stays on without real focus.
 */
package com.mivorio.dev27966.app215569;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {
    public ScrollingTextView(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
    }

    public ScrollingTextView(Context ctx, AttributeSet attrs, int defStyle) {
        super(ctx, attrs, defStyle);
    }

    public ScrollingTextView(Context ctx) {
        super(ctx);
    }

    /**
     * Only focus gains reach TextView; losses are dropped, so it is never told that focus left.
     */
    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        if (focused) {
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
        }
    }

    @Override
    public boolean isFocused() {
        return true;
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        if (hasWindowFocus) {
            super.onWindowFocusChanged(hasWindowFocus);
        }
    }
}
