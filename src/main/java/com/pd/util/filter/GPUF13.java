package com.pd.util.filter;

/**
 * Startrek: lomo curves and vignette. The picture's size is (w, h); setBmpList gives the textures, setParam the strength.
 */
public class GPUF13 extends MultiTextureFilter {
    private static final String FRAGMENT = shader(""
            + "  c = curve(inputImageTexture3, c);\n"
            + "  c *= texture2D(inputImageTexture4, tc).rgb;\n");

    public GPUF13(float w, float h) {
        super(FRAGMENT, w, h);
    }
}
