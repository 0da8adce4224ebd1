/*
 * Debug logging helpers that return their value unchanged, plus a TextView helper that puts a
 * drawable above the text.
 */
package com.syvolin.mirrorlesscamera.share

import android.support.v4.content.ContextCompat
import android.util.Log
import android.widget.TextView

fun <T> logValue(value: T, msg: String): T {
    Log.d("KLG", "$msg$value")
    return value
}

/**
 * The JVM name keeps this from clashing with the two-argument overload, which compiles to the same
 * static signature.
 */
@JvmName("logReceiverValue") fun <T> T.logValue(msg: String): T = logValue(this, msg)

fun TextView.setTopDrawable(drawableId: Int) {
    // Bounds must be set because setCompoundDrawables draws with them. !! throws if the id yields
    // no drawable, and the other three sides are cleared.
    ContextCompat.getDrawable(context, drawableId)!!.apply {
        setBounds(0, 0, intrinsicWidth, intrinsicHeight)
        setCompoundDrawables(null, this, null, null)
    }
}
