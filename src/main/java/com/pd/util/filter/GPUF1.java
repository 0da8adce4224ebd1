package com.pd.util.filter;

/**
 * Sakura: the 1977 curves, applied twice for a soft pink cast. The picture's size is (w, h); setBmpList gives the textures, setParam the strength.
 */
public class GPUF1 extends MultiTextureFilter {
    private static final String FRAGMENT = shader(""
            + "  c = curve(inputImageTexture2, c);\n"
            + "  c = mix(c, curve(inputImageTexture3, c), 0.5);\n");

    public GPUF1(float w, float h) {
        super(FRAGMENT, w, h);
    }
}
