package com.pd.picedit;

import android.graphics.Bitmap;

/**
 * Cuts a rectangle out of the picture: left and top edge, width and height, in bitmap pixels
 * (as PicCropper reports them).
 */
public class CropUnit implements PicEditUnit {
    private final int left;
    private final int top;
    private final int width;
    private final int height;

    /** Throws IllegalArgumentException for a negative corner or an empty rectangle. */
    public CropUnit(int left, int top, int width, int height) {
        if (left < 0 || top < 0 || width <= 0 || height <= 0) {
            throw new IllegalArgumentException("bad crop rectangle " + left + "," + top + " " + width + "x" + height);
        }
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
    }

    @Override
    public Bitmap execute(Bitmap src) {
        if (src == null || src.isRecycled()) {
            return null;
        }
        // The rectangle is kept inside the picture.
        int x = Math.min(left, src.getWidth() - 1);
        int y = Math.min(top, src.getHeight() - 1);
        int w = Math.min(width, src.getWidth() - x);
        int h = Math.min(height, src.getHeight() - y);
        return Bitmap.createBitmap(src, x, y, w, h);
    }
}
