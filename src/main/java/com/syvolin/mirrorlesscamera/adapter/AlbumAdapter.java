/*
 * Extends FlexibleAdapter with album selection state: a select-mode flag, selected files keyed by
 * string, and header flags keyed by integer. The view passed at construction supplies the context
 * and also serves as the holder for sticky section headers. Callers fill the maps returned by the
 * getters themselves, and clearSelected empties both together.
 */
package com.syvolin.mirrorlesscamera.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;

import com.syvolin.mirrorlesscamera.bean.AlbumFile;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AlbumAdapter extends FlexibleAdapter<AbstractFlexibleItem> {

    private Context context;
    private boolean isSelectMode;

    /**
     * LinkedHashMap keeps insertion order, so the lists built from it return files in the order
     * they were selected.
     */
    private Map<String, AlbumFile> selectedItemMap;
    private Map<Integer, Boolean> selectedHeaderMap;

    private View view;
    private boolean isScrolling;

    /**
     * The view must be non-null because its context is read at once; the item count only sets the
     * maps' initial capacity.
     */
    public AlbumAdapter(@NonNull List<AbstractFlexibleItem> items, @Nullable Object listeners,View view) {
        super(items, listeners);
        this.view = view;
        this.context = view.getContext();
        selectedItemMap = new LinkedHashMap<>(items.size());
        selectedHeaderMap = new LinkedHashMap<>(items.size());
    }

    public boolean isSelectMode() {
        return isSelectMode;
    }

    public void setSelectMode(boolean selectMode) {
        isSelectMode = selectMode;
    }

    /**
     * Returns the live map, so any change a caller makes changes the adapter's selection.
     */
    public Map<String, AlbumFile> getSelectedItemMap() {
        return selectedItemMap;
    }

    /**
     * Walks the selected values in insertion order and keeps those whose isProtected is set; with
     * nothing selected it returns an empty list.
     */
    public List<AlbumFile> getProtectedFromSelected() {
        List<AlbumFile> retList = new ArrayList<>();

        for (AlbumFile item: selectedItemMap.values()) {
            if (item.isProtected) {
                retList.add(item);
            }
        }
        return retList;
    }

    public Map<Integer, Boolean> getSelectedHeaderMap() {
        return selectedHeaderMap;
    }

    public boolean isScrolling() {
        return isScrolling;
    }

    public void setScrolling(boolean scrolling) {
        isScrolling = scrolling;
    }

    public Context getContext() {
        return context;
    }

    @Override
    public ViewGroup getStickySectionHeadersHolder() {
        // The cast throws ClassCastException unless the view given to the constructor is a
        // ViewGroup.
        return (ViewGroup) view;
    }

    public ArrayList<AlbumFile> getSelectedFileList() {
        // The list is a new copy, but its AlbumFile elements are the same objects held in the map.
        return new ArrayList<>(selectedItemMap.values());
    }

    public void clearSelected() {
        selectedItemMap.clear();
        selectedHeaderMap.clear();
    }
}
