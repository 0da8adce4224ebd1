package com.pd.module;

/**
 * One style of the AI style list ({model, title, img}), read and cached with Gson.
 */
public class AlgFilterItem {
    /** The style name the server takes for processing. */
    public String model;
    /** The label shown under the preview. */
    public String title;
    /** The preview image URL. */
    public String img;

    @Override
    public String toString() {
        return "AlgFilterItem{model=" + model + ", title=" + title + ", img=" + img + "}";
    }
}
