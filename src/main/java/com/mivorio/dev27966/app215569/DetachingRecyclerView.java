/*
 * A RecyclerView that, each time it is detached from its window, calls swapAdapter(null, true), so
 * after detaching it holds no adapter until one is set again.
 */
package com.mivorio.dev27966.app215569;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView
{
    public DetachingRecyclerView(Context context)
    {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow()
    {
        // The superclass detach handling runs first; only then is the adapter removed.
        super.onDetachedFromWindow();
        // drop the adapter so its views can be recycled once detached
        swapAdapter(null, true);
    }
}
