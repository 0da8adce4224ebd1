/*
 * Emits true or false on every global layout pass, depending on whether the window's hidden height
 * exceeds 200dp.
 */
package com.syvolin.mirrorlesscamera.kotlin.Discover

import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver
import io.reactivex.ObservableEmitter

/**
 * @Desc 软键盘状态
 */
class KeyboardStateListener(private val rootView: View, private val subscriber: ObservableEmitter<in Boolean>): ViewTreeObserver.OnGlobalLayoutListener {

    private val density = rootView.resources.displayMetrics.density

    override fun onGlobalLayout() {
        val rect = Rect()
        rootView.getWindowVisibleDisplayFrame(rect)
        val rootView = rootView.rootView
        val rootHeight = rootView.height
        val keyboardHeight = rootHeight - rect.height()
        var isShow: Boolean
        // For example, density 3 gives a 600px threshold; a 2400px root with a 1500px visible
        // frame hides 900px, so true. The same value repeats on each layout pass.
        isShow = keyboardHeight > 200 * density
        subscriber.onNext(isShow)
    }
}
