package com.pd.util.filter;

/**
 * Literature: inkwell grey half-mixed with walden curves, then vignette. The picture's size is (w, h); setBmpList gives the textures, setParam the strength.
 */
public class GPUF10 extends MultiTextureFilter {
    private static final String FRAGMENT = shader(""
            + "  lowp vec3 grey = vec3(texture2D(inputImageTexture3, vec2(dot(c, W), 0.5)).r);\n"
            + "  c = mix(grey, curve(inputImageTexture4, c), 0.5);\n"
            + "  c *= texture2D(inputImageTexture5, tc).rgb;\n");

    public GPUF10(float w, float h) {
        super(FRAGMENT, w, h);
    }
}
