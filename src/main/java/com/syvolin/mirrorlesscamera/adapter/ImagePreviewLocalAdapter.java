/*
 * Pages through local album files in a ViewPager-style adapter, building a fresh
 * PhotoPreviewLocalItem for each page from the album's thumbnail, preview, EXIF data and file
 * type. The tap listener is read only when a page is created, so it must be set before pages
 * appear. Removing an album and returning POSITION_NONE from getItemPosition work together, so
 * every page is rebuilt after a removal.
 */
package com.syvolin.mirrorlesscamera.adapter;

import android.view.View;
import android.view.ViewGroup;

import com.syvolin.mirrorlesscamera.activity.AbstractImagePreviewAdapter;
import com.syvolin.mirrorlesscamera.bean.AlbumFile;
import com.syvolin.mirrorlesscamera.widget.PhotoPreviewLocalItem;
import com.syvolin.mirrorlesscamera.widget.TapListener;

import java.util.List;

public class ImagePreviewLocalAdapter extends AbstractImagePreviewAdapter {
    private TapListener itemClickListener;
    /**
     * 数据
     */
    private List<AlbumFile> albums;

    public ImagePreviewLocalAdapter(List<AlbumFile> albums) {
        this.albums = albums;
    }

    @Override
    public int getCount() {
        return this.albums.size();
    }

    public View createItemView(ViewGroup container, int position) {
        PhotoPreviewLocalItem itemView = new PhotoPreviewLocalItem(container.getContext());
        // Pages created before setPreviewListener is called keep a null listener.
        itemView.setOnItemClickListener(itemClickListener);
        AlbumFile album = albums.get(position);
        itemView.setMedia(album.thumbnail, album.previewUrl, album.exifInterface, album.fileType);
        itemView.setVideo(album.fileType == AlbumFile.FileType.TYPE_VIDEO);
        // originalPath is passed for every file; setVideo above marks whether the page is a video.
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
    }

    @Override
    public void setPosition(int position) {
        // Despite its name this removes the album at that index. Example: removing index 1 from
        // [A, B, C] leaves [A, C], and the page that showed C now shows index 1.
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
        // Treating every page as gone forces the pager to destroy and rebuild all pages after
        // notifyDataSetChanged. Without this, pages would keep showing albums at their old indexes
        // after a removal.
        return POSITION_NONE;
    }
}
