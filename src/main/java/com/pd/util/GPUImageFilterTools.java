/*
 * Builds GPUImage filters for a FilterType and turns slider percentages into filter parameter
 * values. createFilterForType sends the types from AFTERGLOW to THE_OCEAN to a tone-curve filter
 * read from a raw resource found through rawRes. It builds the remaining types in a switch,
 * decoding drawables into the bitmaps or bitmap lists those filters take before returning them.
 * getSpecificFilter is the public entry: its two overloads differ in how NONE is handled and in
 * which size values reach the filters, and createMergeFilter wraps two caller bitmaps in a
 * MergeFilter. FilterAdjuster takes a filter built this way, picks an inner Adjuster from its
 * runtime class, and forwards each adjust call to it.
 */
package com.pd.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.util.Log;

import com.pd.R;
import com.pd.util.filter.GPUF;
import com.pd.util.filter.GPUF1;
import com.pd.util.filter.GPUF10;
import com.pd.util.filter.GPUF11;
import com.pd.util.filter.GPUF12;
import com.pd.util.filter.GPUF13;
import com.pd.util.filter.GPUF14;
import com.pd.util.filter.GPUF15;
import com.pd.util.filter.GPUF2;
import com.pd.util.filter.GPUF3;
import com.pd.util.filter.GPUF4;
import com.pd.util.filter.GPUF5;
import com.pd.util.filter.GPUF6;
import com.pd.util.filter.GPUF7;
import com.pd.util.filter.GPUF8;
import com.pd.util.filter.GPUF9;
import com.pd.util.filter.GPUImageFilterAlpha;
import com.pd.util.filter.GPUImageHalfPolarFilter;
import com.pd.util.filter.GPUImageInkWashFilter;
import com.pd.util.filter.GPUImageLineGraduFilter;
import com.pd.util.filter.GPUImageLomoFilter;
import com.pd.util.filter.GPUImageTinyPlanetFilter;
import com.pd.util.filter.GPUImageWaldenFilter;
import com.pd.util.filter.GPUImageWhiteBlackFilter;
import com.pd.util.filter.MergeFilter;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImage3x3TextureSamplingFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageBrightnessFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageDilationFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageDissolveBlendFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageEmbossFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageExposureFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.GPUImageGammaFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageGrayscaleFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageHazeFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageHighlightShadowFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageHueFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageKuwaharaFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageLookupFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageMonochromeFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageOpacityFilter;
import jp.co.cyberagent.android.gpuimage.GPUImagePixelationFilter;
import jp.co.cyberagent.android.gpuimage.GPUImagePosterizeFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageRGBFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSaturationFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSepiaFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSharpenFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSobelEdgeDetection;
import jp.co.cyberagent.android.gpuimage.GPUImageToneCurveFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageVignetteFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageWhiteBalanceFilter;

/**
 * Has only static members and nested types; nothing shown here creates an instance of it.
 */
public class GPUImageFilterTools {

    /**
     * Indexed directly by FilterType ordinal in both createFilterForType overloads, so entry i
     * must be the raw resource id of the curve file for the type with ordinal i. An ordinal at or
     * beyond the array length throws ArrayIndexOutOfBoundsException when a tone-curve type is
     * requested.
     */
    static int[] rawRes = {};

