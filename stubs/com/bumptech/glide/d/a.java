// Stand-in for the image library's obfuscated module interface (com.bumptech.glide.d.a): a module
// applies its options to a GlideBuilder. Only what GlideConfiguration uses.
package com.bumptech.glide.d;

import com.bumptech.glide.GlideBuilder;

public interface a {
    void a(GlideBuilder builder);
}
