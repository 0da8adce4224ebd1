package com.pd.util.filter;

import android.graphics.Bitmap;

/**
 * Black and white: grey levels through the inkwell map given by setBitmap.
 */
public class GPUImageWhiteBlackFilter extends MultiTextureFilter {
    private static final String FRAGMENT = shader(""
            + "  c = vec3(texture2D(inputImageTexture2, vec2(dot(c, W), 0.5)).r);\n");

    public GPUImageWhiteBlackFilter() {
        super(FRAGMENT, 1f, 1f);
    }

    public void setBitmap(Bitmap bitmap) {
        setBitmapAt(0, bitmap);
    }
}
