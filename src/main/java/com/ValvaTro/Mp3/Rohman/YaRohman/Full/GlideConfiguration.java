package com.ValvaTro.Mp3.Rohman.YaRohman.Full;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

/**
 * Glide configuration hook for this app; it only changes the builder's decode format and leaves
 * every other default in place.
 */
public class GlideConfiguration implements a {
    @Override
    public final void a(f_2 builder) {
        // Decode images as ARGB_8888 where possible.
        builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
    }
}
