/*
 * Reads display fields out of a DiscoverInfo for the comment views; each accessor downcasts with
 * as? and calls fail("empty data") when given the wrong subtype, so a mismatch never comes back as
 * null.
 */
package com.syvolin.mirrorlesscamera.kotlin.Discover

import com.syvolin.mirrorlesscamera.share.fail

fun getReplyIcon(data: DiscoverInfo): String? {
    val comment = data as? DiscoverInfo.CommentInfo ?: fail("empty data")
    return comment.commentData.replyIcon
}

fun getReplyName(data: DiscoverInfo): String? {
    val comment = data as? DiscoverInfo.CommentInfo ?: fail("empty data")
    return comment.commentData.replyName
}

fun getUpdatedDate(data: DiscoverInfo): String? {
    val comment = data as? DiscoverInfo.CommentInfo ?: fail("empty data")
    return comment.commentData.updatedTime.formatDate()
}

fun getContent(data: DiscoverInfo): String? {
    val comment = data as? DiscoverInfo.CommentInfo ?: fail("empty data")
    return comment.commentData.content
}

fun getReplyIcon2(data: DiscoverInfo): String {
    val detail = data as? DiscoverInfo.DetailInfo ?: fail("empty data")
    // The !! throws NullPointerException when detailData is null.
    return detail.detailData!!.createdByIcon
}
