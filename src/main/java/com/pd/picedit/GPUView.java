package com.pd.picedit;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import java.io.File;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

/**
 * A GLSurfaceView that draws its image through a GPUImage scaled CENTER_INSIDE and can be forced
 * to a width/height ratio.
 */
public class GPUView  extends GLSurfaceView {
    private GPUImage mGPUImage;
    private GPUImageFilter mFilter;
    private GPUImageFilterShow showFilter;
    private float mRatio = 0.0f;
    private Bitmap mBitmap;

    /**
     * Both constructors build the same state as init(), so a change to one of the three must be
     * made in all of them.
     */
    public GPUView(Context context) {
        super(context);
        mGPUImage = new GPUImage(context);
        mGPUImage.setScaleType(GPUImage.ScaleType.CENTER_INSIDE);
        mGPUImage.setGLSurfaceView(this);
        showFilter = new GPUImageFilterShow();

    }

    public GPUView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mGPUImage = new GPUImage(context);
        mGPUImage.setScaleType(GPUImage.ScaleType.CENTER_INSIDE);
        mGPUImage.setGLSurfaceView(this);
        showFilter = new GPUImageFilterShow();

    }
    /**
     * Renders with a fresh GPUImage that carries the current filter, leaving the on-screen
     * instance untouched.
     */
    public Bitmap getbmp() {
        GPUImage gimg = new GPUImage(getContext());
        gimg.setFilter(mFilter);
        return gimg.getBitmapWithFilterApplied(mBitmap);
    }
    public Bitmap getbmp(Bitmap _b) {
        GPUImage gimg = new GPUImage(getContext());
        gimg.setFilter(mFilter);
        return gimg.getBitmapWithFilterApplied(_b);
    }

    private void init() {
        mGPUImage = new GPUImage(getContext());
        mGPUImage.setScaleType(GPUImage.ScaleType.CENTER_INSIDE);
        mGPUImage.setGLSurfaceView(this);
        showFilter = new GPUImageFilterShow();
    }
    /**
     * Puts showFilter on screen without updating mFilter, so getFilter() keeps returning the last
     * filter passed to setFilter.
     */
    public void Initb(){
        mGPUImage.setScaleType(GPUImage.ScaleType.CENTER_INSIDE);
        mGPUImage.setFilter(showFilter);

    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // A ratio of 0 means no ratio is set, and normal measurement applies.
        if (mRatio == 0.0f) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            // Get the required size of the GLSurfaceView based on the set ratio.
            int newWidth;
            int newHeight;
            final int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
            final int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
            // Fit inside the given box. Example at ratio 0.75: 1080x1920 gives 1080x1440, and
            // 1080x600 gives 450x600.
            if (measuredHeight > measuredWidth / mRatio) {
                newWidth = measuredWidth;
                newHeight = Math.round(measuredWidth / mRatio);
            } else {
                newHeight = measuredHeight;
                newWidth = Math.round(measuredHeight * mRatio);
            }
            super.onMeasure(MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY));
        }
    }


    /**
     * Sets the ratio used by onMeasure to size the GLSurfaceView.
     *
     * @param ratio The ratio of width to height
     */
    public void setRatio(float ratio) {
        mRatio = ratio;
        // requestLayout makes onMeasure run again with the new ratio.
        requestLayout();
        mGPUImage.deleteImage();
    }

    /**
     * Sets the filter which should be applied to the image which was (or will be) set by
     * setImage(...).
     * @param filter The new filter
     */
    public void setFilter(final GPUImageFilter filter) {
        mFilter = filter;
        mGPUImage.setFilter(mFilter);
        // requestRender redraws at once instead of waiting for the next change.
        requestRender();
    }

    public GPUImageFilter getFilter() {
        return mFilter;
    }

    /**
     * Sets the image on which the filter should be applied.
     *
     * @param bitmap the new image
     */
    public void setImage(final Bitmap bitmap) {
        mGPUImage.deleteImage();
        mBitmap = bitmap;
        mGPUImage.setImage(bitmap);
    }

    /**
     * Sets the image on which the filter should be applied from a Uri.
     *
     * @param uri the uri of the new image
     */
    public void setImage(final Uri uri) {
        mBitmap = null;
        mGPUImage.setImage(uri);
    }


    /**
     * Sets the image on which the filter should be applied from a File.
     *
     * @param file the file of the new image
     */
    public void setImage(final File file) {
        mBitmap = null;
        mGPUImage.setImage(file);
    }

    /**
     * Saves the current image with the applied filter to Pictures.
     *
     * @param folderName The name of the folder which should contain the saved image.
     * @param fileName   The name of the file to which the image should be saved.
     * @param callback   A callback to notify you when the image was saved.
     */
    public void saveToPictures(final String folderName, final String fileName,
                               final GPUImage.OnPictureSavedListener callback) {
        mGPUImage.saveToPictures(folderName, fileName, callback);
    }

}
