package com.pd.util.filter;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

/**
 * First pass of the planet effects: fades the left and right edges into each other, so the seam
 * where the picture's two sides meet in the circle does not show.
 */
public class GPUImageLineGraduFilter extends GPUImageFilter {
    private static final String FRAGMENT = ""
            + "varying highp vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "void main() {\n"
            + "  highp vec2 tc = textureCoordinate;\n"
            + "  lowp vec4 c = texture2D(inputImageTexture, tc);\n"
            + "  lowp vec4 o = texture2D(inputImageTexture, vec2(1.0 - tc.x, tc.y));\n"
            + "  lowp float w = 0.5 * smoothstep(0.8, 1.0, abs(2.0 * tc.x - 1.0));\n"
            + "  gl_FragColor = mix(c, o, w);\n"
            + "}";

    public GPUImageLineGraduFilter() {
        super(NO_FILTER_VERTEX_SHADER, FRAGMENT);
    }
}
