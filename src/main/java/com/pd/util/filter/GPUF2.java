package com.pd.util.filter;

/**
 * Early: early-bird curves, vignette, then the colour map. The picture's size is (w, h); setBmpList gives the textures, setParam the strength.
 */
public class GPUF2 extends MultiTextureFilter {
    private static final String FRAGMENT = shader(""
            + "  c = curve(inputImageTexture3, c);\n"
            + "  c *= texture2D(inputImageTexture5, tc).rgb;\n"
            + "  c = curve(inputImageTexture7, c);\n");

    public GPUF2(float w, float h) {
        super(FRAGMENT, w, h);
    }
}
