package com.garbenor.sholawat_nabi_terbaik;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a {
    @Override
    public final void a(GlideBuilder builder) {
        // Prefers ARGB_8888 decoding: four bytes per pixel, with full color and alpha.
        builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
    }
}
