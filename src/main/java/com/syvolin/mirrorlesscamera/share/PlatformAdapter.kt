/*
 * Shows each entry of a PlatformList as a clickable text-and-icon cell. onCreateViewHolder builds
 * a styled TextView wrapped in a PlatformViewHolder, onBindViewHolder fills it from the list entry
 * at that position, and the item count follows the list's size.
 */
package com.syvolin.mirrorlesscamera.share

import android.graphics.Color
import android.support.v7.widget.RecyclerView
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView
import com.syvolin.mirrorlesscamera.R
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.dip
import org.jetbrains.anko.textColor
import org.jetbrains.anko.wrapContent

class PlatformAdapter(private val list: PlatformList, private val listener: ItemClickListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    init {
        // Hands this adapter to the list during construction, before RecyclerView asks for any
        // rows.
        list.bindAdapter(this)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because every holder comes from createPlatformHolder.
        bindPlatformHolder(holder as PlatformViewHolder?, position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return createPlatformHolder(parent, viewType)
    }

    override fun getItemCount() = list.size

    /**
     * viewType is ignored, so every row gets the same view. dip converts 10 dp to pixels for the
     * screen's density.
     */
    fun createPlatformHolder(parent: ViewGroup?, viewType: Int) =
            PlatformViewHolder(TextView(parent?.context).apply {
                gravity = Gravity.CENTER
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
                textColor = Color.BLACK
                layoutParams = ViewGroup.LayoutParams(wrapContent, wrapContent)
                setPadding(dip(10), dip(10), dip(10), dip(10))
                compoundDrawablePadding = dip(10)
                backgroundResource = R.drawable.platform_item_bg
            }, listener)

    fun bindPlatformHolder(holder: PlatformViewHolder?, position: Int) {
        holder?.bind(list[position])
    }

}
