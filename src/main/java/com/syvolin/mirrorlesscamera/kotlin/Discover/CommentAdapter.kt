/*
 * Keeps an in-memory list of comment entries for a RecyclerView, newest first, and binds each one
 * to a CommentItemView through CommentViewHolder with the listener given at construction.
 * setComments replaces the whole list after sorting it by updated time, while addComment puts one
 * entry at the top without sorting.
 */
package com.syvolin.mirrorlesscamera.kotlin.Discover

import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import java.util.Comparator

class CommentAdapter(
    private val listener: OnItemClickListener
) : RecyclerView.Adapter<CommentViewHolder>() {

    private val commentList = arrayListOf<DiscoverInfo.CommentInfo>()

    // Newest comments first.
    private object CommentTimeComparator : Comparator<DiscoverInfo.CommentInfo> {
        override fun compare(o1: DiscoverInfo.CommentInfo, o2: DiscoverInfo.CommentInfo): Int {
            // The arguments are swapped so a larger updatedTime sorts earlier: times 200 and 100
            // end up in the order 200, 100.
            return o2.getComment().updatedTime.compareTo(o1.getComment().updatedTime)
        }
    }

    override fun getItemCount(): Int {
        return commentList.size
    }

    override fun onBindViewHolder(holder: CommentViewHolder, position: Int) {
        val derivedHolder = holder ?: return
        val comment = this.commentList[position]
        derivedHolder.bind(comment, this.listener)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CommentViewHolder {
        return CommentViewHolder(CommentItemView(parent.context))
    }

    fun addComment(commentInfo: DiscoverInfo.CommentInfo) {
        commentList.add(0, commentInfo)
        notifyItemInserted(0)
    }

    fun setComments(commentsInfo: Collection<DiscoverInfo.CommentInfo>) {
        val sortedList = commentsInfo.sortedWith(CommentTimeComparator)
        this.commentList.clear()
        this.commentList.addAll(sortedList)
        notifyDataSetChanged()
    }
}