    /**
     * Public factory behind the five-argument getSpecificFilter. Unlike the private overload, it
     * handles NONE and the GPF, BRIGHT, HUE, SHARP and CMP types, and it sizes the sphere and
     * half-sphere filters from bitmapWidth. HDR, BEAU and GPF16 have no case and reach the default
     * branch, so they throw IllegalStateException. Every call decodes its drawables again; nothing
     * is cached between calls.
     */
    public static GPUImageFilter createFilterForType(final Context context, final FilterType type,
                                                 float viewWidth, float viewHeight, float bitmapWidth) {
        // Holds viewWidth divided by viewHeight, the view's aspect ratio (for a 1080 by 1920 view,
        // 0.5625). The sphere cases pass it as the first argument of GPUImageTinyPlanetFilter.
        float bitmapHeight = viewWidth * 1.0f / viewHeight;
        // Types from AFTERGLOW to THE_OCEAN are tone curves loaded from raw resources
        if (type.ordinal() >= FilterType.AFTERGLOW.ordinal()
                && type.ordinal() <= FilterType.THE_OCEAN.ordinal()) {
            // The ordinal range test depends on declaration order in FilterType: a constant
            // inserted between AFTERGLOW and THE_OCEAN becomes a tone-curve type, and moving one
            // shifts its rawRes index. AFTERGLOW has ordinal 0 and THE_OCEAN ordinal 77, so 78
            // types take this path.
            GPUImageToneCurveFilter localLookupFilter = new GPUImageToneCurveFilter();
            // openRawResource throws Resources.NotFoundException if the id in rawRes does not name
            // a raw resource. The stream is handed to the filter, which reads the curve data from
            // it.
            localLookupFilter.setFromCurveFileInputStream(context.getResources().openRawResource(
                    rawRes[type.ordinal()]));
            return localLookupFilter;
        }
        switch (type) {
            // NONE yields the library's base GPUImageFilter, which passes the image through
            // unchanged, so callers of this overload always get a non-null filter.
            case NONE:
                return new GPUImageFilter();
            case GPF:
                // Each GPF case follows the same pattern: decode drawables in a fixed order, give
                // the list to the filter through setBmpList, and return it. In every list, and in
                // createMergeFilter, map1977 sits at index 0, so the list order is part of what
                // each filter expects. BitmapFactory.decodeResource returns null when a resource
                // cannot be decoded, and that null would go into the list.
                ArrayList<Bitmap> bmpList = new ArrayList<>();
                bmpList.add(BitmapFactory.decodeResource(context.getResources(), R.drawable.map1977));
                bmpList.add(BitmapFactory.decodeResource(context.getResources(), R.drawable.brannanprocess));
                bmpList.add(BitmapFactory.decodeResource(context.getResources(), R.drawable.earlybirdblowout));
                bmpList.add(BitmapFactory.decodeResource(context.getResources(), R.drawable.brannancontrast));
                bmpList.add(BitmapFactory.decodeResource(context.getResources(), R.drawable.brannanluma));
                bmpList.add(BitmapFactory.decodeResource(context.getResources(), R.drawable.brannanscreen));
                // The GPUF filters take the view width and height, not the bitmap size or the
                // aspect ratio.
                GPUF gpuf = new GPUF(viewWidth, viewHeight);
                gpuf.setBmpList(bmpList);
                return gpuf;
            case GPF1:
                ArrayList<Bitmap> bmpList1 = new ArrayList<>();
                // map1977 is decoded twice here, which gives two separate Bitmap objects at
                // indices 0 and 1 of this two-element list.
                bmpList1.add(BitmapFactory.decodeResource(context.getResources(), R.drawable.map1977));
                bmpList1.add(BitmapFactory.decodeResource(context.getResources(), R.drawable.map1977));
                GPUF1 lookup1977Filter = new GPUF1(viewWidth, viewHeight);
                lookup1977Filter.setBmpList(bmpList1);
                return lookup1977Filter;
            case GPF2:
                ArrayList<Bitmap> bmpList2 = new ArrayList<>();
                bmpList2.add(BitmapFactory.decodeResource(context.getResources(), R.drawable.map1977));
                bmpList2.add(BitmapFactory.decodeResource(context.getResources(), R.drawable.earlybirdcurves));
                // The six bitmaps are added in this order; changing it changes which bitmap sits
                // at each index handed to GPUF2.
                bmpList2.add(BitmapFactory.decodeResource(context.getResources(), R.drawable.earlybirdoverlaymap));
                bmpList2.add(BitmapFactory.decodeResource(context.getResources(), R.drawable.vignettemap));
                bmpList2.add(BitmapFactory.decodeResource(context.getResources(), R.drawable.earlybirdblowout));
                bmpList2.add(BitmapFactory.decodeResource(context.getResources(), R.drawable.earlybirdmap));
                GPUF2 earlyBirdLookupFilter = new GPUF2(viewWidth, viewHeight);
                earlyBirdLookupFilter.setBmpList(bmpList2);
                return earlyBirdLookupFilter;
            case GPF3:
                ArrayList<Bitmap> bmpList3 = new ArrayList<>();
                bmpList3.add(BitmapFactory.decodeResource(context.getResources(), R.drawable.map1977));
                bmpList3.add(BitmapFactory.decodeResource(context.getResources(), R.drawable.kelvinmap));
                GPUF3 kelvinLookupFilter = new GPUF3(viewWidth, viewHeight);
                kelvinLookupFilter.setBmpList(bmpList3);
                return kelvinLookupFilter;
            case GPF4:
                ArrayList<Bitmap> bmpList4 = new ArrayList<>();
                bmpList4.add(BitmapFactory.decodeResource(context.getResources(), R.drawable.map1977));
                bmpList4.add(BitmapFactory.decodeResource(context.getResources(), R.drawable.sierravignette));
                bmpList4.add(BitmapFactory.decodeResource(context.getResources(), R.drawable.overlaymap));
                bmpList4.add(BitmapFactory.decodeResource(context.getResources(), R.drawable.sierramap));
                GPUF4 lookupMixFilter = new GPUF4(viewWidth, viewHeight);
                lookupMixFilter.setBmpList(bmpList4);
                return lookupMixFilter;
            case GPF5:
                ArrayList<Bitmap> bmpList5 = new ArrayList<>();
                bmpList5.add(BitmapFactory.decodeResource(context.getResources(), R.drawable.map1977));
                bmpList5.add(BitmapFactory.decodeResource(context.getResources(), R.drawable.vignettemap));
                bmpList5.add(BitmapFactory.decodeResource(context.getResources(), R.drawable.sutrometal));
                bmpList5.add(BitmapFactory.decodeResource(context.getResources(), R.drawable.softlight));
                bmpList5.add(BitmapFactory.decodeResource(context.getResources(), R.drawable.sutroedgeburn));
                bmpList5.add(BitmapFactory.decodeResource(context.getResources(), R.drawable.sutrocurves));
                GPUF5 sutroLookupFilter = new GPUF5(viewWidth, viewHeight);
                sutroLookupFilter.setBmpList(bmpList5);
                return sutroLookupFilter;
            case GPF6:
                ArrayList<Bitmap> bmpList6 = new ArrayList<>();
                bmpList6.add(BitmapFactory.decodeResource(context.getResources(), R.drawable.map1977));
                bmpList6.add(BitmapFactory.decodeResource(context.getResources(), R.drawable.toastermetal));
                bmpList6.add(BitmapFactory.decodeResource(context.getResources(), R.drawable.toastersoftlight));
                bmpList6.add(BitmapFactory.decodeResource(context.getResources(), R.drawable.toastercurves));
                bmpList6.add(BitmapFactory.decodeResource(context.getResources(), R.drawable.toasteroverlaymapwarm));
                // Six bitmaps again, all decoded fresh on each call, so building this filter
                // repeatedly allocates six new bitmaps each time.
                bmpList6.add(BitmapFactory.decodeResource(context.getResources(), R.drawable.toastercolorshift));
                GPUF6 multiLutMixFilter = new GPUF6(viewWidth, viewHeight);
                multiLutMixFilter.setBmpList(bmpList6);
                return multiLutMixFilter;
            case GPF7:
                ArrayList<Bitmap> bmpList7 = new ArrayList<>();
                bmpList7.add(BitmapFactory.decodeResource(context.getResources(), R.drawable.map1977));
                bmpList7.add(BitmapFactory.decodeResource(context.getResources(), R.drawable.nashville_map));
                GPUF7 nashvilleLookupFilter = new GPUF7(viewWidth, viewHeight);
                nashvilleLookupFilter.setBmpList(bmpList7);
                Log.e("-------", "createFilterForType: GPF7");
                return nashvilleLookupFilter;
            case GPF8:
                ArrayList<Bitmap> bmpList8 = new ArrayList<>();
                bmpList8.add(BitmapFactory.decodeResource(context.getResources(), R.drawable.map1977));
                bmpList8.add(BitmapFactory.decodeResource(context.getResources(), R.drawable.inkwell_map));
                GPUF8 inkwellLookupFilter = new GPUF8(viewWidth, viewHeight);
                inkwellLookupFilter.setBmpList(bmpList8);
                return inkwellLookupFilter;
            case GPF9:
                ArrayList<Bitmap> bmpList9 = new ArrayList<>();
                bmpList9.add(BitmapFactory.decodeResource(context.getResources(), R.drawable.map1977));
                bmpList9.add(BitmapFactory.decodeResource(context.getResources(), R.drawable.walden_map));
                bmpList9.add(BitmapFactory.decodeResource(context.getResources(), R.drawable.vignette_map));
                GPUF9 waldenLookupFilter = new GPUF9(viewWidth, viewHeight);
                waldenLookupFilter.setBmpList(bmpList9);
                return waldenLookupFilter;
            case GPF10:
                ArrayList<Bitmap> bmpList10 = new ArrayList<>();
                bmpList10.add(BitmapFactory.decodeResource(context.getResources(), R.drawable.map1977));
                // This list repeats inkwell_map from GPF8 and walden_map and vignette_map from
                // GPF9 behind the shared map1977 entry, four bitmaps in all.
                bmpList10.add(BitmapFactory.decodeResource(context.getResources(), R.drawable.inkwell_map));
                bmpList10.add(BitmapFactory.decodeResource(context.getResources(), R.drawable.walden_map));
                bmpList10.add(BitmapFactory.decodeResource(context.getResources(), R.drawable.vignette_map));
                GPUF10 waldenLookupFilter2 = new GPUF10(viewWidth, viewHeight);
                waldenLookupFilter2.setBmpList(bmpList10);
                return waldenLookupFilter2;
            case GPF11:
                ArrayList<Bitmap> bmpList11 = new ArrayList<>();
                bmpList11.add(BitmapFactory.decodeResource(context.getResources(), R.drawable.map1977));
                bmpList11.add(BitmapFactory.decodeResource(context.getResources(), R.drawable.edgeburn));
                bmpList11.add(BitmapFactory.decodeResource(context.getResources(), R.drawable.hefemap));
                bmpList11.add(BitmapFactory.decodeResource(context.getResources(), R.drawable.hefegradientmap));
                bmpList11.add(BitmapFactory.decodeResource(context.getResources(), R.drawable.hefesoftlight));
                bmpList11.add(BitmapFactory.decodeResource(context.getResources(), R.drawable.hefemetal));
                GPUF11 hefeLookupFilter = new GPUF11(viewWidth, viewHeight);
                hefeLookupFilter.setBmpList(bmpList11);
                return hefeLookupFilter;
            case GPF12:
                ArrayList<Bitmap> bmpList12 = new ArrayList<>();
                bmpList12.add(BitmapFactory.decodeResource(context.getResources(), R.drawable.map1977));
                bmpList12.add(BitmapFactory.decodeResource(context.getResources(), R.drawable.hudsonbackground));
                bmpList12.add(BitmapFactory.decodeResource(context.getResources(), R.drawable.overlaymap));
                bmpList12.add(BitmapFactory.decodeResource(context.getResources(), R.drawable.hudsonmap));
                GPUF12 hudsonLookupFilter = new GPUF12(viewWidth, viewHeight);
                hudsonLookupFilter.setBmpList(bmpList12);
                return hudsonLookupFilter;
            case GPF13:
                ArrayList<Bitmap> bmpList13 = new ArrayList<>();
                bmpList13.add(BitmapFactory.decodeResource(context.getResources(), R.drawable.map1977));
                bmpList13.add(BitmapFactory.decodeResource(context.getResources(), R.drawable.lomomap));
                bmpList13.add(BitmapFactory.decodeResource(context.getResources(), R.drawable.vignettemap));
                GPUF13 lookupVignetteFilter = new GPUF13(viewWidth, viewHeight);
                lookupVignetteFilter.setBmpList(bmpList13);
                return lookupVignetteFilter;
            case GPF14:
                ArrayList<Bitmap> bmpList14 = new ArrayList<>();
                bmpList14.add(BitmapFactory.decodeResource(context.getResources(), R.drawable.map1977));
                bmpList14.add(BitmapFactory.decodeResource(context.getResources(), R.drawable.blackboard1024));
                bmpList14.add(BitmapFactory.decodeResource(context.getResources(), R.drawable.overlaymap));
                bmpList14.add(BitmapFactory.decodeResource(context.getResources(), R.drawable.risemap));
                GPUF14 colorLookupFilter = new GPUF14(viewWidth, viewHeight);
                colorLookupFilter.setBmpList(bmpList14);
                return colorLookupFilter;
            case GPF15:
                ArrayList<Bitmap> bmpList15 = new ArrayList<>();
                bmpList15.add(BitmapFactory.decodeResource(context.getResources(), R.drawable.map1977));
                bmpList15.add(BitmapFactory.decodeResource(context.getResources(), R.drawable.valenciamap));
                bmpList15.add(BitmapFactory.decodeResource(context.getResources(), R.drawable.valenciagradientmap));
                GPUF15 valenciaLookupFilter = new GPUF15(viewWidth, viewHeight);
                valenciaLookupFilter.setBmpList(bmpList15);
                return valenciaLookupFilter;
            // BRIGHT, HUE, SHARP and CMP reuse the float parameter bitmapWidth as the initial
            // value of the library filter, not as a width; FilterAdjuster then overwrites that
            // value on the first adjust call.
            case BRIGHT:
                return new GPUImageBrightnessFilter(bitmapWidth);
            // HUE builds a saturation filter, so FilterAdjuster pairs the result with
            // SaturationAdjuster (0 to 2) and not HueAdjuster.
            case HUE:
                return new GPUImageSaturationFilter(bitmapWidth);
            case SHARP:
                return new GPUImageSharpenFilter(bitmapWidth);
            // CMP makes the same contrast filter class as CONTRAST, but starts it from bitmapWidth
            // instead of 2.0; both get ContrastAdjuster.
            case CMP:
                return new GPUImageContrastFilter(bitmapWidth);
            // Here the tiny-planet filter gets the aspect ratio and bitmapWidth, and the two
            // filters are wrapped in GPUImageFilterAlpha together with the view size;
            // FilterAdjuster recognises that wrapper and routes percentages to its setParam.
            case SMALL_GLASS_SPHERE:
                List<GPUImageFilter> fs = new LinkedList<>();
                fs.add(new GPUImageLineGraduFilter());
                // The third argument is the only difference from VERY_SMALL_GLASS_SPHERE: 0.0
                // here, 1.0 there.
                fs.add(new GPUImageTinyPlanetFilter(bitmapHeight, bitmapWidth, 0.0f));
                return new GPUImageFilterAlpha(fs, viewWidth, viewHeight);
            case VERY_SMALL_GLASS_SPHERE:
                List<GPUImageFilter> fs1 = new LinkedList<>();
                fs1.add(new GPUImageLineGraduFilter());
                fs1.add(new GPUImageTinyPlanetFilter(bitmapHeight, bitmapWidth, 1.0f));
                return new GPUImageFilterAlpha(fs1, viewWidth, viewHeight);
            // The second argument comes from the caller's bitmapWidth; the private overload passes
            // a fixed 4.0 instead.
            case HALF_GLASS_SPHERE:
                return new GPUImageHalfPolarFilter(1.0f, bitmapWidth);
            case LOMO:
                // LOMO, WALDEN and WHITEBLACK each take one decoded drawable through setBitmap,
                // and WALDEN a second one through setThirdBitmap; FilterAdjuster has no branch for
                // these classes, so adjust calls on them do nothing unless a class they extend is
                // matched.
                GPUImageLomoFilter gpuImageLomoFilter = new GPUImageLomoFilter();
                gpuImageLomoFilter.setBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.nashville_map));
                return gpuImageLomoFilter;
            case WALDEN:
                GPUImageWaldenFilter gpuImageWaldenFilter = new GPUImageWaldenFilter();
                gpuImageWaldenFilter.setBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.walden_map));
                gpuImageWaldenFilter.setThirdBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.vignette_map));
                return gpuImageWaldenFilter;
            case WHITEBLACK:
                GPUImageWhiteBlackFilter whiteBlackFilter = new GPUImageWhiteBlackFilter();
                whiteBlackFilter.setBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.inkwell_map));
                return whiteBlackFilter;
            case INKWASH:
                // INKWASH takes the view size like the GPUF filters; this overload gives it the
                // inkpic drawable, while the private overload gives it ink_wash.
                GPUImageInkWashFilter inkWashFilter = new GPUImageInkWashFilter(viewWidth, viewHeight);
                inkWashFilter.setBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.inkpic));
                return inkWashFilter;
            case LITERATURE:
                // A GPUImageFilterGroup renders its filters in list order, so the white-black pass
                // runs first and the Walden pass is applied to its output; each stage gets its own
                // freshly decoded bitmaps.
                List<GPUImageFilter> fs2 = new LinkedList<>();
                GPUImageWhiteBlackFilter iwbf = new GPUImageWhiteBlackFilter();
                iwbf.setBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.inkwell_map));
                fs2.add(iwbf);
                GPUImageWaldenFilter iwf = new GPUImageWaldenFilter();
                iwf.setBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.walden_map));
                iwf.setThirdBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.vignette_map));
                fs2.add(iwf);
                return new GPUImageFilterGroup(fs2);
            case CONTRAST:
                return new GPUImageContrastFilter(2.0f);
            case GAMMA:
                return new GPUImageGammaFilter(2.0f);
            case GRAYSCALE:
                return new GPUImageGrayscaleFilter();
            case SATURATION:
                // A saturation of 1.0 leaves colours unchanged in the library filter, so
                // SATURATION has no visible effect until it is adjusted.
                return new GPUImageSaturationFilter(1.0f);
            case MONOCHROME:
                // Arguments are the intensity and an RGBA tint colour; MonochromeAdjuster later
                // scales only the intensity, from 0 to 1.
                return new GPUImageMonochromeFilter(1.0f, new float[]{0.6f, 0.45f, 0.3f, 1.0f});
            case VIGNETTE:
                // The centre is in normalised texture coordinates, so 0.5, 0.5 is the middle of
                // the image whatever its pixel size.
                PointF centerPoint = new PointF();
                centerPoint.x = 0.5f;
                centerPoint.y = 0.5f;
                // Black vignette that starts at 0.3 and ends at 0.75 from the centre.
                // VignetteAdjuster moves only the start: percentage 50 gives a start of 0.5 and
                // the end stays 0.75.
                return new GPUImageVignetteFilter(centerPoint, new float[]{0.0f, 0.0f, 0.0f}, 0.3f, 0.75f);
            case LOOKUP_AMATORKA:
                // The lookup filter needs its table bitmap set before it is rendered; here it is
                // decoded from the lookup_amatorka drawable.
                GPUImageLookupFilter amatorka = new GPUImageLookupFilter();
                amatorka.setBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.lookup_amatorka));
                return amatorka;
            // DILATION, KUWAHARA and HAZE are built with library defaults and have no branch in
            // FilterAdjuster's chain.
            case DILATION:
                return new GPUImageDilationFilter();
            case KUWAHARA:
                return new GPUImageKuwaharaFilter();
            case HAZE:
                return new GPUImageHazeFilter();
            // Reached by HDR, BEAU and GPF16, the enum constants this switch does not list.
            default:
                throw new IllegalStateException("No filter of that type!");
        }

    }
    /**
     * Builds a MergeFilter from ratio and alpha and three bitmaps: map1977 decoded here at index
     * 0, then bitmapImage at 1 and bitmapImage2 at 2. The two caller bitmaps are stored as given
     * and not decoded or checked, so a null argument goes into the list. The bitmapWidth parameter
     * is not read. The result is matched by MergeAdjuster, which forwards raw percentages to
     * setParam.
     */
    public static GPUImageFilter createMergeFilter(Context context,float ratio,float alpha
    ,float bitmapWidth,Bitmap bitmapImage,Bitmap bitmapImage2){
        // The constructor receives ratio and alpha; the bitmaps are supplied afterwards through
        // setBmpList.
        MergeFilter bf=new MergeFilter(ratio,alpha);
        ArrayList<Bitmap> bmpList = new ArrayList<>();
        bmpList.add(BitmapFactory.decodeResource(context.getResources(), R.drawable.map1977));
        bmpList.add(bitmapImage);
        bmpList.add(bitmapImage2);
        bf.setBmpList(bmpList);
        return bf;
    }
    /**
     * Factory behind the four-argument getSpecificFilter. That caller returns null for NONE first,
     * so NONE never reaches this switch. It has no GPF, BRIGHT, HUE, SHARP or CMP cases, so those
     * types, like HDR, BEAU and GPF16, fall to the default and throw IllegalStateException. Sizes
     * for the sphere filters come from the view ratio and fixed constants, not from a bitmap
     * width.
     */
    private static GPUImageFilter createFilterForType(final Context context, final FilterType type,
                                                  float viewWidth, float viewHeight) {
        // Despite its name, this is the view aspect ratio, viewWidth divided by viewHeight, the
        // same value the public overload stores as bitmapHeight.
        float bitmapWidth = viewWidth / viewHeight;
        // Types from AFTERGLOW to THE_OCEAN are tone curves loaded from raw resources
        if (type.ordinal() >= FilterType.AFTERGLOW.ordinal()
                && type.ordinal() <= FilterType.THE_OCEAN.ordinal()) {
            GPUImageToneCurveFilter localLookupFilter = new GPUImageToneCurveFilter();
            localLookupFilter.setFromCurveFileInputStream(context.getResources().openRawResource(
                    rawRes[type.ordinal()]));
            return localLookupFilter;
        }
        switch (type) {
            // Unlike the public overload, the planet filters are wrapped in a plain
            // GPUImageFilterGroup, so FilterAdjuster does not match the GPUImageFilterAlpha branch
            // for these results.
            case SMALL_GLASS_SPHERE:
                List<GPUImageFilter> fs = new LinkedList<>();
                fs.add(new GPUImageLineGraduFilter());
                // The second argument is the constant 4 * 2.0, which is 8.0, in place of a
                // caller-supplied bitmapWidth.
                fs.add(new GPUImageTinyPlanetFilter(bitmapWidth, 4 * 2.0f, 0.0f));
                return new GPUImageFilterGroup(fs);
            case VERY_SMALL_GLASS_SPHERE:
                List<GPUImageFilter> fs1 = new LinkedList<>();
                fs1.add(new GPUImageLineGraduFilter());
                fs1.add(new GPUImageTinyPlanetFilter(bitmapWidth, 4 * 2.0f, 1.0f));
                return new GPUImageFilterGroup(fs1);
            case HALF_GLASS_SPHERE:
                // Fixed 4.0 as the second argument, whereas the public overload passes
                // bitmapWidth.
                return new GPUImageHalfPolarFilter(1.0f, 4.0f);
            case LOMO:
                GPUImageLomoFilter gpuImageLomoFilter = new GPUImageLomoFilter();
                gpuImageLomoFilter.setBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.nashville_map));
                return gpuImageLomoFilter;
            case WALDEN:
                GPUImageWaldenFilter gpuImageWaldenFilter = new GPUImageWaldenFilter();
                gpuImageWaldenFilter.setBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.walden_map));
                gpuImageWaldenFilter.setThirdBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.vignette_map));
                return gpuImageWaldenFilter;
            case WHITEBLACK:
                GPUImageWhiteBlackFilter whiteBlackFilter = new GPUImageWhiteBlackFilter();
                whiteBlackFilter.setBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.inkwell_map));
                return whiteBlackFilter;
            case INKWASH:
                GPUImageInkWashFilter inkWashFilter = new GPUImageInkWashFilter(viewWidth, viewHeight);
                // Uses the ink_wash drawable, which differs from the inkpic drawable the public
                // overload loads for the same type.
                inkWashFilter.setBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.ink_wash));
                return inkWashFilter;
            case LITERATURE:
                List<GPUImageFilter> fs2 = new LinkedList<>();
                GPUImageWhiteBlackFilter iwbf = new GPUImageWhiteBlackFilter();
                iwbf.setBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.inkwell_map));
                fs2.add(iwbf);
                GPUImageWaldenFilter iwf = new GPUImageWaldenFilter();
                iwf.setBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.walden_map));
                iwf.setThirdBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.vignette_map));
                fs2.add(iwf);
                return new GPUImageFilterGroup(fs2);

            // From here to HAZE the cases build the same filters with the same fixed values as the
            // public overload.
            case CONTRAST:
                return new GPUImageContrastFilter(2.0f);
            case GAMMA:
                return new GPUImageGammaFilter(2.0f);
            case GRAYSCALE:
                return new GPUImageGrayscaleFilter();
            case SATURATION:
                return new GPUImageSaturationFilter(1.0f);
            case MONOCHROME:
                return new GPUImageMonochromeFilter(1.0f, new float[]{0.6f, 0.45f, 0.3f, 1.0f});
            case VIGNETTE:
                PointF centerPoint = new PointF();
                centerPoint.x = 0.5f;
                centerPoint.y = 0.5f;
                return new GPUImageVignetteFilter(centerPoint, new float[]{0.0f, 0.0f, 0.0f}, 0.3f, 0.75f);
            case LOOKUP_AMATORKA:
                GPUImageLookupFilter amatorka = new GPUImageLookupFilter();
                amatorka.setBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.lookup_amatorka));
                return amatorka;
            case DILATION:
                return new GPUImageDilationFilter();
            case KUWAHARA:
                return new GPUImageKuwaharaFilter();
            case HAZE:
                return new GPUImageHazeFilter();
            // Also reached by any type not listed above other than the tone-curve range, including
            // the GPF types that only the public overload builds.
            default:
                throw new IllegalStateException("No filter of that type!");
        }

    }

    // with NONE
    public static GPUImageFilter getSpecificFilter(Context context, FilterType type,
                                               float viewWidth, float viewHeight, float bitmapWidth) {
        // Passes NONE through, so this overload returns a plain pass-through GPUImageFilter for it
        // instead of null.
        return createFilterForType(context, type, viewWidth, viewHeight, bitmapWidth);
    }

    /**
     * Returns null for NONE, so callers must check for null before applying the result. A
     * FilterAdjuster built on that null ends up with no adjuster, and its adjust calls do nothing.
     */
    public static GPUImageFilter getSpecificFilter(Context context, FilterType type,
                                               float viewWidth, float viewHeight) {

        // The NONE test must come first, because the private factory has no NONE case and would
        // throw for it.
        return type == FilterType.NONE ? null
                : createFilterForType(context, type, viewWidth, viewHeight);
    }

    /**
     * Declaration order carries meaning: the AFTERGLOW to THE_OCEAN block is found by ordinal
     * comparison and its ordinals index rawRes, so constants must not be reordered or inserted
     * inside that block without updating rawRes to match.
     */
    public enum FilterType {
        /**
         * First tone-curve type, ordinal 0, which reads rawRes[0].
         */
        AFTERGLOW,
        ALICE_IN_WONDERLAND,
        AMBERS,
        AUGUST_MARCH,
        AURORA,
        BLACK_WHITE_POINT,
        BLOOD_ORANGE,
        BLUE_POPPIES,
        BLUE_YELLOW_FIELD,
        CAROUSEL,
        COLD_DESERT,
        COLD_HEART,
        CROSSPROCESS,
        DARKEN_MIDTONES,
        DIGITAL_FILM,
        DOCUMENTARY,
        ELECTRIC,
        GHOSTS_IN_YOUR_HEAD,
        GOLDEN_HOUR,
        GOOD_LUCK_CHARM,
        GREEN_ENVY,
        HUMMING_BEES,
        HUMMINGBIRDS,
        KISS_KISS,
        LEFT_HAND_BLUES,
        LIGHT_PARADES,
        LIGHTEN_MIDTONES,
        LULLABYE,
        MIDNIGHT_HOUR,
        MOTH_WINGS,
        OLD_TONE,
        PISTOL,
        PORTRAESQUE,
        PROVIAESQUE,
        RAGDOLL,
        RETROMATIC_BLUEBLACK,
        RETROMATIC_LOESS,
        RETROMATIC_NAVY,
        RETROMATIC_PINK1,
        RETROMATIC_PINK2,
        RETROMATIC_PINK3,
        RETROMATIC_RED,
        RETROMATIC_YELLOW,
        REVERSE_S,
        RIVERS_AND_RAIN,
        ROSE_THORNS_ONE,
        ROSE_THORNS_TWO,
        SET_YOU_FREE,
        SNOW_WHITE,
        SPARKS,
        SUNLIGHT,
        TOES_IN_THE_OCEAN,
        TWIN_LUNGS,
        VELVIAESQUE,
        WILD_AT_HEART,
        WINDOW_WARMTH,
        ZONE_SYSTEM,
        IVORY_BOW,
        ANALOG_LOVE,
        BASIC_BLOG,
        BEACON,
        BLUTRO,
        COBALT,
        CONTRASTBOOST,
        DAISY_SPELL,
        FLAIR,
        GIVE_ME_LIGHT,
        GOLD_VASE,
        LEMON_PELL,
        NIGHT_POP,
        NIGHT_WALK,
        OLD_POPPY,
        POPPYLOVE,
        SKY_HIGH,
        SUMMER_LIGHT,
        SUNLIGHT2,
        SUNLIGHT_MEADOW,
        /**
         * Last tone-curve type, ordinal 77; every constant declared after it goes through the
         * switch statements instead.
         */
        THE_OCEAN,
        /**
         * Constants from here on are handled by the switch statements; which of them each overload
         * builds is listed with that overload.
         */
        SMALL_GLASS_SPHERE,
        VERY_SMALL_GLASS_SPHERE,
        HALF_GLASS_SPHERE,
        /**
         * HDR has no case in either factory and throws IllegalStateException if requested.
         */
        HDR,
        LOMO,
        WALDEN,
        WHITEBLACK,
        INKWASH,
        LITERATURE,
        CONTRAST,
        GAMMA,
        GRAYSCALE,
        SATURATION,
        MONOCHROME,
        VIGNETTE,
        LOOKUP_AMATORKA,
        DILATION,
        KUWAHARA,
        HAZE,
        /**
         * The only type the two getSpecificFilter overloads treat differently on purpose: a
         * pass-through filter in one, null in the other.
         */
        NONE,
        GPF,
        GPF1,
        GPF2,
        GPF3,
        GPF4,
        GPF5,
        GPF6,
        BRIGHT,
        HUE,
        SHARP,
        CMP,
        /**
         * BEAU has no case in either factory and throws IllegalStateException if requested.
         */
        BEAU,
        GPF7,
        GPF8,
        GPF9,
        GPF10,
        GPF11,
        GPF12,
        GPF13,
        GPF14,
        GPF15,
        /**
         * GPF16 has no case in either factory and throws IllegalStateException if requested.
         */
        GPF16
    }

    /**
     * Callback type for handing a chosen filter to a listener; nothing in the code shown here
     * calls it.
     */
    public static interface OnGpuImageFilterChosenListener {
        public void onGpuImageFilterChosenListener(final GPUImageFilter paramGPUImageFilter);
    }

    /**
     * Wraps one filter and maps a slider percentage onto its parameters. The pairing is fixed once
     * in the constructor; after that each adjust call computes a value from the percentage and
     * calls a setter on the same filter instance, so the filter must be the one actually being
     * rendered for changes to show.
     */
    public static class FilterAdjuster {
        /**
         * Null when the filter's class matched no branch; adjust checks for this and does nothing
         * in that case.
         */
        private final Adjuster<? extends GPUImageFilter> adjuster;

        /**
         * An instanceof chain where the first matching branch wins, so a filter whose class
         * extends two listed classes gets the adjuster of whichever is tested first. A null filter
         * fails every instanceof test and leaves adjuster null. New filter kinds need a branch
         * here and a matching Adjuster subclass.
         */
        public FilterAdjuster(final GPUImageFilter filter) {
            if (filter instanceof GPUImageSharpenFilter) {
                this.adjuster = new SharpnessAdjuster().filter(filter);
            } else if (filter instanceof GPUImageSepiaFilter) {
                this.adjuster = new SepiaAdjuster().filter(filter);
            } else if (filter instanceof GPUImageContrastFilter) {
                this.adjuster = new ContrastAdjuster().filter(filter);
            } else if (filter instanceof GPUImageGammaFilter) {
                this.adjuster = new GammaAdjuster().filter(filter);
            } else if (filter instanceof GPUImageBrightnessFilter) {
                this.adjuster = new BrightnessAdjuster().filter(filter);
            } else if (filter instanceof GPUImageSobelEdgeDetection) {
                this.adjuster = new SobelAdjuster().filter(filter);
            } else if (filter instanceof GPUImage3x3TextureSamplingFilter) {
                this.adjuster = new GPU3x3TextureAdjuster().filter(filter);
            } else if (filter instanceof GPUImageEmbossFilter) {
                this.adjuster = new EmbossAdjuster().filter(filter);
            } else if (filter instanceof GPUImageHueFilter) {
                this.adjuster = new HueAdjuster().filter(filter);
            } else if (filter instanceof GPUImagePosterizeFilter) {
                this.adjuster = new PosterizeAdjuster().filter(filter);
            } else if (filter instanceof GPUImagePixelationFilter) {
                this.adjuster = new PixelationAdjuster().filter(filter);
            } else if (filter instanceof GPUImageSaturationFilter) {
                this.adjuster = new SaturationAdjuster().filter(filter);
            } else if (filter instanceof GPUImageExposureFilter) {
                this.adjuster = new ExposureAdjuster().filter(filter);
            } else if (filter instanceof GPUImageHighlightShadowFilter) {
                this.adjuster = new HighlightShadowAdjuster().filter(filter);
            } else if (filter instanceof GPUImageMonochromeFilter) {
                this.adjuster = new MonochromeAdjuster().filter(filter);
            } else if (filter instanceof GPUImageOpacityFilter) {
                this.adjuster = new OpacityAdjuster().filter(filter);
            } else if (filter instanceof GPUImageRGBFilter) {
                this.adjuster = new RGBAdjuster().filter(filter);
            } else if (filter instanceof GPUImageWhiteBalanceFilter) {
                this.adjuster = new WhiteBalanceAdjuster().filter(filter);
            } else if (filter instanceof GPUImageVignetteFilter) {
                this.adjuster = new VignetteAdjuster().filter(filter);
            } else if (filter instanceof GPUImageDissolveBlendFilter) {
                this.adjuster = new DissolveBlendAdjuster().filter(filter);
            } else if (filter instanceof GPUImageFilterAlpha) {
                this.adjuster = new GPUImageFilterAlphaAdjuster().filter(filter);
            } else if (filter instanceof GPUImageHalfPolarFilter) {
                this.adjuster = new GPUImageHalfPolarFilterAdjuster().filter(filter);
            } else if (filter instanceof GPUF5) {
                this.adjuster = new GPUF5Adjuster().filter(filter);
            } else if (filter instanceof GPUF2) {
                this.adjuster = new GPUF2Adjuster().filter(filter);
            } else if (filter instanceof GPUF) {
                this.adjuster = new GPUFAdjuster().filter(filter);
            } else if (filter instanceof GPUF4) {
                this.adjuster = new GPUF4Adjuster().filter(filter);
            } else if (filter instanceof GPUF1) {
                this.adjuster = new GPUF1Adjuster().filter(filter);
            } else if (filter instanceof GPUF3) {
                this.adjuster = new GPUF3Adjuster().filter(filter);
            } else if (filter instanceof GPUF6) {
                this.adjuster = new GPUF6Adjuster().filter(filter);
            } else if (filter instanceof GPUF7) {
                this.adjuster = new GPUF7Adjuster().filter(filter);
            } else if (filter instanceof GPUF8) {
                this.adjuster = new GPUF8Adjuster().filter(filter);
            } else if (filter instanceof GPUF9) {
                this.adjuster = new GPUF9Adjuster().filter(filter);
            } else if (filter instanceof GPUF10) {
                this.adjuster = new GPUF10Adjuster().filter(filter);
            } else if (filter instanceof GPUF11) {
                this.adjuster = new GPUF11Adjuster().filter(filter);
            } else if (filter instanceof GPUF12) {
                this.adjuster = new GPUF12Adjuster().filter(filter);
            } else if (filter instanceof GPUF13) {
                this.adjuster = new GPUF13Adjuster().filter(filter);
            } else if (filter instanceof GPUF14) {
                this.adjuster = new GPUF14Adjuster().filter(filter);
            } else if (filter instanceof GPUF15) {
                this.adjuster = new GPUF15Adjuster().filter(filter);
            } else if (filter instanceof MergeFilter) {
                this.adjuster = new MergeAdjuster().filter(filter);
            } else {
                // Filters left here include the plain pass-through, groups, lookup and tone-curve
                // filters, so sliders have no effect on them.
                this.adjuster = null;
            }
        }

        /**
         * percentage is expected as a slider position, usually 0 to 100 for the range-based
         * adjusters; values outside that range are not clamped and extrapolate linearly past the
         * bounds. centerX is used only by PixelationAdjuster.
         */
        public void adjust(final int percentage, int centerX) {
            if (this.adjuster != null) {
                this.adjuster.adjust(percentage, centerX);
            }
        }

        /**
         * Inner, non-static base for the per-filter adjusters. It stores the filter as type T and
         * offers interpolation helpers that map a percentage onto a fixed start and end.
         */
        private abstract class Adjuster<T extends GPUImageFilter> {
            private T filter;

            /**
             * Linear mapping where 0 gives start and 100 gives end; for example percentage 25 on
             * 2000 to 8000 gives 6000 × 25 / 100 + 2000 = 3500.
             */
            protected float range(final int percentage, final float start, final float end) {
                return (end - start) * percentage / 100.0f + start;
            }

            /**
             * Same linear mapping but divided by scale instead of 100. With scale 100 it equals
             * range; PixelationAdjuster passes centerX as the scale. Float division means a zero
             * scale gives infinity, or NaN when percentage is also zero.
             */
            protected float range_d(final int percentage, final float scale, final float start, final float end) {
                return (end - start) * percentage / scale + start;
            }

            /**
             * Integer version chosen when start and end are int literals. The division truncates:
             * on 1 to 50, percentage 50 gives 49 × 50 / 100 = 24, plus 1, which is 25.
             */
            protected int range(final int percentage, final int start, final int end) {
                return (end - start) * percentage / 100 + start;
            }

            /**
             * The cast to T is unchecked and erased, so no type check happens here. A mismatched
             * filter would only fail with ClassCastException when a subclass uses getFilter; the
             * constructor's instanceof checks keep each pair consistent.
             */
            @SuppressWarnings("unchecked")
            public Adjuster<T> filter(final GPUImageFilter filter) {
                // Returns this so the constructor can create, bind and assign an adjuster in one
                // expression.
                this.filter = (T) filter;
                return this;
            }

            public T getFilter() {
                return this.filter;
            }

            /**
             * Each subclass computes its value from percentage and applies it to getFilter() at
             * once; nothing is buffered.
             */
            public abstract void adjust(final int percentage, int centerX);
        }

        private class VignetteAdjuster extends Adjuster<GPUImageVignetteFilter> {
            @Override
            public void adjust(int percentage, int centerX) {
                // Maps 0 to 100 onto vignette start 0.0 to 1.0, leaving the end unchanged, so the
                // dark edge moves outward as the percentage rises.
                getFilter().setVignetteStart(range(percentage, 0.0f, 1.0f));
            }
        }

        private class WhiteBalanceAdjuster
                extends Adjuster<GPUImageWhiteBalanceFilter> {
            @Override
            public void adjust(int percentage, int centerX) {
                // Colour temperature from 2000 at 0 to 8000 at 100; 50 gives 5000.
                getFilter().setTemperature(range(percentage, 2000.0f, 8000.0f));
            }
        }

        private class GPU3x3TextureAdjuster
                extends Adjuster<GPUImage3x3TextureSamplingFilter> {
            @Override
            public void adjust(int percentage, int centerX) {
                // Line size from 0 at 0 to 5 at 100; 40 gives 2.0.
                getFilter().setLineSize(range(percentage, 0.0f, 5.0f));
            }
        }

        private class SobelAdjuster extends Adjuster<GPUImageSobelEdgeDetection> {
            @Override
            public void adjust(int percentage, int centerX) {
                // Same 0 to 5 line-size mapping as the 3x3 texture adjuster.
                getFilter().setLineSize(range(percentage, 0.0f, 5.0f));
            }
        }

        private class SepiaAdjuster extends Adjuster<GPUImageSepiaFilter> {
            @Override
            public void adjust(int percentage, int centerX) {
                // Intensity from 0 to 2; 50 gives 1.0.
                getFilter().setIntensity(range(percentage, 0.0f, 2.0f));
            }
        }

        private class GammaAdjuster extends Adjuster<GPUImageGammaFilter> {
            @Override
            public void adjust(int percentage, int centerX) {
                // Gamma from 0 to 3; 0 gives gamma 0 and 33 gives 0.99.
                getFilter().setGamma(range(percentage, 0.0f, 3.0f));
            }
        }

        private class ContrastAdjuster extends Adjuster<GPUImageContrastFilter> {
            @Override
            public void adjust(int percentage, int centerX) {
                // With scale 100 this is a plain linear map from 0.8 to 1.2, a narrow range around
                // 1.0; 0 gives 0.8, 50 gives 1.0 and 100 gives 1.2.
                getFilter().setContrast(range_d(percentage, 100.0f, 0.8f, 1.2f));
            }
        }

        private class SharpnessAdjuster extends Adjuster<GPUImageSharpenFilter> {
            @Override
            public void adjust(int percentage, int centerX) {
                // Sharpness from 0 to 2 over percentage 0 to 100; 25 gives 0.5.
                getFilter().setSharpness(range_d(percentage, 100.0f, 0, 2f));
            }
        }

        private class BrightnessAdjuster extends Adjuster<GPUImageBrightnessFilter> {
            @Override
            public void adjust(int percentage, int centerX) {
                // Brightness offset from −0.1 to 0.1, so 50 is neutral at 0.0 and 75 gives 0.05.
                getFilter().setBrightness(range_d(percentage, 100.0f, -0.1f, 0.1f));
            }
        }

        private class SaturationAdjuster extends Adjuster<GPUImageSaturationFilter> {
            @Override
            public void adjust(int percentage, int centerX) {
                // Saturation from 0 (grey) to 2; 50 gives 1.0, the unchanged image. Also used for
                // the HUE type, which builds a saturation filter.
                getFilter().setSaturation(range_d(percentage, 100.0f, 0.0f, 2.0f));
            }
        }

        private class HueAdjuster extends Adjuster<GPUImageHueFilter> {
            @Override
            public void adjust(int percentage, int centerX) {
                // Hue angle in degrees from 0 to 360; 25 gives 90.
                getFilter().setHue(range(percentage, 0.0f, 360.0f));
            }
        }

        private class ExposureAdjuster extends Adjuster<GPUImageExposureFilter> {
            @Override
            public void adjust(int percentage, int centerX) {
                // Exposure from −10 to 10, neutral at 50; 60 gives 2.0.
                getFilter().setExposure(range(percentage, -10.0f, 10.0f));
            }
        }

        private class HighlightShadowAdjuster
                extends Adjuster<GPUImageHighlightShadowFilter> {
            @Override
            public void adjust(int percentage, int centerX) {
                // Shadows and highlights both get the same value from the one slider; 30 gives 0.3
                // for each.
                getFilter().setShadows(range(percentage, 0.0f, 1.0f));
                getFilter().setHighlights(range(percentage, 0.0f, 1.0f));
            }
        }

        private class MonochromeAdjuster extends Adjuster<GPUImageMonochromeFilter> {
            @Override
            public void adjust(int percentage, int centerX) {
                // Intensity from 0 to 1; 100 applies the full tint.
                getFilter().setIntensity(range(percentage, 0.0f, 1.0f));
            }
        }

        private class OpacityAdjuster extends Adjuster<GPUImageOpacityFilter> {
            @Override
            public void adjust(int percentage, int centerX) {
                // Opacity from 0 (transparent) to 1.
                getFilter().setOpacity(range(percentage, 0.0f, 1.0f));
            }
        }

        private class RGBAdjuster extends Adjuster<GPUImageRGBFilter> {
            @Override
            public void adjust(int percentage, int centerX) {
                // Only the red channel is scaled, from 0 to 1; green and blue keep their current
                // values.
                getFilter().setRed(range(percentage, 0.0f, 1.0f));
            }
        }

        private class PixelationAdjuster extends Adjuster<GPUImagePixelationFilter> {
            @Override
            public void adjust(int percentage, int centerX) {
                // Divides by centerX rather than 100: (100 − 1) × percentage / centerX + 1. With
                // centerX 200, percentage 100 gives 99 × 100 / 200 + 1 = 50.5 and percentage 0
                // gives 1.0.
                getFilter().setPixel(range_d(percentage, centerX, 1.0f, 100.0f));
            }
        }

        private class PosterizeAdjuster extends Adjuster<GPUImagePosterizeFilter> {
            @Override
            public void adjust(int percentage, int centerX) {
                // Uses the int overload because of the int bounds, so colour levels run from 1 to
                // 50 in truncated steps.
                getFilter().setColorLevels(range(percentage, 1, 50));
            }
        }

        private class EmbossAdjuster extends Adjuster<GPUImageEmbossFilter> {
            @Override
            public void adjust(int percentage, int centerX) {
                // Emboss intensity from 0 to 4; 25 gives 1.0.
                getFilter().setIntensity(range(percentage, 0.0f, 4.0f));
            }
        }

        private class DissolveBlendAdjuster extends Adjuster<GPUImageDissolveBlendFilter> {
            @Override
            public void adjust(int percentage, int centerX) {
                // Blend mix from 0 to 1.
                getFilter().setMix(range(percentage, 0.0f, 1.0f));
            }
        }

        /**
         * From here to the end, the adjusters pass the raw percentage to the filter's own setter
         * without mapping it through range, so any scaling is done inside that filter.
         */
        private class GPUImageFilterAlphaAdjuster extends Adjuster<GPUImageFilterAlpha> {
            @Override
            public void adjust(int percentage, int centerX) {
                // Receives the percentage as an int, unscaled.
                getFilter().setParam(percentage);
            }
        }

        private class GPUImageHalfPolarFilterAdjuster extends Adjuster<GPUImageHalfPolarFilter> {
            @Override
            public void adjust(int percentage, int centerX) {
                // Forwards the percentage unchanged to setScaleRation.
                getFilter().setScaleRation(percentage);
            }
        }

        /**
         * Each GPUF adjuster below is the same one-line forwarder, typed to its own filter class
         * so getFilter returns that class.
         */
        private class GPUF5Adjuster extends Adjuster<GPUF5> {
            @Override
            public void adjust(int percentage, int centerX) {
                getFilter().setParam(percentage);
            }
        }

        private class GPUF2Adjuster extends Adjuster<GPUF2> {
            @Override
            public void adjust(int percentage, int centerX) {
                getFilter().setParam(percentage);
            }
        }

        private class GPUFAdjuster extends Adjuster<GPUF> {
            @Override
            public void adjust(int percentage, int centerX) {
                getFilter().setParam(percentage);
            }
        }

        private class GPUF4Adjuster extends Adjuster<GPUF4> {
            @Override
            public void adjust(int percentage, int centerX) {
                getFilter().setParam(percentage);
            }
        }

        private class GPUF1Adjuster extends Adjuster<GPUF1> {
            @Override
            public void adjust(int percentage, int centerX) {
                getFilter().setParam(percentage);
            }
        }

        private class GPUF3Adjuster extends Adjuster<GPUF3> {
            @Override
            public void adjust(int percentage, int centerX) {
                getFilter().setParam(percentage);
            }
        }

        private class GPUF6Adjuster extends Adjuster<GPUF6> {
            @Override
            public void adjust(int percentage, int centerX) {
                getFilter().setParam(percentage);
            }
        }

        private class GPUF7Adjuster extends Adjuster<GPUF7> {
            @Override
            public void adjust(int percentage, int centerX) {
                getFilter().setParam(percentage);
            }
        }

        private class GPUF8Adjuster extends Adjuster<GPUF8> {
            @Override
            public void adjust(int percentage, int centerX) {
                getFilter().setParam(percentage);
            }
        }

        private class GPUF9Adjuster extends Adjuster<GPUF9> {
            @Override
            public void adjust(int percentage, int centerX) {
                getFilter().setParam(percentage);
            }
        }

        private class GPUF10Adjuster extends Adjuster<GPUF10> {
            @Override
            public void adjust(int percentage, int centerX) {
                getFilter().setParam(percentage);
            }
        }

        private class GPUF11Adjuster extends Adjuster<GPUF11> {
            @Override
            public void adjust(int percentage, int centerX) {
                getFilter().setParam(percentage);
            }
        }

        private class GPUF12Adjuster extends Adjuster<GPUF12> {
            @Override
            public void adjust(int percentage, int centerX) {
                getFilter().setParam(percentage);
            }
        }

        private class GPUF13Adjuster extends Adjuster<GPUF13> {
            @Override
            public void adjust(int percentage, int centerX) {
                getFilter().setParam(percentage);
            }
        }

        private class GPUF14Adjuster extends Adjuster<GPUF14> {
            @Override
            public void adjust(int percentage, int centerX) {
                getFilter().setParam(percentage);
            }
        }

        private class GPUF15Adjuster extends Adjuster<GPUF15> {
            @Override
            public void adjust(int percentage, int centerX) {
                getFilter().setParam(percentage);
            }
        }

        /**
         * Pairs with the filter from createMergeFilter and forwards the raw percentage to its
         * setParam.
         */
        private class MergeAdjuster extends Adjuster<MergeFilter> {
            @Override
            public void adjust(int percentage, int centerX) {
                getFilter().setParam(percentage);
            }
        }
    }

    /**
     * Two parallel lists in which index i of names labels index i of filters.
     */
    private static class FilterList {
        public List<String> names = new LinkedList<String>();
        public List<FilterType> filters = new LinkedList<FilterType>();

        /**
         * Appends to both lists together so they stay the same length. Duplicates are allowed and
         * nothing is ever removed.
         */
        public void addFilter(final String name, final FilterType filter) {
            this.names.add(name);
            this.filters.add(filter);
        }
    }
}
