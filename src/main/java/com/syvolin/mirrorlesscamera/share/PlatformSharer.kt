/*
 * Contract every share target implements to send a ShareInfo, given a Context and a ShareSDK
 * result listener.
 */
package com.syvolin.mirrorlesscamera.share

import android.content.Context

import cn.sharesdk.framework.PlatformActionListener

/**
 * 分享时The action执行
 */
interface PlatformSharer {
    fun doShare(ctx: Context, info: ShareInfo, listener: PlatformActionListener)
}
