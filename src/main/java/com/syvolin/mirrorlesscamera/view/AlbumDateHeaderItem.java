/*
 * Supplies the sticky date header row for the album selection grid in a FlexibleAdapter list. The
 * item holds a date string and inflates its header layout. On binding it shows the date and a
 * select-all toggle. The toggle's visibility and text come from the hosting
 * AlbumSelectionAdapter's mode flags and its per-position checked-state map. The view holder
 * stretches the header across every column when the list uses a staggered grid.
 */
package com.syvolin.mirrorlesscamera.view;

import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syvolin.mirrorlesscamera.R;
import com.syvolin.mirrorlesscamera.adapter.AlbumSelectionAdapter;

import eu.davidea.viewholders.FlexibleViewHolder;
import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractHeaderItem;

import java.util.List;

public class AlbumDateHeaderItem extends AbstractHeaderItem<AlbumDateHeaderItem.AlbumDateHeaderViewHolder> {

	private String date;

	/**
	 * Two headers are equal when their date strings match, so headers built separately for the
	 * same date count as one. The receiver's date must be set, or getDate().equals throws
	 * NullPointerException.
	 */
	@Override
	public boolean equals(Object o) {
		if(o instanceof AlbumDateHeaderItem) {
			AlbumDateHeaderItem inItem = (AlbumDateHeaderItem) o;
			return this.getDate().equals(inItem.getDate());
		}
		return false;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	@Override
	public int getLayoutId() {
		return R.layout.album_sticky_date_header;
	}

	@Override
	public AlbumDateHeaderViewHolder createViewHolder(FlexibleAdapter adapter, LayoutInflater inflater, ViewGroup parent) {
		return new AlbumDateHeaderViewHolder(inflater.inflate(R.layout.album_sticky_date_header, parent, false), adapter);
	}

	/**
	 * The adapter must be an AlbumSelectionAdapter; any other adapter makes this cast throw
	 * ClassCastException.
	 */
	@Override
	public void bindViewHolder(final FlexibleAdapter adapter, final AlbumDateHeaderViewHolder holder, final int position, List payloads) {
		AlbumSelectionAdapter mAdapter = (AlbumSelectionAdapter) adapter;
		holder.dateText.setText(getDate());
		holder.selectAllText.setVisibility(mAdapter.isMultiSelectMode() && mAdapter.isCheckEnabled() ? View.VISIBLE : View.GONE);
		// The checked-state map is keyed by adapter position, and a missing key and a false value
		// both lead to the select-all label. Example: position 7 with no entry shows the
		// select-all text, unselected.
		if(mAdapter.getCheckedStates().containsKey(position) && (Boolean) mAdapter.getCheckedStates().get(position)) {
			holder.selectAllText.setSelected(true);
			holder.selectAllText.setText(mAdapter.getContext().getString(R.string.album_unselect_all));
		} else {
			holder.selectAllText.setSelected(false);
			holder.selectAllText.setText(mAdapter.getContext().getString(R.string.album_select_all));
		}
	}

	public static class AlbumDateHeaderViewHolder extends FlexibleViewHolder {

		public TextView dateText;
		public TextView selectAllText;

		public AlbumDateHeaderViewHolder(View view, FlexibleAdapter adapter) {
			super(view, adapter, true);
			dateText = (TextView) view.findViewById(R.id.date_tv);
			selectAllText = (TextView) view.findViewById(R.id.select_all_tv);
			// Only staggered-grid layout params can span every column; under any other layout
			// manager the header keeps its normal params.
			if(itemView.getLayoutParams() instanceof StaggeredGridLayoutManager.LayoutParams) {
				StaggeredGridLayoutManager.LayoutParams layoutParams = (StaggeredGridLayoutManager.LayoutParams) itemView.getLayoutParams();
				layoutParams.setFullSpan(true);
			}
		}
	}
}
