package com.pd.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The picture of one sticker on the sticker board, from a file or a bitmap.
 */
public class FrameImageView extends ImageView {

    public FrameImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Shows the picture in the file at path. */
    public void setImagePath(String path) {
        Bitmap bmp = path == null ? null : BitmapFactory.decodeFile(path);
        setImageBitmap(bmp);
    }

    public void setImagePath_Bmp(Bitmap bmp) {
        setImageBitmap(bmp);
    }

}
