/*
 * A Glide module whose options make Glide prefer the ARGB_8888 decode format, and which registers
 * no components of its own.
 */
package com.mivorio.dev27966.app215569;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements GlideModule
{
    @Override
    public final void applyOptions(Context context, GlideBuilder builder)
    {
        // decode images in the ARGB_8888 pixel format
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    /**
     * Left empty, so Glide keeps its default components.
     */
    @Override
    public final void registerComponents(Context context, Glide glide)
    {
    }
}
