package com.syvolin.mirrorlesscamera.adapter;

import eu.davidea.flexibleadapter.b_2;

import java.util.List;

public class SelectModeAdapter extends b_2{
    /**
     * Starts false and changes only through setSelectMode.
     */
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
