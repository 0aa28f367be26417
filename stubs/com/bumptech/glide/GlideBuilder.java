// Stand-in for the image library's GlideBuilder: only the decode-format setting (obfuscated field
// g) that GlideConfiguration writes. Bitmaps default to the smaller RGB_565 format.
package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

public class GlideBuilder {
    public DecodeFormat g = DecodeFormat.PREFER_RGB_565;
}
