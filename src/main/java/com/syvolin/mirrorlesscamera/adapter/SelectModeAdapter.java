/*
 * Adds a stored select-mode flag to a FlexibleAdapter; the adapter itself never reads it, only
 * callers do.
 */
package com.syvolin.mirrorlesscamera.adapter;

import eu.davidea.flexibleadapter.FlexibleAdapter;

import java.util.List;

public class SelectModeAdapter extends FlexibleAdapter{
    private boolean selectMode;
    public SelectModeAdapter(List list, Object listeners) {
        super(list, listeners);
    }

    public boolean isSelectMode() {
        return selectMode;
    }

    public void setSelectMode(boolean selectMode) {
        this.selectMode = selectMode;
    }
}
