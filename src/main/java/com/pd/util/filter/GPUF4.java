package com.pd.util.filter;

/**
 * Sierra: sierra curves and the sierra vignette. The picture's size is (w, h); setBmpList gives the textures, setParam the strength.
 */
public class GPUF4 extends MultiTextureFilter {
    private static final String FRAGMENT = shader(""
            + "  c = curve(inputImageTexture5, c);\n"
            + "  c *= texture2D(inputImageTexture3, tc).rgb;\n");

    public GPUF4(float w, float h) {
        super(FRAGMENT, w, h);
    }
}
