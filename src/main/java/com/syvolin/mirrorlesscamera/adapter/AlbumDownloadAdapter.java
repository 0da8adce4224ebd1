/*
 * Binds DownloadItem entries to DownloadAlbumItem views and tracks a select mode plus selected
 * files keyed by originalPath. On each bind the item's adapter position is written into its
 * AlbumFile before the file is handed to the view. The selection check runs only in select mode.
 */
package com.syvolin.mirrorlesscamera.adapter;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.syvolin.mirrorlesscamera.bean.AlbumFile;
import com.syvolin.mirrorlesscamera.view.DownloadAlbumItem;
import com.syvolin.mirrorlesscamera.view.DownloadItem;

import eu.davidea.flexibleadapter.FlexibleAdapter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AlbumDownloadAdapter extends FlexibleAdapter<DownloadItem> {
    /**
     * Public field and accessors read the same flag, so either may be used.
     */
    public  boolean isSelectMode;
    private Map<String, AlbumFile> selectedMap;

    public AlbumDownloadAdapter(@NonNull List<DownloadItem> items, @Nullable Object listeners) {
        super(items, listeners);
        selectedMap = new HashMap<>(items.size());
    }

    public boolean isSelectMode() {
        return isSelectMode;
    }

    public void setSelectMode(boolean selectMode) {
        isSelectMode = selectMode;
    }

    public Map<String, AlbumFile> getSelectedMap() {
        return selectedMap;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is ignored, so every holder wraps a new DownloadAlbumItem.
        return new DownloadItem.DownloadViewHolder(new DownloadAlbumItem(parent.getContext()), this);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List payloads) {
        DownloadItem item = getItem(position);
        DownloadAlbumItem downloadAlbumItem = (DownloadAlbumItem) holder.itemView;
        downloadAlbumItem.setSelectMode(isSelectMode());
        // The position is stored on the AlbumFile object itself, so it holds the index from that
        // file's most recent bind.
        item.getAlbumFile().position = position;
        downloadAlbumItem.setCameraFile(item.getAlbumFile());
        // Outside select mode setTaskSelect is not called here; the view's select state is only
        // set while selecting.
        if (isSelectMode()) {
            downloadAlbumItem.setTaskSelect(selectedMap.containsKey(item.getAlbumFile().originalPath));
        }
    }
}
