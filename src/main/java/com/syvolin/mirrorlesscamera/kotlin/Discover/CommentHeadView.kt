/*
 * Builds the comment section header in code with Anko: a gray outer view holds a white
 * RelativeLayout with the hot_comments label on the left, a count label on the right and a 1dp
 * divider along the bottom. Nothing is bound through bindItem; the count arrives only through
 * setCommentCount, which reaches the right-hand label through tvComments.
 */
package com.syvolin.mirrorlesscamera.kotlin.Discover

import android.content.Context
import android.support.v4.content.ContextCompat
import android.util.TypedValue
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import com.syvolin.mirrorlesscamera.R
import org.jetbrains.anko.*

class CommentHeadView(ctx: Context): DiscoverBaseView(ctx) {
   // Assigned at the end of init, so setCommentCount can reach the label only after construction
   // has finished.
   private lateinit var tvComments: TextView

   init {
      setBackgroundColor(ContextCompat.getColor(ctx, R.color.gray))
      relativeLayout {
         backgroundColor = ContextCompat.getColor(context, R.color.white)

         textView {
            textResource = R.string.hot_comments
            textColor = ContextCompat.getColor(context, R.color.black80)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
         }.lparams {
            width = wrapContent
            height = wrapContent
            addRule(RelativeLayout.ALIGN_PARENT_LEFT)
            leftMargin = dip(10)
            bottomMargin = dip(10)
            topMargin = dip(11)
            addRule(RelativeLayout.CENTER_VERTICAL)
         }

         val commentCount = textView {
            textColor = ContextCompat.getColor(context, R.color.black80)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
         }.lparams {
            width = wrapContent
            height = wrapContent
            addRule(RelativeLayout.ALIGN_PARENT_END)
            topMargin = dip(11)
            bottomMargin = dip(11)
            rightMargin = dip(10)
            addRule(RelativeLayout.CENTER_VERTICAL)
         }

         view {
            setBackgroundColor(ContextCompat.getColor(context, R.color.black10))
         }.lparams {
            width = matchParent
            height = dip(1)
            addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
            leftMargin = dip(10)
            rightMargin = dip(10)
         }

         tvComments = commentCount
      }
   }

   override fun bindItem(data: DiscoverInfo) {
   }

   fun setCommentCount(cnt: Int) {
      // Only switches the view to visible; a count of zero or less leaves visibility as it was, so
      // a hidden header stays hidden.
      if (cnt > 0) {
         visibility = View.VISIBLE
      }

      // The comments_count resource is filled in with cnt, so a count of 5 is inserted into that
      // template.
      val s = String.format(context.getString(R.string.comments_count, cnt))
      tvComments.text = s
   }
}
