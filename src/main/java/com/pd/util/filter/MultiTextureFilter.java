/*
 * Builds GPUImage filters whose fragment shaders read up to six extra bitmap textures and blend
 * the result into the picture by strength. shader() wraps a subclass body in the shared
 * declarations and main. setBmpList and setBitmapAt store the bitmaps and queue deletion of the
 * old textures. onDrawArraysPre then uploads any missing textures, binds them and sends strength
 * and aspectRatio before each draw.
 */
package com.pd.util.filter;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.OpenGlUtils;

/**
 * A GPUImage filter with extra bitmap textures: list item i is the sampler inputImageTexture(i+2)
 * on texture unit i+1. The float uniform "strength" (setParam 0..100, full by default) is how much
 * of the effect replaces the picture; "aspectRatio" is height / width of the picture.
 */
public class MultiTextureFilter extends GPUImageFilter {
    private static final int MAX_TEXTURES = 6;

    /** Fragment shader whose body turns the vec3 c (the pixel) into the filtered colour. */
    protected static String shader(String body) {
        StringBuilder sb = new StringBuilder("varying highp vec2 textureCoordinate;\n"
                + "uniform sampler2D inputImageTexture;\n");
        // Declares all six extra samplers in every shader, so onInit can look up the same names
        // whatever the body uses.
        for (int i = 0; i < MAX_TEXTURES; i++) {
            sb.append("uniform sampler2D inputImageTexture").append(i + 2).append(";\n");
        }
        // W holds the grey-level weights that the bodies use with dot(c, W).
        sb.append("uniform lowp float strength;\n"
                + "uniform highp float aspectRatio;\n"
                + "const lowp vec3 W = vec3(0.2125, 0.7154, 0.0721);\n"
                // A 256x1 curve map: each channel is looked up in its own channel of the map.
                + "lowp vec3 curve(sampler2D map, lowp vec3 c) {\n"
                + "  return vec3(texture2D(map, vec2(c.r, 0.5)).r, texture2D(map, vec2(c.g, 0.5)).g,"
                + " texture2D(map, vec2(c.b, 0.5)).b);\n"
                + "}\n"
                + "void main() {\n"
                + "  highp vec2 tc = textureCoordinate;\n"
                + "  lowp vec4 texel = texture2D(inputImageTexture, tc);\n"
                + "  lowp vec3 c = texel.rgb;\n")
                .append(body)
                .append("\n  gl_FragColor = vec4(mix(texel.rgb, c, strength), texel.a);\n}");
        return sb.toString();
    }

    private final List<Bitmap> bitmaps = new ArrayList<>();
    private final int[] textures = new int[MAX_TEXTURES];
    private final int[] samplers = new int[MAX_TEXTURES];
    private int strengthLocation;
    private int aspectLocation;
    private float strength = 1.0f;
    private final float aspect;

    public MultiTextureFilter(String fragmentShader, float width, float height) {
        super(NO_FILTER_VERTEX_SHADER, fragmentShader);
        // A width of zero or less falls back to 1.0; 1080 wide by 1920 high gives 1920 / 1080,
        // about 1.78.
        aspect = width > 0 ? height / width : 1.0f;
        Arrays.fill(textures, OpenGlUtils.NO_TEXTURE);
    }

    /** The extra textures, in sampler order. */
    public void setBmpList(List<Bitmap> list) {
        synchronized (bitmaps) {
            bitmaps.clear();
            // Items past the sixth are dropped.
            for (int i = 0; i < list.size() && i < MAX_TEXTURES; i++) {
                bitmaps.add(list.get(i));
            }
        }
        reloadTextures();
    }

    protected void setBitmapAt(int index, Bitmap bitmap) {
        synchronized (bitmaps) {
            // Pads with null up to index, so setBitmapAt(1, b) on an empty list leaves slot 0
            // null; onDrawArraysPre skips null slots.
            while (bitmaps.size() <= index) {
                bitmaps.add(null);
            }
            bitmaps.set(index, bitmap);
        }
        reloadTextures();
    }

    /** Strength 0..100. */
    public void setParam(int param) {
        // 50 gives 0.5. The value is sent on every draw, so no runOnDraw is needed here.
        strength = param / 100.0f;
    }

    private void reloadTextures() {
        // Deletion is queued with runOnDraw so the GL calls run on the GL thread; the next
        // onDrawArraysPre then finds NO_TEXTURE and uploads the stored bitmap.
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                deleteTextures();
            }
        });
    }

    @Override
    public void onInit() {
        super.onInit();
        for (int i = 0; i < MAX_TEXTURES; i++) {
            samplers[i] = GLES20.glGetUniformLocation(getProgram(), "inputImageTexture" + (i + 2));
        }
        strengthLocation = GLES20.glGetUniformLocation(getProgram(), "strength");
        aspectLocation = GLES20.glGetUniformLocation(getProgram(), "aspectRatio");
    }

    @Override
    protected void onDrawArraysPre() {
        super.onDrawArraysPre();
        synchronized (bitmaps) {
            for (int i = 0; i < bitmaps.size(); i++) {
                Bitmap bmp = bitmaps.get(i);
                // A texture is uploaded only when its slot has none, so a bitmap is loaded once
                // and reused until reloadTextures clears the slot; recycled bitmaps are skipped.
                if (textures[i] == OpenGlUtils.NO_TEXTURE && bmp != null && !bmp.isRecycled()) {
                    GLES20.glActiveTexture(GLES20.GL_TEXTURE1 + i);
                    textures[i] = OpenGlUtils.loadTexture(bmp, OpenGlUtils.NO_TEXTURE, false);
                }
                if (textures[i] != OpenGlUtils.NO_TEXTURE) {
                    GLES20.glActiveTexture(GLES20.GL_TEXTURE1 + i);
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[i]);
                    // Unit 0 is left for the main input picture, so slot i uses unit i+1 and its
                    // sampler is told that unit.
                    GLES20.glUniform1i(samplers[i], 1 + i);
                }
            }
        }
        GLES20.glUniform1f(strengthLocation, strength);
        GLES20.glUniform1f(aspectLocation, aspect);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
    }

    private void deleteTextures() {
        for (int i = 0; i < MAX_TEXTURES; i++) {
            if (textures[i] != OpenGlUtils.NO_TEXTURE) {
                // Slots go back to NO_TEXTURE so the next draw uploads again from the stored
                // bitmaps.
                GLES20.glDeleteTextures(1, new int[]{textures[i]}, 0);
                textures[i] = OpenGlUtils.NO_TEXTURE;
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        deleteTextures();
    }
}
