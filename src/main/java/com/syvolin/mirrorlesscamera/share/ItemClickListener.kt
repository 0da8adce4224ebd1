/*
 * Callback that receives a PlatformItem; ShareDialog implements it to start sharing to that item's
 * platform.
 */
package com.syvolin.mirrorlesscamera.share

interface ItemClickListener {
    fun onClick(item: PlatformItem)

}
