package com.pd.util.filter;

import android.opengl.GLES20;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

/**
 * Wraps the picture round a circle: the bottom edge at the centre, the top edge outside. mode 1
 * is the tiny planet; mode 0 twists it into a spiral galaxy. scale (about 2..12) zooms out: the
 * bigger it is, the smaller the planet. aspect is the picture's width / height.
 */
public class GPUImageTinyPlanetFilter extends GPUImageFilter {
    private static final String FRAGMENT = ""
            + "varying highp vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "uniform highp float aspect;\n"
            + "uniform highp float scale;\n"
            + "uniform highp float mode;\n"
            + "void main() {\n"
            + "  highp vec2 p = textureCoordinate - 0.5;\n"
            + "  p.x *= aspect;\n"
            + "  highp float r = length(p) * scale / 3.5;\n"
            + "  highp float a = atan(p.y, p.x) + (1.0 - mode) * r * 6.2831853;\n"
            + "  highp vec2 src = vec2(fract(a / 6.2831853 + 0.5), 1.0 - clamp(r, 0.0, 1.0));\n"
            + "  lowp vec4 c = texture2D(inputImageTexture, src);\n"
            + "  gl_FragColor = c;\n"
            + "}";

    private float aspect;
    private float scale;
    private final float mode;
    private int aspectLocation, scaleLocation, modeLocation;

    public GPUImageTinyPlanetFilter(float aspect, float scale, float mode) {
        super(NO_FILTER_VERTEX_SHADER, FRAGMENT);
        this.aspect = aspect;
        this.scale = scale;
        this.mode = mode;
    }

    @Override
    public void onInit() {
        super.onInit();
        aspectLocation = GLES20.glGetUniformLocation(getProgram(), "aspect");
        scaleLocation = GLES20.glGetUniformLocation(getProgram(), "scale");
        modeLocation = GLES20.glGetUniformLocation(getProgram(), "mode");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        setFloat(aspectLocation, aspect);
        setFloat(scaleLocation, scale);
        setFloat(modeLocation, mode);
    }

    /** The scale, the same value the constructor takes. */
    public void setParam(int param) {
        scale = param;
        setFloat(scaleLocation, scale);
    }
}
