package com.pd.util.filter;

/**
 * Walden: walden curves and vignette. The picture's size is (w, h); setBmpList gives the textures, setParam the strength.
 */
public class GPUF9 extends MultiTextureFilter {
    private static final String FRAGMENT = shader(""
            + "  c = curve(inputImageTexture3, c);\n"
            + "  c *= texture2D(inputImageTexture4, tc).rgb;\n");

    public GPUF9(float w, float h) {
        super(FRAGMENT, w, h);
    }
}
