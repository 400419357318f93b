package com.ixlerel.dev6308.app609973;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {

    @Override
    public final void a(GlideBuilder builder) {
        // Decodes images as ARGB_8888 instead of the lower-quality default.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
