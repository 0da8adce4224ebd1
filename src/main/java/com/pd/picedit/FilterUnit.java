/*
 * Turns one entry of a filter list into a rendered bitmap. The entry's id at the stored position
 * is mapped to a FilterType, and execute sends the source bitmap with the stored strength param1
 * to one of three paths. HDR and the two-level beauty routine are handled by the PicEdit
 * singleton. Other types get an offscreen GPUImage render, using a filter built by
 * GPUImageFilterTools. Each call produces a new bitmap, or null when the input is missing or
 * recycled or HDR processing fails.
 */
package com.pd.picedit;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Pair;

import com.pd.R;
import com.pd.util.GPUImageFilterTools;
import com.pd.util.GPUImageFilterTools.FilterType;

import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImage;

public class FilterUnit implements PicEditUnit {
    /**
     * Index into filterList. It is resolved to a FilterType on every execute, so it must stay
     * within the list's bounds.
     */
    private int position;
    /**
     * Strength handed to the filter. For BEAU it holds two levels packed into one integer value
     * rather than a single strength.
     */
    private float param1;
    private List<Pair<Integer, String>> filterList;
    private Context cxt;
    /**
     * Stores an int as the float strength, which is how a packed BEAU value of two 16-bit levels
     * is set.
     */
    public void setparam1(int value) {
        param1 = value;
    }
    public float getparam1() {
        return param1; }
    /**
     * Leaves the strength at 0 until setparam1 changes it.
     */
    public FilterUnit(int position, List<Pair<Integer, String>> filterList, Context cxt) {
        this.position = position;
        this.filterList = filterList;
        this.cxt = cxt;
        param1 = 0;
    }
    public FilterUnit(int position, List<Pair<Integer, String>> filterList, float param1, Context cxt) {
        this.position = position;
        this.filterList = filterList;
        this.param1 = param1;
        this.cxt = cxt;
    }

    @Override
    public Bitmap execute(Bitmap src) {
        // Looks up the type on every call rather than caching it, and passes param1 as the
        // strength cj.
        return getBitmapByFilter(cxt, getTypeByPosition(position), src, getparam1());
    }
    /**
     * Variant with fixed settings: HDR always uses strength 100, INKWASH only returns a copy
     * limited to 800 pixels wide, and a null type yields null.
     */
    private Bitmap getBitmapByFilter(FilterType type, Bitmap bitmap) {
        if (type == null) {
            return null;
        }
        if (type == FilterType.INKWASH){
            int w = bitmap.getWidth();
            // Height that keeps the aspect ratio at width 800. For example, 1600x1200 gives
            // 1200/1600*800 = 600; it is used only when w exceeds 800.
            int t = (int)(bitmap.getHeight()*1.0f/w*800);
            // Images 800 wide or narrower are copied instead, so the caller gets a bitmap separate
            // from the input in both branches.
            return w > 800 ? Bitmap.createScaledBitmap(bitmap,800,t,false) : bitmap.copy(Bitmap.Config.ARGB_8888,  false);
        }else if (type == FilterType.HDR){
            // HDR works on a copy so the input bitmap is left untouched; the copy is recycled if
            // processing reports failure.
            Bitmap result = bitmap.copy(Bitmap.Config.ARGB_8888, false);
            if (PicEdit.getInstance().hdrBitmap(result, 100f))
                return result;
            result.recycle();
            return null;
        }

        // A fresh GPUImage per call renders offscreen at the bitmap's size, and deleteImage
        // releases its image before the result is returned.
        GPUImage gpuImage = new GPUImage(cxt);
        gpuImage.setFilter(GPUImageFilterTools.getSpecificFilter(cxt, type, bitmap.getWidth(), bitmap.getHeight()));

        Bitmap result = gpuImage.getBitmapWithFilterApplied(bitmap);

        gpuImage.deleteImage();

        return result;
    }
    public Bitmap getBitmapByFilter(Context context, FilterType type, Bitmap bitmap, float cj) {
        // A missing or recycled input yields null before any copy or GPU work.
        if (bitmap == null || bitmap.isRecycled()) {
            return null;
        }

        if (type == FilterType.HDR){
            // Same copy-then-process pattern as the fixed variant, but the HDR strength comes from
            // cj.
            Bitmap result = bitmap.copy(Bitmap.Config.ARGB_8888, false);
            if (PicEdit.getInstance().hdrBitmap(result, cj))
                return result;
            result.recycle();
            return null;
        }else if (type == FilterType.BEAU){
            Bitmap result = bitmap.copy(Bitmap.Config.ARGB_8888, false);
            // the high 16 bits carry the smoothing level, the low 16 bits the lightening level
            int intCj = (int) cj;
            // Example: cj = 100*65536 + 250 = 6553850 gives smooth 100/200 = 0.5 and light 250/500
            // = 0.5.
            float smooth = (intCj >> 16) * 1.f/200;
            float light = (intCj&0xFFFF)*1.f/500;
            PicEdit.getInstance().Iwb(result, smooth, light);
            return result;
        }
        GPUImage gpuImage = new GPUImage(context);
        // Every other type, including INKWASH on this path, goes through GPUImage, with cj passed
        // to the filter factory as its strength.
        gpuImage.setFilter(GPUImageFilterTools.getSpecificFilter(context, type, bitmap.getWidth(), bitmap.getHeight(), cj));

        Bitmap result = gpuImage.getBitmapWithFilterApplied(bitmap);

        gpuImage.deleteImage();

        return result;
    }



