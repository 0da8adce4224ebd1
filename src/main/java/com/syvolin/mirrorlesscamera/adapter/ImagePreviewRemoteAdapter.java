/*
 * Pages through remote album files, loading each page's image through a PhotoPreviewRemoteItem. It
 * reuses at most one removed page: destroyItem keeps a weak reference to the page it just removed,
 * and the next createItemView takes and clears it. Tap and image-load listeners are applied to
 * each page as it is created or reused, and the media is reloaded each time. Removing an album and
 * returning POSITION_NONE together make the pager rebuild every page.
 */
package com.syvolin.mirrorlesscamera.adapter;

import android.view.View;
import android.view.ViewGroup;

import com.syvolin.mirrorlesscamera.activity.AbstractImagePreviewAdapter;
import com.syvolin.mirrorlesscamera.bean.AlbumFile;
import com.syvolin.mirrorlesscamera.view.SelectionListener;
import com.syvolin.mirrorlesscamera.widget.PhotoPreviewRemoteItem;
import com.syvolin.mirrorlesscamera.widget.TapListener;

import java.lang.ref.WeakReference;
import java.util.List;

public class ImagePreviewRemoteAdapter extends AbstractImagePreviewAdapter {
    private TapListener itemClickListener;
    private SelectionListener imageLoadListener;
    /**
     * 数据
     */
    private List<AlbumFile> albums;
    /**
     * Holds only the most recently destroyed page. Destroying two pages in a row keeps the second,
     * and the garbage collector may clear it before reuse.
     */
    private WeakReference<PhotoPreviewRemoteItem> recycledItemRef;


    public ImagePreviewRemoteAdapter(List<AlbumFile> albums) {
        this.albums = albums;
    }

    public void setImageLoadListener(SelectionListener imageLoadListener) {
        this.imageLoadListener = imageLoadListener;
    }

    @Override
    public int getCount() {
        return this.albums.size();
    }

    public View createItemView(ViewGroup container, int position) {
        PhotoPreviewRemoteItem itemView = null;
        // Takes the kept page and clears the reference at once, so one page is never handed out
        // twice.
        if (recycledItemRef != null) {
            itemView = recycledItemRef.get();
            recycledItemRef.clear();
        }

        if (itemView == null)
            itemView = new PhotoPreviewRemoteItem(container.getContext());
        itemView.setOnItemClickListener(itemClickListener);
        itemView.setImageLoadListener(imageLoadListener);
        AlbumFile album = albums.get(position);
        // Videos use the thumbnail as both the low and full image, so no preview URL is loaded for
        // them. A null exifInterface is treated as orientation 0.
        itemView.loadImage(album.thumbnail, album.fileType == AlbumFile.FileType.TYPE_VIDEO ? album.thumbnail : album.previewUrl, album.exifInterface == null ? 0 : album.exifInterface.orientation);
        itemView.setVideo(album.fileType == AlbumFile.FileType.TYPE_VIDEO);
        itemView.setVideoUrl(album.originalPath);
        // -1 is MATCH_PARENT for both width and height, so the page fills the pager.
        container.addView(itemView, -1, -1);
        return itemView;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        return createItemView(container, position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
        // keep the removed page so the next instantiateItem can reuse it
        if (object instanceof PhotoPreviewRemoteItem)
            recycledItemRef = new WeakReference<PhotoPreviewRemoteItem>((PhotoPreviewRemoteItem) object);
    }

    @Override
    public void setPosition(int position) {
        // Despite its name this removes the album at that index, and the following pages shift
        // down by one.
        this.albums.remove(position);
        notifyDataSetChanged();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void setPreviewListener(TapListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    @Override
    public int getItemPosition(Object object) {
        // Every page is reported as gone, so after notifyDataSetChanged the pager rebuilds all
        // pages against the new indexes.
        return POSITION_NONE;
    }
}
