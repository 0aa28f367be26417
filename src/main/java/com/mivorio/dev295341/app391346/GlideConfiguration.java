package com.mivorio.dev295341.app391346;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
    @Override
    public final void a(GlideBuilder builder) {
        // Prefer full 32-bit colour with alpha over the smaller RGB_565 format.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
