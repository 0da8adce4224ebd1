/*
 * Top-level share helpers, compiled into a class named ShareConstants: app package names of share
 * targets, a share-type code lookup, a throwing helper and a URL builder.
 */
@file:JvmName("ShareConstants")
package com.syvolin.mirrorlesscamera.share

val wechatPackage = "com.tencent.mm"
val wechatTimelinePackage = "com.tencent.mm"
val qqPackage = "com.tencent.mobileqq"
val qzonePackage = "com.qzone"
val xiaomiPackage = "com.xiaomi.channel"
val weiboPackage="com.sina.weibo"
val facebookPackage = "com.facebook.katana"
val instagramPackage = "com.instagram.android"

fun ShareInfo.getShareType(): Int {
    // Only Web maps to a code. Any other ShareInfo throws IllegalArgumentException through fail.
    return when (this) {
        is ShareInfo.Web -> {
            4
        }

        else -> fail("Unsupported Share Type")
    }
}

fun fail(reason: String): Nothing {
    throw IllegalArgumentException(reason)
}


fun buildShareUrl(region: String, picId: String, userId: String) = "share.vendor.example/microShare/$region/$picId/$userId"
