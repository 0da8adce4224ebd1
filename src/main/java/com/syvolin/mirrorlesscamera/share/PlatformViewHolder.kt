/*
 * Holds one platform cell and fills its label and top icon from each bound item.
 */
package com.syvolin.mirrorlesscamera.share

import android.support.v7.widget.RecyclerView
import android.widget.TextView
import org.jetbrains.anko.textResource

class PlatformViewHolder(private val platformView: TextView, val listener: ItemClickListener) : RecyclerView.ViewHolder(platformView) {
    fun bind(item: PlatformItem) {
        platformView.textResource = item.name
        platformView.setTopDrawable(item.previewId)
        // Setting the listener on every bind keeps clicks tied to the item currently shown.
        platformView.setOnClickListener {
            listener.onClick(item)
        }
    }
}
