/*
 * Lists album files in a FlexibleAdapter with an optional selection overlay. Every holder wraps a
 * DownloadAlbumItem view. On each bind the item view gets the current select mode and its album
 * file. In select mode it also gets whether that file's originalPath is a key in the task map.
 */
package com.syvolin.mirrorlesscamera.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.syvolin.mirrorlesscamera.bean.AlbumFile;
import com.syvolin.mirrorlesscamera.view.AlbumFileItem;
import com.syvolin.mirrorlesscamera.view.DownloadAlbumItem;

import eu.davidea.flexibleadapter.FlexibleAdapter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DownloadAlbumAdapter extends FlexibleAdapter<AlbumFileItem> {

    /**
     * Keyed by originalPath; callers add and remove entries through getTaskAlbums, and binding
     * only reads it.
     */
    private Map<String, AlbumFile> taskAlbums;
    public boolean selectMode;

    public DownloadAlbumAdapter(List<AlbumFileItem> cameraFiles, Object listeners) {
        super(cameraFiles, listeners);
        taskAlbums = new HashMap<>(cameraFiles.size());
    }

    public boolean isSelectMode() {
        return selectMode;
    }

    public void setSelectMode(boolean selectMode) {
        this.selectMode = selectMode;
    }

    public Map<String, AlbumFile> getTaskAlbums() {
        return taskAlbums;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is ignored, so every row uses the same DownloadAlbumItem layout.
        return new AlbumFileItem.AlbumFileViewHolder(new DownloadAlbumItem(parent.getContext()), this);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List payloads) {
        final AlbumFileItem item = getItem(position);
        DownloadAlbumItem downloadAlbumItem = (DownloadAlbumItem) holder.itemView;
        downloadAlbumItem.setSelectMode(isSelectMode());
        // Writes the adapter position into the shared AlbumFile on each bind, so it holds the row
        // it was last bound to.
        item.getAlbumFile().position = position;
        downloadAlbumItem.setCameraFile(item.getAlbumFile());
        // The selected state is pushed only in select mode; outside it, only setSelectMode(false)
        // tells the view.
        if (isSelectMode()) {
            downloadAlbumItem.setTaskSelect(taskAlbums.containsKey(item.getAlbumFile().originalPath));
        }
    }
}
