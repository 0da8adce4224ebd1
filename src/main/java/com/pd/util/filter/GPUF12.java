package com.pd.util.filter;

/**
 * Cloud: hudson curves over a light background tint. The picture's size is (w, h); setBmpList gives the textures, setParam the strength.
 */
public class GPUF12 extends MultiTextureFilter {
    private static final String FRAGMENT = shader(""
            + "  c = curve(inputImageTexture5, c);\n"
            + "  c = mix(c, c * texture2D(inputImageTexture3, tc).rgb, 0.3);\n");

    public GPUF12(float w, float h) {
        super(FRAGMENT, w, h);
    }
}
