package com.mivorio.canto.de.passaros.sibite.aa;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

/**
 * Assigns PREFER_ARGB_8888 on the builder, a format where each pixel takes four bytes.
 */
public class GlideConfiguration implements GlideModule {
    @Override
    final public void a(GlideBuilder builder) {
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
