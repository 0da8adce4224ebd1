// Stands in for Anko's anko-recyclerview-v7 (org.jetbrains.anko.recyclerview.v7), which is not served:
// the one builder this app calls, making a support-library RecyclerView.
package org.jetbrains.anko.recyclerview.v7

import android.support.v7.widget.RecyclerView
import android.view.ViewManager
import org.jetbrains.anko.builderContext
import org.jetbrains.anko.place

fun ViewManager.recyclerView(init: RecyclerView.() -> Unit): RecyclerView =
    place(RecyclerView(builderContext), init)
