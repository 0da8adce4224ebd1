/*
 * A FlexibleAdapter item that wraps one AlbumFile and uses a holder with no extra views. Two items
 * count as equal only when they wrap the very same AlbumFile object.
 */
package com.syvolin.mirrorlesscamera.view;

import android.view.View;

import com.syvolin.mirrorlesscamera.bean.AlbumFile;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;
import eu.davidea.viewholders.FlexibleViewHolder;

public class DownloadItem extends AbstractFlexibleItem<DownloadItem.DownloadViewHolder> {

    private AlbumFile albumFile;

    public DownloadItem(AlbumFile albumFile) {
        this.albumFile = albumFile;
    }

    public AlbumFile getAlbumFile() {
        return albumFile;
    }

    public void setAlbumFile(AlbumFile albumFile) {
        this.albumFile = albumFile;
    }

    @Override
    public boolean equals(Object inObject) {
        boolean isEqual = false;
        if (inObject instanceof DownloadItem) {
            DownloadItem inItem = (DownloadItem) inObject;
            // Reference comparison: items wrapping two distinct AlbumFile objects with identical
            // fields are not equal.
            isEqual = this.albumFile == inItem.albumFile;
        }
        return isEqual;
    }

    public static class DownloadViewHolder extends FlexibleViewHolder{

        public DownloadViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);
        }
    }
}
