/*
 * A grid cell item for one AlbumFile, placed in the section of a HeaderItem. It builds an
 * AlbumItem view in code for its holder. On each bind it copies the adapter's scrolling state,
 * select mode and the selected-file map into that view.
 */
package com.syvolin.mirrorlesscamera.view;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.syvolin.mirrorlesscamera.R;
import com.syvolin.mirrorlesscamera.adapter.AlbumAdapter;
import com.syvolin.mirrorlesscamera.bean.AlbumFile;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractSectionableItem;
import eu.davidea.viewholders.FlexibleViewHolder;

import java.util.List;

public class GridItem extends AbstractSectionableItem<GridItem.GridViewHolder, HeaderItem> {
    private static final String TAG = GridItem.class.getSimpleName();

    public static final int VIEW_TYPE = R.layout.album_item_view;

    private AlbumFile albumFile;


    public GridItem(AlbumFile albumFile, HeaderItem headerItem) {
        super(headerItem);
        this.albumFile = albumFile;
    }

    public AlbumFile getAlbumFile() {
        return albumFile;
    }

    public void setAlbumFile(AlbumFile albumFile) {
        this.albumFile = albumFile;
    }

    @Override
    public int getLayoutRes(){
        return R.layout.album_item_view;
    }

    @Override
    public GridViewHolder createViewHolder(FlexibleAdapter adapter, LayoutInflater inflater, ViewGroup parent) {
        // The cell is an AlbumItem constructed directly, not inflated from getLayoutRes, and
        // bindViewHolder depends on this when it casts itemView back to AlbumItem.
        return new GridViewHolder(new AlbumItem(inflater.getContext()),adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, GridViewHolder holder, int position, List payloads) {
        // The cast means this item can only be bound by an AlbumAdapter; any other adapter throws
        // ClassCastException here.
        AlbumAdapter albumAdapter = (AlbumAdapter) adapter;
        AlbumItem albumItem = (AlbumItem) holder.itemView;
        albumItem.setPosition(position);
        albumItem.setAlbumFile(albumFile);
        // Item animation is switched off while the adapter reports scrolling.
        albumItem.setNeedAnim(!albumAdapter.isScrolling());
        albumItem.setSelectedMode(albumAdapter.isSelectMode());
        // Every bind sets the selected flag explicitly, so a reused view never keeps an earlier
        // file's state. A cell shows as selected only in select mode and when the selected map
        // holds this file's originalPath as a key.
        if (albumAdapter.isSelectMode()){
            if (albumAdapter.getSelectedItemMap().containsKey(albumFile.originalPath)){
                albumItem.setItemSelected(true);
            }else {
                albumItem.setItemSelected(false);
            }
        }else {
            albumItem.setItemSelected(false);
        }
    }

    @Override
    public boolean equals(Object inObject) {
        boolean isEqual = false;
        if (inObject instanceof GridItem) {
            GridItem inItem = (GridItem) inObject;
            // Compares AlbumFile references, not contents.
            isEqual = this.getAlbumFile() == inItem.getAlbumFile();
        }
        return isEqual;
    }

    public static class GridViewHolder extends FlexibleViewHolder {

        public GridViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);
        }
    }
}
