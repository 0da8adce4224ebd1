package com.pd.util.filter;

/**
 * Vintage: process curve, luma-weighted fade, contrast curve and a light screen. The picture's size is (w, h); setBmpList gives the textures, setParam the strength.
 */
public class GPUF extends MultiTextureFilter {
    private static final String FRAGMENT = shader(""
            + "  c = curve(inputImageTexture3, c);\n"
            + "  c = mix(vec3(dot(c, W)), c, 0.75);\n"
            + "  c = curve(inputImageTexture5, c);\n"
            + "  c = 1.0 - (1.0 - c) * (1.0 - 0.15 * texture2D(inputImageTexture7, tc).rgb);\n");

    public GPUF(float w, float h) {
        super(FRAGMENT, w, h);
    }
}
