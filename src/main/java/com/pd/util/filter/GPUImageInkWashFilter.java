package com.pd.util.filter;

import android.graphics.Bitmap;

/**
 * Ink wash painting: grey levels pushed towards ink and paper, printed on the paper texture given
 * by setBitmap. The picture's size is (w, h).
 */
public class GPUImageInkWashFilter extends MultiTextureFilter {
    private static final String FRAGMENT = shader(""
            + "  lowp float ink = smoothstep(0.15, 0.85, dot(c, W));\n"
            + "  c = vec3(ink) * texture2D(inputImageTexture2, tc).rgb;\n");

    public GPUImageInkWashFilter(float w, float h) {
        super(FRAGMENT, w, h);
    }

    public void setBitmap(Bitmap bitmap) {
        setBitmapAt(0, bitmap);
    }
}