    /**
     * Maps the id of the list entry at position to a FilterType. Ids 3001 to 3012 are fixed codes
     * for the GPF variants, and 3008 onward map to GPF11 to GPF15. All other ids are compared with
     * drawable resource ids, and an id matching none of them returns null.
     */
    private FilterType getTypeByPosition(int position) {
        int filterId = filterList.get(position).first;
        switch (filterId) {
            case 3001:
                return FilterType.GPF;
            case 3002:
                return FilterType.GPF1;
            case 3003:
                return FilterType.GPF2;
            case 3004:
                return FilterType.GPF3;
            case 3005:
                return FilterType.GPF4;
            case 3006:
                return FilterType.GPF5;
            case 3007:
                return FilterType.GPF6;
            case 3008:
                return FilterType.GPF11;
            case 3009:
                return FilterType.GPF12;
            case 3010:
                return FilterType.GPF13;
            case 3011:
                return FilterType.GPF14;
            case 3012:
                return FilterType.GPF15;
            default:
                if (filterId == R.drawable.edit_luminance) {
                    return FilterType.BRIGHT;
                } else if (filterId == R.drawable.edit_contrast) {
                    return FilterType.CMP;
                } else if (filterId == R.drawable.edit_saturability) {
                    return FilterType.HUE;
                } else if (filterId == R.drawable.edit_acutance) {
                    return FilterType.SHARP;
                } else if (filterId == R.drawable.filter_origin) {
                    return FilterType.NONE;
                } else if (filterId == R.drawable.filter_lomo) {
                    return FilterType.GPF10;
                } else if (filterId == R.drawable.edit_planet_alpha) {
                    return FilterType.VERY_SMALL_GLASS_SPHERE;
                } else if (filterId == R.drawable.edit_planet_beta) {
                    return FilterType.HALF_GLASS_SPHERE;
                } else if (filterId == R.drawable.edit_planet) {
                    return FilterType.SMALL_GLASS_SPHERE;
                } else if (filterId == R.drawable.filter_walden) {
                    return FilterType.WALDEN;
                } else if (filterId == R.drawable.filter_black) {
                    return FilterType.WHITEBLACK;
                } else if (filterId == R.drawable.edit_hdr) {
                    return FilterType.HDR;
                } else if (filterId == R.drawable.ink_wash) {
                    return FilterType.INKWASH;
                } else if (filterId == R.drawable.reminiscence){
                    return FilterType.GPF7;
                }else if (filterId == R.drawable.edit_beauty){
                    return FilterType.BEAU;
                }
                return null;
        }
    }

}
