/*
 * Multiplies the per-channel curve lookup by the vignette texture sampled at the same position.
 * Bitmap slot 0 is inputImageTexture2 and slot 1 is inputImageTexture3, and the result is blended
 * in by strength.
 */
package com.pd.util.filter;

import android.graphics.Bitmap;

/**
 * Walden look: setBitmap gives the walden curve map, setThirdBitmap the vignette.
 */
public class GPUImageWaldenFilter extends MultiTextureFilter {
    private static final String FRAGMENT = shader(""
            + "  c = curve(inputImageTexture2, c) * texture2D(inputImageTexture3, tc).rgb;\n");

    public GPUImageWaldenFilter() {
        super(FRAGMENT, 1f, 1f);
    }

    public void setBitmap(Bitmap bitmap) {
        setBitmapAt(0, bitmap);
    }

    public void setThirdBitmap(Bitmap bitmap) {
        setBitmapAt(1, bitmap);
    }
}
