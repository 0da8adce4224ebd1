/*
 * Callback that receives the clicked item's DiscoverInfo together with the View that was tapped.
 */
package com.syvolin.mirrorlesscamera.kotlin.Discover

import android.view.View

interface OnItemClickListener {
   fun onClick(info: DiscoverInfo, view: View)
}
