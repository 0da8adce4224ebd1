/*
 * Shows an image message. Binding formats the message's push time, a numeric string parsed with
 * Long.valueOf, as yyyy/MM/dd HH:mm:ss through DateUtils, and loads the message's media URL into a
 * Fresco view. Items are equal when their messages have the same id.
 */
package com.syvolin.mirrorlesscamera.view;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.syvolin.mirrorlesscamera.R;
import com.syvolin.mirrorlesscamera.util.DateUtils;
import com.syvolin.mirrorlesscamera.bean.MessageBean;

import eu.davidea.viewholders.FlexibleViewHolder;
import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;

import java.util.List;

public class MessageImageItem extends AbstractFlexibleItem<MessageImageItem.MessageImageViewHolder> {

	private MessageBean message;

	public MessageImageItem(MessageBean mBean) {
		this.message = mBean;
	}

	@Override
	public boolean equals(Object o) {
		if(o instanceof MessageImageItem) {
			MessageImageItem inItem = (MessageImageItem) o;
			// Equality goes by message id, so an item wrapping a different MessageBean object with
			// the same id still matches.
			return this.message.id == inItem.message.id;
		}
		return false;
	}

	public MessageBean getMessage() {
		return message;
	}

	@Override
	public int getLayoutId() {
		return R.layout.message_image_type;
	}

	@Override
	public MessageImageViewHolder createViewHolder(FlexibleAdapter adapter, LayoutInflater inflater, ViewGroup parent) {
		return new MessageImageViewHolder(inflater.inflate(getLayoutId(), parent, false), adapter);
	}

	@Override
	public void bindViewHolder(FlexibleAdapter adapter, MessageImageViewHolder holder, int position, List payloads) {
		// Long.valueOf throws NumberFormatException when pushTime is not a decimal integer, for
		// example an empty string.
		String date = DateUtils.formatDate("yyyy/MM/dd HH:mm:ss", Long.valueOf(message.pushTime));
		holder.pushTime.setText(date);

		holder.image.setImageURI(message.mediaUrl);
	}


	static class MessageImageViewHolder extends FlexibleViewHolder {
		public TextView pushTime;
		public SimpleDraweeView image;

		public MessageImageViewHolder(View view, FlexibleAdapter adapter) {
			// The extra true argument enables the sticky-header flag of FlexibleViewHolder for
			// this holder.
			super(view, adapter, true);
			image = (SimpleDraweeView) view.findViewById(R.id.message_image);
			pushTime = (TextView) view.findViewById(R.id.message_push_time);
		}

		/**
		 * Delegates to FlexibleViewHolder's click handling without adding anything.
		 */
		@Override
		public void onClick(View view) {
			super.onClick(view);
		}
	}

	@Override
	public String toString() {
		// The debug text embeds the whole message through its own toString().
		return "ImageMessageItem[" + "id=" + message.toString() + "]";
	}
}
