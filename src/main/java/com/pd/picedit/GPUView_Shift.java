package com.pd.picedit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import com.pd.util.filter.GPUImageFilterShift;

import java.io.File;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

/**
 * A GLSurfaceView for the shift effect. shiftFilter exists only after Initb, so setpos, setradius,
 * setisradius and setangle must not be called before it.
 */
public class GPUView_Shift  extends GLSurfaceView {
    private GPUImage mGPUImage;
    private GPUImageFilter mFilter;
    private GPUImageFilterShift shiftFilter;
    private float mRatio = 0.0f;
    private Context cxt;
    public GPUView_Shift(Context context) {
        super(context);
        cxt = context;
        init();
    }

    public GPUView_Shift(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    /**
     * Reads from the view's own GPUImage, not from a separate instance as GPUView.getbmp does.
     */
    public Bitmap getbmp() {
        return mGPUImage.getBitmapWithFilterApplied();
    }
    public void setpos(float[] pos) {
        shiftFilter.setpos(pos);
    }
    public void setradius(float radius) {
        shiftFilter.setradius(radius);
    }
    public void setisradius(float value) {
        shiftFilter.setisraidus(value);
    }
    public void setangle(float angle) {
        shiftFilter.setAngle(angle);
    }
    private void init() {
        mGPUImage = new GPUImage(getContext());
        mGPUImage.setScaleType(GPUImage.ScaleType.CENTER_INSIDE);
        mGPUImage.setGLSurfaceView(this);
    }
    public void render() {
        mGPUImage.requestRender();
    }
    /**
     * Builds a new shift filter on each call and installs it directly, so mFilter and getFilter()
     * do not reflect it.
     */
    public void Initb(float radius, float[] pos, float max, float angle, float alpha, Context _cxt){
        shiftFilter = new GPUImageFilterShift(radius,pos, max, angle, alpha);
        mGPUImage.setScaleType(GPUImage.ScaleType.CENTER_INSIDE);
        mGPUImage.setFilter(shiftFilter);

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
            // Fit inside the given box. Example at ratio 1.0: 720x1280 becomes 720x720, and at
            // ratio 2.0, 1000x300 becomes 600x300.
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
    @Override
    public void draw(Canvas bc) {

        super.draw(bc);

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
        mGPUImage.setImage(bitmap);
    }

    /**
     * Sets the image on which the filter should be applied from a Uri.
     *
     * @param uri the uri of the new image
     */
    public void setImage(final Uri uri) {
        mGPUImage.setImage(uri);
    }


    /**
     * Sets the image on which the filter should be applied from a File.
     *
     * @param file the file of the new image
     */
    public void setImage(final File file) {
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
