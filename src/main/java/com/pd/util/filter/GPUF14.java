package com.pd.util.filter;

/**
 * Rise: rise curves with a faint blackboard texture. The picture's size is (w, h); setBmpList gives the textures, setParam the strength.
 */
public class GPUF14 extends MultiTextureFilter {
    private static final String FRAGMENT = shader(""
            + "  c = curve(inputImageTexture5, c);\n"
            + "  c = mix(c, c * texture2D(inputImageTexture3, tc).rgb, 0.2);\n");

    public GPUF14(float w, float h) {
        super(FRAGMENT, w, h);
    }
}
