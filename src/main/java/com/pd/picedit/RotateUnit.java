/*
 * Rotates a bitmap 90 degrees clockwise into a new bitmap, and returns null for a missing or
 * recycled input.
 */
package com.pd.picedit;

import android.graphics.Bitmap;
import android.graphics.Matrix;

/**
 * Turns the picture a quarter turn clockwise.
 */
public class RotateUnit implements PicEditUnit {
    @Override
    public Bitmap execute(Bitmap src) {
        if (src == null || src.isRecycled()) {
            return null;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(90);
        // A W by H input comes back H by W.
        return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
    }
}
