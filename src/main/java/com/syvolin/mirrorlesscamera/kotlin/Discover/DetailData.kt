/*
 * Holds one detail record with title, content, author, read and comment counts, three icon URLs
 * and create and update data; @Keep guards it against shrinking.
 */
package com.syvolin.mirrorlesscamera.kotlin.Discover

import android.support.annotation.Keep

@Keep
data class DetailData(
    val id: Int,
    val title: String,
    val content: String,
    val createdBy: Int,
    val createdByName: String,
    val createdTime: Long,
    val readCnt: Int,
    val commentCnt: Int,
    val createdByIcon: String,
    val iconUrl1: String,
    val iconUrl2: String,
    val iconUrl3: String,
    val status: String,
    val updatedBy: Int,
    val updatedTime: Long
)
