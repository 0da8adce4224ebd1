/*
 * Shows a text message with its title, body and push time. The push time is a numeric string
 * parsed with Long.valueOf and formatted as yyyy/MM/dd HH:mm:ss through DateUtils. Items are equal
 * when their messages have the same id. The holder finds its three text views once and
 * bindViewHolder fills them on every bind.
 */
package com.syvolin.mirrorlesscamera.view;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syvolin.mirrorlesscamera.R;
import com.syvolin.mirrorlesscamera.util.DateUtils;
import com.syvolin.mirrorlesscamera.bean.MessageBean;

import eu.davidea.viewholders.FlexibleViewHolder;
import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;

import java.util.List;

public class MessageTextItem extends AbstractFlexibleItem<MessageTextItem.MessageTextViewHolder> {

    private MessageBean message;

    public MessageTextItem(MessageBean mBean) {
        this.message = mBean;
    }

    @Override
    public boolean equals(Object o) {
        if(o instanceof MessageTextItem) {
            MessageTextItem inItem = (MessageTextItem) o;
            // Matching by id rather than by object lets a freshly built item for the same message
            // equal the one already in the adapter.
            return this.message.id == inItem.message.id;
        }
        return false;
    }

    public MessageBean getMessage() {
        return message;
    }

    @Override
    public int getLayoutId() {
        return R.layout.message_text_type;
    }

    @Override
    public MessageTextViewHolder createViewHolder(FlexibleAdapter adapter, LayoutInflater inflater, ViewGroup parent) {
        return new MessageTextViewHolder(inflater.inflate(getLayoutId(), parent, false), adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, MessageTextViewHolder holder, int position, List payloads) {
        // Long.valueOf throws NumberFormatException when pushTime is not a decimal integer, so a
        // malformed time stops the bind before any text is set.
        String date = DateUtils.formatDate("yyyy/MM/dd HH:mm:ss", Long.valueOf(message.pushTime));
        holder.pushTime.setText(date);

        // title fills the heading view and info fills the body view; both are written on every
        // bind, so recycled rows show no stale text.
        holder.title.setText(message.title);
        holder.content.setText(message.info);
    }


    static class MessageTextViewHolder extends FlexibleViewHolder {
        public TextView title;
        public TextView content;
        public TextView pushTime;

        public MessageTextViewHolder(View view, FlexibleAdapter adapter) {
            // The extra true argument enables the sticky-header flag of FlexibleViewHolder for
            // this holder.
            super(view, adapter, true);
            title = (TextView) view.findViewById(R.id.message_title);
            content = (TextView) view.findViewById(R.id.message_content);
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
        return "ImageMessageItem[" + "id=" + message.toString() + "]";
    }
}
