/*
 * Provides a load-more footer row for a FlexibleAdapter list. It inflates a fixed layout and binds
 * nothing, so the row looks the same at any position.
 */
package com.syvolin.mirrorlesscamera.view;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.syvolin.mirrorlesscamera.R;

import eu.davidea.viewholders.FlexibleViewHolder;
import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;

import java.util.List;

/**
 * “加载更多”条目
 */
public class LoadMoreItem extends AbstractFlexibleItem<LoadMoreItem.LoadMoreViewHolder> {
	@Override
	public int getLayoutId() {
		return R.layout.item_load_more;
	}

	/**
	 * Identity equality makes every instance distinct, so the adapter can only find or remove the
	 * exact instance that was added.
	 */
	@Override
	public boolean equals(Object o) {
		return this == o;
	}

	@Override
	public LoadMoreViewHolder createViewHolder(FlexibleAdapter adapter, LayoutInflater inflater, ViewGroup parent) {
		return new LoadMoreViewHolder(inflater.inflate(getLayoutId(), parent, false), adapter);
	}

	@Override
	public void bindViewHolder(FlexibleAdapter adapter, LoadMoreViewHolder holder, int position, List payloads) {
	}

	public static class LoadMoreViewHolder extends FlexibleViewHolder {
		public LoadMoreViewHolder(View view, FlexibleAdapter adapter) {
			super(view, adapter);
		}
	}
}
