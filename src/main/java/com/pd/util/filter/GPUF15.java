package com.pd.util.filter;

/**
 * Grace: valencia curves and gradient map. The picture's size is (w, h); setBmpList gives the textures, setParam the strength.
 */
public class GPUF15 extends MultiTextureFilter {
    private static final String FRAGMENT = shader(""
            + "  c = curve(inputImageTexture3, c);\n"
            + "  c = mix(c, texture2D(inputImageTexture4, vec2(dot(c, W), 0.5)).rgb, 0.3);\n");

    public GPUF15(float w, float h) {
        super(FRAGMENT, w, h);
    }
}
