package com.pd.util.filter;

/**
 * Orange: the kelvin (warm) curve map. The picture's size is (w, h); setBmpList gives the textures, setParam the strength.
 */
public class GPUF3 extends MultiTextureFilter {
    private static final String FRAGMENT = shader(""
            + "  c = curve(inputImageTexture3, c);\n");

    public GPUF3(float w, float h) {
        super(FRAGMENT, w, h);
    }
}
