/*
 * Builds a new view for a CellType: TextHead, WebContent and CommentHead each get their own
 * DiscoverBaseView subclass, and any other type is passed to fail.
 */
package com.syvolin.mirrorlesscamera.kotlin.Discover

import android.content.Context
import com.syvolin.mirrorlesscamera.share.fail

class CellViewFactory {
   companion object {
      fun create(type: CellType, ctx: Context): DiscoverBaseView =
              when (type) {
                 CellType.TextHead -> DiscoverItemView(ctx)
                 CellType.WebContent -> WebPageView(ctx)
                 CellType.CommentHead -> CommentHeadView(ctx)
                 else -> fail("")
              }
   }
}
