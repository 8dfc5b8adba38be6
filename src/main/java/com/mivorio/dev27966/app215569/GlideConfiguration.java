package com.mivorio.dev27966.app215569;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Configures the builder passed in, changing only its decode format.
 */
public class GlideConfiguration implements a
{
    @Override
    public final void a(GlideBuilder builder)
    {
        // decode images in the ARGB_8888 pixel format
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
