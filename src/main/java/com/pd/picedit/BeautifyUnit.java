/*
 * Copies the input as a mutable bitmap and runs one-click beautify on the copy in place, returning
 * it, or recycling it and returning null when beautify reports failure.
 */
package com.pd.picedit;

import android.graphics.Bitmap;

public class BeautifyUnit implements PicEditUnit {
    @Override
    public Bitmap execute(Bitmap src) {
        Bitmap result = src.copy(src.getConfig(), true);
        if (PicEdit.getInstance().oneClickBeautifyBitmap(result)) {
            return result;
        }else {
            result.recycle();
            return null;
        }
    }
}
