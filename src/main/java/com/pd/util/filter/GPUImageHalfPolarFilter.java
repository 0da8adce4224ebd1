package com.pd.util.filter;

import android.opengl.GLES20;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

/**
 * Half planet: bends the picture into a half circle standing on the bottom edge, the picture's
 * bottom at the centre of the circle. scale (about 2..12) zooms out, as in the tiny planet.
 */
public class GPUImageHalfPolarFilter extends GPUImageFilter {
    private static final String FRAGMENT = ""
            + "varying highp vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "uniform highp float aspect;\n"
            + "uniform highp float scale;\n"
            + "void main() {\n"
            + "  highp vec2 p = vec2((textureCoordinate.x - 0.5) * aspect, 1.0 - textureCoordinate.y);\n"
            + "  highp float r = length(p) * scale / 3.5;\n"
            + "  highp float a = atan(p.y, p.x) / 3.1415927;\n"
            + "  gl_FragColor = texture2D(inputImageTexture, vec2(1.0 - clamp(a, 0.0, 1.0), 1.0 - clamp(r, 0.0, 1.0)));\n"
            + "}";

    private final float aspect;
    private float scale;
    private int aspectLocation, scaleLocation;

    public GPUImageHalfPolarFilter(float aspect, float scale) {
        super(NO_FILTER_VERTEX_SHADER, FRAGMENT);
        this.aspect = aspect;
        this.scale = scale;
    }

    @Override
    public void onInit() {
        super.onInit();
        aspectLocation = GLES20.glGetUniformLocation(getProgram(), "aspect");
        scaleLocation = GLES20.glGetUniformLocation(getProgram(), "scale");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        setFloat(aspectLocation, aspect);
        setFloat(scaleLocation, scale);
    }

    /** The scale, the same value the constructor takes. */
    public void setScaleRation(int ratio) {
        scale = ratio;
        setFloat(scaleLocation, scale);
    }
}
