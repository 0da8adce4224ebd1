/*
 * Represents one file cell in the album selection grid, grouped as a section under an
 * AlbumDateHeaderItem. Each holder gets a freshly built AlbumItem view. Binding pushes the file,
 * position and the adapter's select-mode flags into that view. The cell is marked selected only
 * when multi-select is on and the adapter's path-keyed map contains this file's originalPath.
 */
package com.syvolin.mirrorlesscamera.view;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.syvolin.mirrorlesscamera.R;
import com.syvolin.mirrorlesscamera.adapter.AlbumSelectionAdapter;
import com.syvolin.mirrorlesscamera.bean.AlbumFile;

import eu.davidea.viewholders.FlexibleViewHolder;
import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractSectionableItem;

import java.util.List;

public class AlbumSelectItem extends AbstractSectionableItem<AlbumSelectItem.AlbumItemViewHolder, AlbumDateHeaderItem> {

	private AlbumFile albumFile;

	public AlbumSelectItem(AlbumFile albumFile, AlbumDateHeaderItem header) {
		super(header);
		this.albumFile = albumFile;
	}

	public AlbumFile getAlbumFile() {
		return albumFile;
	}

	/**
	 * Identity comparison of the wrapped AlbumFile, the same rule AlbumFileItem uses.
	 */
	@Override
	public boolean equals(Object o) {
		if(o instanceof AlbumSelectItem) {
			AlbumSelectItem inItem = (AlbumSelectItem) o;
			return this.getAlbumFile() == inItem.getAlbumFile();
		}
        return false;
	}

	@Override
	public int getLayoutId() {
		return R.layout.album_item_view;
	}

	@Override
	public AlbumItemViewHolder createViewHolder(FlexibleAdapter adapter, LayoutInflater inflater, ViewGroup parent) {
		// The cell view is constructed in code, so the layout returned by getLayoutId() is not
		// inflated here.
		return new AlbumItemViewHolder(new AlbumItem(parent.getContext()), adapter);
	}

	@Override
	public void bindViewHolder(FlexibleAdapter adapter, AlbumItemViewHolder holder, int position, List payloads) {
		AlbumSelectionAdapter mAdapter = (AlbumSelectionAdapter) adapter;
		AlbumItem itemView = (AlbumItem) holder.itemView;
		itemView.setPosition(position);
		itemView.setAlbumFile(albumFile);
		itemView.setNeedAnim(mAdapter.isSelectMode());
		itemView.setSelectedMode(mAdapter.isMultiSelectMode());
		// The selection flag is written on every bind, and cleared whenever multi-select is off,
		// so a recycled view never keeps a previous cell's selected state.
		if(mAdapter.isMultiSelectMode()) {
			if(mAdapter.getAlbumsByPath().containsKey(albumFile.originalPath)) {
				itemView.setItemSelected(true);
			} else {
				itemView.setItemSelected(false);
			}
		} else {
			itemView.setItemSelected(false);
		}
	}

	public static class AlbumItemViewHolder extends FlexibleViewHolder {
		public AlbumItemViewHolder(View view, FlexibleAdapter adapter) {
			super(view, adapter);
		}
	}
}
