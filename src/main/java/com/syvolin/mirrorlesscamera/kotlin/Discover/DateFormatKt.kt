/*
 * Formats epoch milliseconds as yyyy-MM-dd in the default time zone; for example, 0L gives
 * 1970-01-01 under UTC.
 */
package com.syvolin.mirrorlesscamera.kotlin.Discover

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

fun Long.formatDate(): String {
    val ca = Calendar.getInstance()
    ca.timeInMillis = this

    val mDateTime = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
    return mDateTime.format(ca.time)
}
