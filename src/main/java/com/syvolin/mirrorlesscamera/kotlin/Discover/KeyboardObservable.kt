/*
 * Turns soft keyboard visibility into an RxJava Observable of Booleans by attaching a
 * KeyboardStateListener to the activity's content root for as long as the subscription lives.
 */
package com.syvolin.mirrorlesscamera.kotlin.Discover

import android.view.View
import android.view.ViewGroup
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe

/**
 * @Desc 软键盘监听器
 */
class KeyboardObservable(private val view: View): ObservableOnSubscribe<Boolean> {
    override fun subscribe(e: ObservableEmitter<Boolean>) {
        val content = view.rootView.findViewById<View>(android.R.id.content) as ViewGroup
        // A content view must already be set; with no child here, the calls that follow fail.
        val rootView = content.getChildAt(0)
        val rootViewListener = KeyboardStateListener(rootView, e)
        val vto = rootView.viewTreeObserver
        vto.addOnGlobalLayoutListener(rootViewListener)
        e.setCancellable { rootView.viewTreeObserver.removeOnGlobalLayoutListener(rootViewListener) }
    }
}
