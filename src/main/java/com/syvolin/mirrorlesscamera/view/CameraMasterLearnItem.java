/*
 * Presents one master-learn entry, held as a string map, as a selectable cell built from a
 * CameraMasterLearnViewItem. Binding hands the map to that view and copies selection state from
 * the adapter. Animation follows SelectModeAdapter.isSelectMode(), select mode follows the
 * FlexibleAdapter mode, and the checked flag follows whether this position is among the adapter's
 * selected positions. Equality is by identity of the map.
 */
package com.syvolin.mirrorlesscamera.view;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.syvolin.mirrorlesscamera.R;
import com.syvolin.mirrorlesscamera.adapter.SelectModeAdapter;

import eu.davidea.viewholders.FlexibleViewHolder;
import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;

import java.util.List;
import java.util.Map;

public class CameraMasterLearnItem extends AbstractFlexibleItem<CameraMasterLearnItem.CameraMasterLearnViewHolder> {

	private Map<String, String> masterLearn;

	public CameraMasterLearnItem(Map<String, String> pic) {
		this.masterLearn = pic;
	}

	public Map<String, String> getMasterLearn() {
		return masterLearn;
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof CameraMasterLearnItem) {
			CameraMasterLearnItem inItem = (CameraMasterLearnItem) o;
			return inItem.getMasterLearn() == getMasterLearn();
		}
        return false;
	}

	@Override
	public int getLayoutId() {
		return R.layout.item_camera_master_learn;
	}

	@Override
	public CameraMasterLearnViewHolder createViewHolder(
			FlexibleAdapter adapter, LayoutInflater inflater, ViewGroup parent) {
		return new CameraMasterLearnViewHolder(new CameraMasterLearnViewItem(parent.getContext()), adapter);
	}

	@Override
	public void bindViewHolder(FlexibleAdapter adapter,
			CameraMasterLearnViewHolder holder, int position, List payloads) {
		// The hosting adapter must be a SelectModeAdapter, or this cast throws.
		SelectModeAdapter mAdapter = (SelectModeAdapter) adapter;
		CameraMasterLearnViewItem itemView = (CameraMasterLearnViewItem) holder.itemView;
		itemView.setMasterLearn(masterLearn);
		itemView.setNeedAnim(mAdapter.isSelectMode());
		// mode 2: multi selection
		itemView.setSelectMode(adapter.getMode() == 2);
		// The flag is written as true or false on each bind, so a recycled view is reset to this
		// position's state.
		itemView.setItemSelected(adapter.getSelectedPositions().contains(position));
	}

	public class CameraMasterLearnViewHolder extends FlexibleViewHolder {

		public CameraMasterLearnViewHolder(View view, FlexibleAdapter adapter) {
			super(view, adapter);
		}
	}
}
