/*
 * Abstract FrameLayout whose subclasses each render one DiscoverInfo item through bindItem.
 */
package com.syvolin.mirrorlesscamera.kotlin.Discover

import android.content.Context
import android.widget.FrameLayout

abstract class DiscoverBaseView(ctx: Context):FrameLayout(ctx) {
    protected abstract fun bindItem(item: DiscoverInfo)
}
