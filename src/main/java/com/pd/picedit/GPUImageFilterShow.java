package com.pd.picedit;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

/**
 * The display filter of GPUView: draws the image as it is.
 */
public class GPUImageFilterShow extends GPUImageFilter {
    public GPUImageFilterShow() {
        super(NO_FILTER_VERTEX_SHADER, NO_FILTER_FRAGMENT_SHADER);
    }
}
