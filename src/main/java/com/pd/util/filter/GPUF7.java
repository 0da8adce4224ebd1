package com.pd.util.filter;

/**
 * Reminiscence: the nashville curve map. The picture's size is (w, h); setBmpList gives the textures, setParam the strength.
 */
public class GPUF7 extends MultiTextureFilter {
    private static final String FRAGMENT = shader(""
            + "  c = curve(inputImageTexture3, c);\n");

    public GPUF7(float w, float h) {
        super(FRAGMENT, w, h);
    }
}
