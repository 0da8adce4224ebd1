package com.pd.util.filter;

import android.graphics.Bitmap;

/**
 * Lomo: the curve map given by setBitmap, more contrast and a dark round vignette.
 */
public class GPUImageLomoFilter extends MultiTextureFilter {
    private static final String FRAGMENT = shader(""
            + "  c = curve(inputImageTexture2, c);\n"
            + "  c = clamp((c - 0.5) * 1.2 + 0.5, 0.0, 1.0);\n"
            + "  c *= 1.0 - smoothstep(0.3, 0.75, distance(tc, vec2(0.5)));\n");

    public GPUImageLomoFilter() {
        super(FRAGMENT, 1f, 1f);
    }

    public void setBitmap(Bitmap bitmap) {
        setBitmapAt(0, bitmap);
    }
}
