package com.pd.util.filter;

/**
 * Black: grey levels through the inkwell map. The picture's size is (w, h); setBmpList gives the textures, setParam the strength.
 */
public class GPUF8 extends MultiTextureFilter {
    private static final String FRAGMENT = shader(""
            + "  c = vec3(texture2D(inputImageTexture3, vec2(dot(c, W), 0.5)).r);\n");

    public GPUF8(float w, float h) {
        super(FRAGMENT, w, h);
    }
}
