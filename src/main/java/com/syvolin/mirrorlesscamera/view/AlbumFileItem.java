/*
 * Wraps one AlbumFile as a FlexibleAdapter item whose view holder adds nothing to
 * FlexibleViewHolder.
 */
package com.syvolin.mirrorlesscamera.view;

import android.view.View;

import com.syvolin.mirrorlesscamera.bean.AlbumFile;

import eu.davidea.viewholders.FlexibleViewHolder;
import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;

public class AlbumFileItem extends AbstractFlexibleItem<AlbumFileItem.AlbumFileViewHolder> {

	private AlbumFile albumFile;

	public AlbumFileItem(AlbumFile albumFile) {
		this.albumFile = albumFile;
	}

	public AlbumFile getAlbumFile() {
		return albumFile;
	}

	public void setAlbumFile(AlbumFile albumFile) {
		this.albumFile = albumFile;
	}

	@Override
	public boolean equals(Object o) {
		if(o instanceof AlbumFileItem) {
			AlbumFileItem inItem = (AlbumFileItem) o;
			// Reference comparison, not equals(), so two items match only when they share the same
			// AlbumFile instance; a reloaded copy of the same file counts as a different item.
			return this.albumFile == inItem.albumFile;
		}
		return false;
	}

	public static class AlbumFileViewHolder extends FlexibleViewHolder {
		public AlbumFileViewHolder(View view, FlexibleAdapter adapter) {
			super(view, adapter);
		}
	}
}
