package com.pd.util.filter;

import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;

/**
 * The planet effects' group (seam fade, then the planet); setParam passes the scale to the
 * planet filters in it, tiny or half. (w, h) is the picture's size.
 */
public class GPUImageFilterAlpha extends GPUImageFilterGroup {

    public GPUImageFilterAlpha(List<GPUImageFilter> filters, float w, float h) {
        super(filters);
    }

    public void setParam(int param) {
        for (GPUImageFilter filter : getFilters()) {
            if (filter instanceof GPUImageTinyPlanetFilter) {
                ((GPUImageTinyPlanetFilter) filter).setParam(param);
            } else if (filter instanceof GPUImageHalfPolarFilter) {
                ((GPUImageHalfPolarFilter) filter).setScaleRation(param);
            }
        }
    }
}
