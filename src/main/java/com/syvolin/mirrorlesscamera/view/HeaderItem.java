/*
 * A sticky date header for the album grid, holding a title string. Two headers are equal when
 * their titles match. On bind it shows the title and drives a select-all toggle from the
 * AlbumAdapter's select mode and its per-position header map. Its holder spans every column in a
 * staggered grid.
 */
package com.syvolin.mirrorlesscamera.view;

import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syvolin.mirrorlesscamera.R;
import com.syvolin.mirrorlesscamera.adapter.AlbumAdapter;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractHeaderItem;
import eu.davidea.viewholders.FlexibleViewHolder;

import java.util.List;

public class HeaderItem extends AbstractHeaderItem<HeaderItem.HeaderViewHolder> {

    public static final int VIEW_TYPE = R.layout.album_sticky_date_header;
    private static final String TAG = HeaderItem.class.getSimpleName();
    private String title;

    @Override
    public boolean equals(Object inObject) {
        boolean isEqual = false;
        if (inObject instanceof HeaderItem) {
            HeaderItem inItem = (HeaderItem) inObject;
            // Content equality: two header objects with the same date text count as the same
            // header, so items can share a section by title.
            isEqual = this.getTitle().equals(inItem.getTitle());
        }
        return isEqual;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.album_sticky_date_header;
    }

    @Override
    public HeaderViewHolder createViewHolder(FlexibleAdapter adapter, LayoutInflater inflater, ViewGroup parent) {
        return new HeaderViewHolder(inflater.inflate(R.layout.album_sticky_date_header, parent, false),
                adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, HeaderViewHolder holder, int position, List payloads) {
        AlbumAdapter albumAdapter = (AlbumAdapter) adapter;
        holder.mTitle.setText(getTitle());
        // GONE rather than INVISIBLE, so outside select mode the toggle takes no space in the
        // header.
        holder.mSelectAll.setVisibility(albumAdapter.isSelectMode()?View.VISIBLE:View.GONE);
        // The header map is keyed by adapter position. True shows the toggle selected with the
        // unselect-all text; false or no entry shows it unselected with select-all. E.g. if
        // position 0 maps to true, that header offers to unselect all.
        if (albumAdapter.getSelectedHeaderMap().containsKey(position)){
            if ((Boolean) albumAdapter.getSelectedHeaderMap().get(position)){
                holder.mSelectAll.setSelected(true);
                holder.mSelectAll.setText(albumAdapter.getContext().getString(R.string.album_unselect_all));
            }else {
                holder.mSelectAll.setSelected(false);
                holder.mSelectAll.setText(albumAdapter.getContext().getString(R.string.album_select_all));
            }
        }else {
            holder.mSelectAll.setSelected(false);
            holder.mSelectAll.setText(albumAdapter.getContext().getString(R.string.album_select_all));
        }
    }


    public static class HeaderViewHolder extends FlexibleViewHolder{

        public TextView mTitle;
        public TextView mSelectAll;

        public HeaderViewHolder(View view, FlexibleAdapter adapter) {
            // The true argument marks this holder as a sticky header for FlexibleAdapter.
            super(view, adapter, true);
            this.mTitle = (TextView) view.findViewById(R.id.date_tv);
            this.mSelectAll = (TextView) view.findViewById(R.id.select_all_tv);
            // In a staggered grid the header is set to full span so it covers the whole row
            // instead of one column; under other layout managers the check is skipped.
            if (itemView.getLayoutParams() instanceof StaggeredGridLayoutManager.LayoutParams) {
                ((StaggeredGridLayoutManager.LayoutParams) itemView.getLayoutParams()).setFullSpan(true);
            }
        }
    }
}
