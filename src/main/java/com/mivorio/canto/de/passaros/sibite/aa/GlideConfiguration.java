/*
 * A Glide module that prefers ARGB_8888 decoding for bitmaps and registers no extra components.
 */
package com.mivorio.canto.de.passaros.sibite.aa;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
    @Override
    final public void applyOptions(Context context, GlideBuilder builder) {
        // Requests full 32-bit colour with alpha rather than a smaller format.
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
