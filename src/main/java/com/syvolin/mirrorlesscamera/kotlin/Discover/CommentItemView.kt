/*
 * Builds and fills one comment row in code: a circular avatar, a bold name, a date on the right
 * edge and the content below the name, inside a RelativeLayout. setData stores the click listener,
 * then bindItem reads each field through the CommentDataKt accessors, loads the avatar with Fresco
 * and sets the texts. The click listeners look up owner.listener only when tapped, so they use the
 * most recently stored listener, and taps do nothing while it is null.
 */
package com.syvolin.mirrorlesscamera.kotlin.Discover

import android.content.Context
import android.net.Uri
import android.support.v4.content.ContextCompat
import android.util.TypedValue
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.generic.GenericDraweeHierarchy
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder
import com.facebook.drawee.generic.RoundingParams
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.syvolin.mirrorlesscamera.R
import com.syvolin.mirrorlesscamera.share.logValue
import org.jetbrains.anko.alignParentRight
import org.jetbrains.anko.alignParentTop
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.below
import org.jetbrains.anko.dip
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.rightOf
import org.jetbrains.anko.sameLeft
import org.jetbrains.anko.sameTop
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.wrapContent

class CommentItemView(
    ctx: Context
) : DiscoverBaseView(ctx) {

    private lateinit var imgIcon: SimpleDraweeView
    private lateinit var tvName: TextView
    private lateinit var tvDate: TextView
    private lateinit var tvContent: TextView

    /**
     * Set by setData and null until then; every click path checks it for null before calling it.
     */
    private var listener: OnItemClickListener? = null

    /**
     * imgIcon is built with this hierarchy, so it shows the placeholder portrait, cropped to a
     * circle, until an image arrives.
     */
    private val defaultHierarchy: GenericDraweeHierarchy = GenericDraweeHierarchyBuilder(ctx.resources)
        .setPlaceholderImage(R.drawable.default_user_portrait)
        .setRoundingParams(RoundingParams.asCircle())
        .build()

    init {
        relativeLayout {
            backgroundColor = ContextCompat.getColor(context, R.color.white)
            imgIcon = SimpleDraweeView(context, defaultHierarchy).apply {
                // Ids are generated because the rightOf and sameTop rules below need an anchor id;
                // tvDate and tvContent are never anchors and get none.
                id = View.generateViewId()
                layoutParams = RelativeLayout.LayoutParams(dip(35), dip(35)).apply {
                    topMargin = dip(25)
                    leftMargin = dip(20)
                    alignParentTop()
                }
                this@relativeLayout.addView(this)
            }

            tvName = textView {
                id = View.generateViewId()
                textColor = ContextCompat.getColor(context, R.color.black80)
                paint.isFakeBoldText = true
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
            }.lparams(width = wrapContent, height = wrapContent) {
                // The name starts 8dp right of the 35dp avatar and 2dp below the avatar's top,
                // which is 25 + 2 = 27dp from the row top.
                rightOf(imgIcon)
                sameTop(imgIcon)
                topMargin = dip(2)
                leftMargin = dip(8)
            }
            tvDate = textView {
                textColor = ContextCompat.getColor(context, R.color.black60)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f)
            }.lparams(width = wrapContent, height = wrapContent) {
                // Shares the name's top edge and sits 20dp in from the right edge.
                sameTop(tvName)
                alignParentRight()
                rightMargin = dip(20)
            }
            tvContent = textView {
                textColor = ContextCompat.getColor(context, R.color.black80)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
            }.lparams(width = matchParent, height = wrapContent) {
                topMargin = dip(6)
                rightMargin = dip(20)
                sameLeft(tvName)
                below(tvName)
            }
        }
    }

    /**
     * Reports a tap on the name as the comment entry plus the tapped TextView; the date and
     * content classes below do the same for their views.
     */
    private class CommentNameClickListener(
        private val target: TextView,
        private val text: String,
        private val commentInfo: DiscoverInfo.CommentInfo,
        private val owner: CommentItemView,
        private val data: DiscoverInfo
    ) : View.OnClickListener {
        override fun onClick(view: View?) {
            val listener = owner.listener ?: return
            listener.onClick(commentInfo, target)
        }
    }

    private class CommentDateClickListener(
        private val target: TextView,
        private val text: String,
        private val commentInfo: DiscoverInfo.CommentInfo,
        private val owner: CommentItemView,
        private val data: DiscoverInfo
    ) : View.OnClickListener {
        override fun onClick(view: View?) {
            val listener = owner.listener ?: return
            listener.onClick(commentInfo, target)
        }
    }

    private class CommentContentClickListener(
        private val target: TextView,
        private val text: String,
        private val commentInfo: DiscoverInfo.CommentInfo,
        private val owner: CommentItemView,
        private val data: DiscoverInfo
    ) : View.OnClickListener {
        override fun onClick(view: View?) {
            val listener = owner.listener ?: return
            listener.onClick(commentInfo, target)
        }
    }

    override fun bindItem(data: DiscoverInfo) {
        // Hard cast: anything other than CommentInfo throws ClassCastException here, before the
        // accessors' own checks run.
        val commentInfo = data as DiscoverInfo.CommentInfo
        // Only non-null fields update their view, so a reused row keeps the previous text, image
        // and listener for any field that comes back null.
        getReplyIcon(data)?.also {
            // Inside this lambda `it` is the clicked View, not the icon string, so a tap anywhere
            // on the row reports data with this view; this row listener is installed only when an
            // icon is present.
            setOnClickListener { listener?.onClick(data, it) }
            // The request URI is parsed from the icon string after logValue tags it;
            // setAutoPlayAnimations starts animated images as soon as they load.
            val ctrl = Fresco.newDraweeControllerBuilder()
                .setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(it.logValue("---cell icon: ")))
                    .build())
                .setAutoPlayAnimations(true).build()
            imgIcon.controller = ctrl
        }
        getReplyName(data)?.also {
            tvName.text = it.logValue("---cell title: ")
            tvName.setOnClickListener(CommentNameClickListener(tvName, it, commentInfo, this, data))
        }
        getUpdatedDate(data)?.also {
            tvDate.text = it.logValue("---cell subtitle: ")
            tvDate.setOnClickListener(CommentDateClickListener(tvDate, it, commentInfo, this, data))
        }
        getContent(data)?.also {
            tvContent.text = it.logValue("---cell content: ")
            tvContent.setOnClickListener(CommentContentClickListener(tvContent, it, commentInfo, this, data))
        }
    }

    /**
     * Entry point for the holder: it stores the listener and then binds, replacing any listener
     * from an earlier bind.
     */
    fun setData(data: DiscoverInfo, listener: OnItemClickListener) {
        this.listener = listener
        bindItem(data)
    }
}
