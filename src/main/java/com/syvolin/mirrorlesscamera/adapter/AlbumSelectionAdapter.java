/*
 * Keeps selection state for an album list shown by a FlexibleAdapter. It holds albums keyed by
 * path and checked flags keyed by position, and callers read and write both through getters. It
 * also holds flags for check and select modes. Both maps start empty and are handed out directly,
 * so the caller fills and changes them. The root view passed in supplies the context and also
 * holds the sticky section headers.
 */
package com.syvolin.mirrorlesscamera.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.syvolin.mirrorlesscamera.bean.AlbumFile;

import eu.davidea.flexibleadapter.FlexibleAdapter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AlbumSelectionAdapter extends FlexibleAdapter<eu.davidea.flexibleadapter.items.IFlexible> {

    /**
     * Only created here; callers reach it through getCheckedStates and fill it themselves.
     */
    private Map<Integer,Boolean> checkedStates;
    private Context context;
    private Map<String,AlbumFile> albumsByPath;
    private boolean checkEnabled = true;
    private boolean selectMode;


    public AlbumSelectionAdapter(List<eu.davidea.flexibleadapter.items.IFlexible> list, Object listeners, View rootView) {
        super(list, listeners);
        this.rootView=rootView;
        context = rootView.getContext();
        // LinkedHashMap keeps insertion order, so getAllAlbums and getProtectedAlbums return
        // albums in the order callers put them in. Sizing to the list avoids rehashing up to that
        // many entries.
        albumsByPath=new LinkedHashMap<>(list.size());
        checkedStates=new LinkedHashMap<>(list.size());
    }

    public void setCheckEnabled(boolean checkEnabled) {
        this.checkEnabled = checkEnabled;
    }

    public boolean isCheckEnabled() {
        return checkEnabled;
    }

    /**
     * Multi-select is on exactly when getMode() returns 2; the setter below passes 2 or 0 to setMode().
     */
    public boolean isMultiSelectMode() {
        return getMode() == 2;
    }

    public void setMultiSelectMode(boolean multiSelectMode) {
        setMode(multiSelectMode?2:0);
    }

    public Map<String, AlbumFile> getAlbumsByPath() {
        return albumsByPath;
    }

    /**
     * Walks every stored album and keeps those whose isProtected flag is set. An empty map gives
     * an empty list.
     */
    public List<AlbumFile> getProtectedAlbums(){
        List<AlbumFile> protectedAlbums=new ArrayList<>();
        for (AlbumFile albumFile:albumsByPath.values()){
            if (albumFile.isProtected){
                protectedAlbums.add(albumFile);
            }
        }
        return protectedAlbums;
    }

    public Map<Integer, Boolean> getCheckedStates() {
        return checkedStates;
    }

    public boolean isSelectMode() {
        return selectMode;
    }

    public void setSelectMode(boolean selectMode) {
        this.selectMode = selectMode;
    }

    public Context getContext() {
        return context;
    }

    @Override
    public ViewGroup getStickySectionHeadersHolder() {
        // The cast needs the rootView given to the constructor to be a ViewGroup; any other view
        // type throws ClassCastException here.
        return (ViewGroup) rootView;
    }
    public ArrayList<AlbumFile> getAllAlbums(){
        // Copies the values into a new list, so adding or removing from the result leaves the map
        // unchanged.
        return new ArrayList<>(albumsByPath.values());
    }
    private View rootView;

}
