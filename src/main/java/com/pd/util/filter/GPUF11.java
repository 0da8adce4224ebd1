package com.pd.util.filter;

/**
 * Holo: edge burn, hefe curves and the hefe gradient. The picture's size is (w, h); setBmpList gives the textures, setParam the strength.
 */
public class GPUF11 extends MultiTextureFilter {
    private static final String FRAGMENT = shader(""
            + "  c *= texture2D(inputImageTexture3, tc).rgb;\n"
            + "  c = curve(inputImageTexture4, c);\n"
            + "  c = mix(c, texture2D(inputImageTexture5, vec2(dot(c, W), 0.5)).rgb, 0.3);\n");

    public GPUF11(float w, float h) {
        super(FRAGMENT, w, h);
    }
}
