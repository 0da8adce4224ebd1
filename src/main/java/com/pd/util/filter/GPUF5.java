package com.pd.util.filter;

/**
 * Sutro: sutro curves, edge burn and vignette. The picture's size is (w, h); setBmpList gives the textures, setParam the strength.
 */
public class GPUF5 extends MultiTextureFilter {
    private static final String FRAGMENT = shader(""
            + "  c = curve(inputImageTexture7, c);\n"
            + "  c *= texture2D(inputImageTexture6, tc).rgb;\n"
            + "  c *= texture2D(inputImageTexture3, tc).rgb;\n");

    public GPUF5(float w, float h) {
        super(FRAGMENT, w, h);
    }
}
