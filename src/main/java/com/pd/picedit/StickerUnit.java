/*
 * Composites stickers onto a copy of a picture as one edit step. Each sticker is decoded from its
 * file path, scaled uniformly so its width becomes mStickerWidth and moved to mStickerLeft and
 * mStickerTop. A sticker with a positive angle is also rotated about the centre of its stored box,
 * and stickers whose path is null or fails to decode are skipped.
 */
package com.pd.picedit;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;

import java.util.ArrayList;
import java.util.List;

public class StickerUnit implements PicEditUnit {

    private List<PicSticker.StickerData> results;

    public StickerUnit(PicSticker.StickerData data) {
        results = new ArrayList<>();
        results.add(data);
    }

    /**
     * Keeps the caller's list itself, not a copy, so later changes to it affect execute.
     */
    public StickerUnit(List<PicSticker.StickerData> results) {
        this.results = results;
    }

    @Override
    public Bitmap execute(Bitmap src) {
        return drawPaster(src, results);
    }


    private Bitmap drawPaster(Bitmap src, List<PicSticker.StickerData> stickerList) {
        // The result is always a new ARGB_8888 bitmap holding src. With a null or empty list it is
        // a plain copy of src.
        Bitmap bitmap = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawBitmap(src, 0, 0, null);
        if (stickerList != null && stickerList.size() > 0) {
            for (PicSticker.StickerData result : stickerList) {
                Bitmap sticker;

                if ((result.mStickerPath != null)
                        && (null != (sticker = BitmapFactory.decodeFile(result.mStickerPath)))) {
                    Matrix stickMatrix = new Matrix();
                    // A 400 px wide file with mStickerWidth 100 gives a scale of 0.25 on both
                    // axes, which keeps the aspect ratio.
                    float scale = (float) result.mStickerWidth / (float) sticker.getWidth();
                    stickMatrix.postScale(scale, scale, 0, 0);
                    // Scaling about the origin comes before translating, so the offset stays in
                    // canvas pixels and is not scaled.
                    stickMatrix.postTranslate(result.mStickerLeft, result.mStickerTop);
                    if (result.mAngle > 0f) {
                        stickMatrix.postRotate(result.mAngle, result.mStickerLeft + result.mStickerWidth / 2,
                                result.mStickerTop + result.mStickerHeight / 2);
                    }
                    canvas.drawBitmap(sticker, stickMatrix, null);
                    // Each decoded sticker is recycled right after drawing, because execute
                    // decodes it again on every call.
                    sticker.recycle();
                }
            }
            canvas.save(Canvas.ALL_SAVE_FLAG);
            canvas.restore();
        }
        return bitmap;
    }

}
