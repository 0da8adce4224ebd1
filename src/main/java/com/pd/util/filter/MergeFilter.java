package com.pd.util.filter;

/**
 * Blends two pictures of the same size: setBmpList([map1977, original, styled]); setParam 0 shows
 * the original, 100 (the default) the styled one.
 */
public class MergeFilter extends MultiTextureFilter {
    private static final String FRAGMENT = shader(""
            + "  c = mix(texture2D(inputImageTexture3, tc).rgb, texture2D(inputImageTexture4, tc).rgb, strength);\n"
            + "  texel.rgb = c;\n");

    public MergeFilter(float w, float h) {
        super(FRAGMENT, w, h);
    }
}
