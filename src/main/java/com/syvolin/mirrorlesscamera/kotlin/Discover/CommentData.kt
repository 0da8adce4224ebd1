/*
 * Holds one comment record with its reply and receiver details; @Keep stops code shrinking from
 * removing or renaming it.
 */
package com.syvolin.mirrorlesscamera.kotlin.Discover

import android.support.annotation.Keep

@Keep
data class CommentData(
    val id: Int,
    val content: String,
    val updatedTime: Long,
    val replyTo: String,
    val replyId: Int,
    val replyName: String,
    val replyIcon: String,
    val receiverId: Int,
    val receiverType: Int,
    val status: Int
)
