/*
 * Builds a GPUImage filter that mixes each pixel between its sharp colour and a 5x5 box blur, by a
 * weight that grows with distance from pos. The constructor fixes aspect, texel size and alpha.
 * onInit looks up the uniform locations and onInitialized sends every stored value. Each setter
 * both stores its value and sends it, so a later re-initialisation sends the latest values.
 */
package com.pd.util.filter;

import android.opengl.GLES20;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

/**
 * Tilt-shift: keeps a circle (isRadius 0) or a band (isRadius 1, turned by angle in radians)
 * round pos sharp and blurs the rest more the further it is. radius is the sharp part's size
 * (0..1 of the picture), (texelW, texelH) one blur step, alpha the blur's weight.
 */
public class GPUImageFilterShift extends GPUImageFilter {
    /**
     * The weight is smoothstep(radius, radius + 0.2, dist) times alpha, clamped to 0..1. With
     * radius 0.2, alpha 1 and dist 0.3 it is 0.5, an even mix, and at dist 0.4 or more the pixel
     * is fully blurred. isRadius picks between length(d) and the distance across the band, and
     * values between 0 and 1 blend the two.
     */
    private static final String FRAGMENT = ""
            + "varying highp vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "uniform highp float aspect;\n"
            + "uniform highp vec2 pos;\n"
            + "uniform highp vec2 texel;\n"
            + "uniform highp float alpha;\n"
            + "uniform highp float radius;\n"
            + "uniform highp float isRadius;\n"
            + "uniform highp float angle;\n"
            + "void main() {\n"
            + "  highp vec2 tc = textureCoordinate;\n"
            + "  lowp vec4 sharp = texture2D(inputImageTexture, tc);\n"
            + "  lowp vec4 blur = vec4(0.0);\n"
            + "  for (int x = -2; x <= 2; x++) {\n"
            + "    for (int y = -2; y <= 2; y++) {\n"
            + "      blur += texture2D(inputImageTexture, tc + vec2(float(x), float(y)) * texel);\n"
            + "    }\n"
            + "  }\n"
            + "  blur /= 25.0;\n"
            + "  highp vec2 d = vec2((tc.x - pos.x) * aspect, tc.y - pos.y);\n"
            + "  highp float band = abs(dot(d, vec2(-sin(angle), cos(angle))));\n"
            + "  highp float dist = mix(length(d), band, isRadius);\n"
            + "  lowp float w = smoothstep(radius, radius + 0.2, dist) * alpha;\n"
            + "  gl_FragColor = mix(sharp, blur, clamp(w, 0.0, 1.0));\n"
            + "}";

    /**
     * Multiplies the x offset from pos before any distance is measured.
     */
    private final float aspect;
    private float[] pos;
    private final float[] texel;
    private final float alpha;
    /**
     * Starts at 0.2, and isRadius and angle start at 0, so until the setters run the filter keeps
     * a circle of radius 0.2 sharp.
     */
    private float radius = 0.2f;
    private float isRadius;
    private float angle;
    private int aspectLocation, posLocation, texelLocation, alphaLocation, radiusLocation,
            isRadiusLocation, angleLocation;

    public GPUImageFilterShift(float aspect, float[] pos, float texelW, float texelH, float alpha) {
        super(NO_FILTER_VERTEX_SHADER, FRAGMENT);
        this.aspect = aspect;
        this.pos = pos;
        // One blur step; the blur samples offsets from -2 to 2 steps on each axis.
        this.texel = new float[]{texelW, texelH};
        this.alpha = alpha;
    }

    @Override
    public void onInit() {
        super.onInit();
        aspectLocation = GLES20.glGetUniformLocation(getProgram(), "aspect");
        posLocation = GLES20.glGetUniformLocation(getProgram(), "pos");
        texelLocation = GLES20.glGetUniformLocation(getProgram(), "texel");
        alphaLocation = GLES20.glGetUniformLocation(getProgram(), "alpha");
        radiusLocation = GLES20.glGetUniformLocation(getProgram(), "radius");
        isRadiusLocation = GLES20.glGetUniformLocation(getProgram(), "isRadius");
        angleLocation = GLES20.glGetUniformLocation(getProgram(), "angle");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        setFloat(aspectLocation, aspect);
        setFloatVec2(posLocation, pos);
        setFloatVec2(texelLocation, texel);
        setFloat(alphaLocation, alpha);
        setFloat(radiusLocation, radius);
        setFloat(isRadiusLocation, isRadius);
        setFloat(angleLocation, angle);
    }

    public void setpos(float[] pos) {
        this.pos = pos;
        setFloatVec2(posLocation, pos);
    }

    public void setradius(float radius) {
        this.radius = radius;
        setFloat(radiusLocation, radius);
    }

    /**
     * Takes 0 for the circle or 1 for the band; setAngle changes the picture only in band mode,
     * since angle enters only the band distance.
     */
    public void setisraidus(float isRadius) {
        this.isRadius = isRadius;
        setFloat(isRadiusLocation, isRadius);
    }

    public void setAngle(float angle) {
        this.angle = angle;
        setFloat(angleLocation, angle);
    }
}
