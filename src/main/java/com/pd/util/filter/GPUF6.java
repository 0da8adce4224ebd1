package com.pd.util.filter;

/**
 * Shine: toaster curves, colour shift and the warm overlay. The picture's size is (w, h); setBmpList gives the textures, setParam the strength.
 */
public class GPUF6 extends MultiTextureFilter {
    private static final String FRAGMENT = shader(""
            + "  c = curve(inputImageTexture5, c);\n"
            + "  c = curve(inputImageTexture7, c);\n"
            + "  c = mix(c, c * texture2D(inputImageTexture6, tc).rgb, 0.5);\n");

    public GPUF6(float w, float h) {
        super(FRAGMENT, w, h);
    }
}
