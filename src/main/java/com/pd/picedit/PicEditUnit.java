package com.pd.picedit;

import android.graphics.Bitmap;

/**
 * One edit step run by PicEditProcessor.
 */
public interface PicEditUnit {
    /** Returns the edited bitmap (a new one; src is left as it is), or null when the step fails. */
    Bitmap execute(Bitmap src);
}
