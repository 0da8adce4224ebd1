/*
 * Wraps a CommentItemView as a RecyclerView row and forwards each bind's item and click listener
 * to the view's setData.
 */
package com.syvolin.mirrorlesscamera.kotlin.Discover

import android.support.v7.widget.RecyclerView

class CommentViewHolder(commentItemView: CommentItemView) : RecyclerView.ViewHolder(commentItemView) {
    private val commentItemView = commentItemView

    fun bind(info: DiscoverInfo, listener: OnItemClickListener) {
        commentItemView.setData(info, listener)
    }
}
