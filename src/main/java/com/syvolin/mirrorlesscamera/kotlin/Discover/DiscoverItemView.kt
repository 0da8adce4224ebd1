/*
 * Builds one discover list row in code: a title, then below it a 40dp row with a round avatar
 * beside a column holding name and description. The init block creates the views and fills the
 * lateinit fields, and bindItem later writes a detail item's title, author name, content and
 * avatar into them. bindItem needs a DiscoverInfo.DetailInfo with non-null detailData: any other
 * subtype fails the cast, and null detailData throws.
 */
package com.syvolin.mirrorlesscamera.kotlin.Discover

import android.content.Context
import android.net.Uri
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder
import com.facebook.drawee.generic.RoundingParams
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.syvolin.mirrorlesscamera.R
import com.syvolin.mirrorlesscamera.share.logValue
import org.jetbrains.anko.below
import org.jetbrains.anko.dip
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.wrapContent

class DiscoverItemView(ctx: Context) : DiscoverBaseView(ctx) {

    private lateinit var tvTitle: TextView

    private lateinit var imgIcon: SimpleDraweeView

    private lateinit var tvName: TextView

    private lateinit var tvDescription: TextView

    /**
     * Built once per row and handed to the avatar in init. It must stay declared above the init
     * block, because Kotlin runs property initializers and init blocks in source order and init
     * reads it.
     */
    private val hierarchy  = GenericDraweeHierarchyBuilder(ctx.resources).setPlaceholderImage(R.drawable.home_tab_bar_camera_disconnected).setRoundingParams(RoundingParams.asCircle()).build()

    override fun bindItem(data: DiscoverInfo) {
        val detailData = (data as DiscoverInfo.DetailInfo).detailData!!

        tvTitle.text = detailData.title
        tvName.text = detailData.createdByName
        tvDescription.text = detailData.content
        // Each bind sets a new controller, replacing the previous avatar request on a reused row.
        // The URI string comes from getReplyIcon2 and passes through logValue with a label before
        // parsing, and animated images start playing by themselves.
        imgIcon.controller = Fresco
                .newDraweeControllerBuilder()
                .setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse( (getReplyIcon2(data)).logValue("---cell icon: "))  ).build())
                .setAutoPlayAnimations(true)
                .build()

    }

    init {

        relativeLayout {
            tvTitle=textView {
                // The generated id lets the avatar row's below(tvTitle) rule find this view, since
                // a RelativeLayout rule can only anchor to a view that has an id.
                id=View.generateViewId()
                textColor=resources.getColor(R.color.black_text_color)
                textSize=20f
            }.lparams(width = wrapContent, height = wrapContent){
                leftMargin=dip(13)
                topMargin=dip(20)
            }


            linearLayout {
                orientation=LinearLayout.HORIZONTAL
                gravity=Gravity.CENTER_VERTICAL
                //头像
                imgIcon= SimpleDraweeView(context, hierarchy).apply {
                    // 40dp square, matching the 40dp height of its row.
                    layoutParams = LinearLayout.LayoutParams(dip(40), dip(40))
                }.also { addView(it) }
                linearLayout {
                      orientation=LinearLayout.VERTICAL
                      gravity=Gravity.CENTER

                    //姓名
                    tvName=textView {
                        textColor=resources.getColor(R.color.black_text_color)
                        textSize=14f
                    }.lparams(width = wrapContent,height = wrapContent)


                    //描述
                    tvDescription=textView {
                        textColor=resources.getColor(R.color.black_text_color)
                        textSize=10f
                    }.lparams(width = wrapContent,height = wrapContent){
                        topMargin=dip(2)
                    }

                }.lparams(width = wrapContent,height = matchParent)
            }.lparams(width = matchParent,height = dip(40)){
                below(tvTitle)
                topMargin=dip(20)
                leftMargin=dip(13)
            }
        }
    }


}
