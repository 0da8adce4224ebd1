/*
 * Stacks a web content cell, a comment header and a RecyclerView of comments in one vertical
 * LinearLayout inside a ScrollView, so the page scrolls as a single unit. Callers fill it with
 * bindWebCell and loadComments; addComment then inserts new entries at the top of the list, and
 * scrollToBottom scrolls to the web cell's content height.
 */
package com.syvolin.mirrorlesscamera.kotlin.Discover

import android.content.Context
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import com.syvolin.mirrorlesscamera.R
import com.syvolin.mirrorlesscamera.share.logValue
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.dip
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.recyclerview.v7.recyclerView
import org.jetbrains.anko.wrapContent

class CommentListView(
    context: Context
) : ScrollView(context) {

    private lateinit var recyclerView: RecyclerView

    /**
     * The cast expects the factory to return a WebPageView for CellType.WebContent; any other type
     * throws ClassCastException.
     */
    private val webCell: WebPageView =
        CellViewFactory.create(CellType.WebContent, context) as WebPageView
    private val commentHead: CommentHeadView =
        CellViewFactory.create(CellType.CommentHead, context) as CommentHeadView

    /**
     * Comment taps go to a listener whose onClick is empty, so rows in this view ignore clicks.
     */
    private val adapter: CommentAdapter = CommentAdapter(NoOpCommentListener())

    private class NoOpCommentListener : OnItemClickListener {
        override fun onClick(info: DiscoverInfo, view: View) {
        }
    }

    init {
        // This LinearLayout is the ScrollView's single child, which ScrollView requires; any
        // further views belong inside it.
        linearLayout {
            orientation = LinearLayout.VERTICAL
            addView(webCell)
            addView(commentHead)
            // Starts INVISIBLE, which keeps its space in the layout; this class never sets it to
            // visible.
            commentHead.visibility = INVISIBLE
            commentHead.lparams(width = matchParent, height = wrapContent) {
                topMargin = dip(8)
            }
            frameLayout {
                backgroundColor = ContextCompat.getColor(context, R.color.white)
                this@CommentListView.recyclerView = recyclerView {
                    adapter = this@CommentListView.adapter
                    // Nested scrolling is off and the height is wrap_content, so the outer
                    // ScrollView handles the scrolling instead of the RecyclerView.
                    isNestedScrollingEnabled = false
                    layoutManager = LinearLayoutManager(context,
                        LinearLayoutManager.VERTICAL,
                        false)
                    layoutParams = FrameLayout.LayoutParams(matchParent, wrapContent).apply {
                        bottomMargin = dip(24)
                    }
                }
            }.lparams(width = matchParent, height = wrapContent) {
            }
        }
    }

    fun scrollToBottom() {
        // The scroll runs 500 ms later on the UI thread, so contentHeight is read then rather than
        // at call time; that height is the target y.
        this.postDelayed(
            {
                this.smoothScrollTo(0, webCell.contentHeight.logValue("--->> rcy top: "))
            },
            500L)
    }

    fun addComment(data: DiscoverInfo.CommentInfo) {
        adapter.addComment(data)
    }

    fun bindWebCell(data: DiscoverInfo, webCellListener: WebPageCallback) {
        webCell.load(data, webCellListener)
    }

    /**
     * The header gets count exactly as passed; it is not derived from the size of data.
     */
    fun loadComments(count: Int, data: Collection<DiscoverInfo.CommentInfo>) {
        commentHead.setCommentCount(count)
        adapter.setComments(data)
    }
}
