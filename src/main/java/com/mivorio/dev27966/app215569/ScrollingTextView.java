package com.mivorio.dev27966.app215569;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {
    public ScrollingTextView(Context ctx, AttributeSet s) {
        super(ctx, s);
    }

    public ScrollingTextView(Context ctx, AttributeSet s, int def) {
        super(ctx, s, def);
    }

    public ScrollingTextView(Context ctx) {
        super(ctx);
    }

    /**
     * Focus losses are dropped, so the view never leaves its focused drawing state.
     */
    @Override
    protected void onFocusChanged(boolean f, int d, Rect r) {
        if (f) {
            super.onFocusChanged(f, d, r);
        }
    }

    /**
     * Always reporting focus lets marquee text keep scrolling without the view ever holding real
     * focus.
     */
    @Override
    public boolean isFocused() {
        return true;
    }

    @Override
    public void onWindowFocusChanged(boolean f) {
        if (f) {
            super.onWindowFocusChanged(f);
        }
    }
}
