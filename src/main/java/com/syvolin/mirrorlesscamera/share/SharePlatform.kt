/*
 * Maps each share target to the code that sends a ShareInfo.Web there, so a caller only picks a
 * constant and calls doShare. Every constant except More first passes its install check to tips,
 * which toasts the given message when the app is missing and returns the flag, so the share body
 * runs only for installed apps. The SDK-backed constants build Platform.ShareParams, fetch the
 * ShareSDK platform, attach the caller's listener and call share, so results come back through
 * that listener. MiTalk, Facebook and More start an ACTION_SEND intent instead and never call the
 * listener.
 */
package com.syvolin.mirrorlesscamera.share

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast

import cn.sharesdk.framework.Platform
import cn.sharesdk.framework.PlatformActionListener
import cn.sharesdk.framework.ShareSDK
import cn.sharesdk.sina.weibo.SinaWeibo
import cn.sharesdk.wechat.moments.WechatMoments

import com.syvolin.mirrorlesscamera.R
import com.syvolin.mirrorlesscamera.util.AppInstallChecker

enum class SharePlatform : PlatformSharer {
    WeChat {
        override fun doShare(ctx: Context, info: ShareInfo, listener: PlatformActionListener) {
           if (tips(AppInstallChecker.isInstalled(ctx,wechatPackage) , ctx,  ctx.getString(R.string.album_app_no_wechat))) {
               // The cast holds because Web is ShareInfo's only subclass; any new subtype passed
               // here would throw ClassCastException.
               val  webInfo = info as ShareInfo.Web
               logValue(webInfo.toString(), "---->> ")
               val shareParams = Platform.ShareParams().apply {
                   setShareType(info.getShareType())
                   setUrl(webInfo.url)
                   setTitle(webInfo.title)
                   setText(webInfo.content)
                    webInfo.thumbnail.let {
                        if (it.startsWith("file://")) {
                            setImagePath(wipeOff(it,"file://"))
                        } else {
                            setImageUrl(it)
                        }
                    }
               }
               // The platform is looked up by this constant's own enum name, WeChat, while the
               // other constants pass a ShareSDK NAME constant.
               val wechat = ShareSDK.getPlatform(name)
               // The listener is attached before share so that the SDK reports complete, cancel or
               // error to the caller.
               wechat.platformActionListener = listener
               wechat.share(shareParams)
           }
        }

    },
    Moments {
        override fun doShare(ctx: Context, info: ShareInfo, listener: PlatformActionListener) {
            // Checks the timeline package but reuses the WeChat missing-app message.
            if (tips(AppInstallChecker.isInstalled(ctx,wechatTimelinePackage) , ctx,  ctx.getString(R.string.album_app_no_wechat))) {
                val webInfo = info as ShareInfo.Web
                val shareParams = Platform.ShareParams().apply {
                    setShareType(info.getShareType())
                    setUrl(webInfo.url)
                    setTitle(webInfo.title)
                    setText(webInfo.content)
                    webInfo.thumbnail.let {
                        if (it.startsWith("file://")) {
                            setImagePath(wipeOff(it,"file://"))
                        } else {
                            setImageUrl(it)
                        }
                    }
                }
                val moments = ShareSDK.getPlatform(WechatMoments.NAME)
                moments.platformActionListener = listener
                moments.share(shareParams)
            }
        }
    },
    QQ {
        override fun doShare(ctx: Context, info: ShareInfo, listener: PlatformActionListener) {
            if (tips(AppInstallChecker.isInstalled(ctx,qqPackage) , ctx,  ctx.getString(R.string.album_app_no_qq))) {
               val webInfo = info as ShareInfo.Web
                val shareParams = Platform.ShareParams().apply {
                    setShareType(info.getShareType())
                    setTitle(webInfo.title)
                    // QQ receives the link through setTitleUrl rather than setUrl.
                    setTitleUrl(webInfo.url)
                    setText(webInfo.content)
                    webInfo.thumbnail.let {
                        if (it.startsWith("file://")) {
                            setImagePath(wipeOff(it,"file://"))
                        } else {
                            setImageUrl(it)
                        }
                    }
                }
                val qq = ShareSDK.getPlatform(cn.sharesdk.tencent.qq.QQ.NAME)
                qq.platformActionListener = listener
                qq.share(shareParams)
            }
        }
    },
    QZone {
        override fun doShare(ctx: Context, info: ShareInfo, listener: PlatformActionListener) {
            if (tips(AppInstallChecker.isInstalled(ctx,qzonePackage) , ctx,  ctx.getString(R.string.album_app_no_qzone))) {
                val webInfo = info as ShareInfo.Web
                // No thumbnail is set for QZone; only the link, title and text are sent.
                val shareParams = Platform.ShareParams().apply {
                    setShareType(info.getShareType())
                    setUrl(webInfo.url)
                    setTitle(webInfo.title)
                    setText(webInfo.content)
                }
                val qZone = ShareSDK.getPlatform(cn.sharesdk.tencent.qzone.QZone.NAME)
                qZone.platformActionListener = listener
                qZone.share(shareParams)
            }
        }
    },
    MiTalk {
        override fun doShare(ctx: Context, info: ShareInfo, listener: PlatformActionListener) {
            if (tips(AppInstallChecker.isInstalled(ctx,xiaomiPackage) , ctx,  ctx.getString(R.string.album_app_no_mitalk))) {
                val webInfo = info as ShareInfo.Web
                val mitalkIntent = Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    // The url is passed as a parsed Uri, and the package is pinned so that only
                    // that app can receive the intent. The chooser is titled with the share title.
                    putExtra(Intent.EXTRA_TEXT, Uri.parse(webInfo.url))
                    `package` = "com.xiaomi.channel"
                }
                ctx.startActivity(Intent.createChooser(mitalkIntent, webInfo.title))
            }
        }
    },
    SinaBlog {
        override fun doShare(ctx: Context, info: ShareInfo, listener: PlatformActionListener) {
            if (tips(AppInstallChecker.isInstalled(ctx,weiboPackage) , ctx,  ctx.getString(R.string.album_app_no_sina))) {
                val webInfo = info as ShareInfo.Web
                val shareParams = Platform.ShareParams().apply {
                    // Weibo gets a single text field: the content immediately followed by the url
                    // with no separator, so content "Hi" and url "x" give "Hix".
                    setText(webInfo.content + webInfo.url)
                }
                val sina = ShareSDK.getPlatform(SinaWeibo.NAME)
                sina.platformActionListener = listener
                sina.share(shareParams)
            }
        }
    },
    Facebook {
        override fun doShare(ctx: Context, info: ShareInfo, listener: PlatformActionListener) {
            if (tips(AppInstallChecker.isInstalled(ctx,facebookPackage) ,
                    ctx,
                    ctx.getString(R.string.album_app_no_facebook))
            ) {
                val webInfo = info as ShareInfo.Web
                val facebookIntent = Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    // Only the url is sent as plain text to the pinned package; the title serves
                    // only as the chooser heading.
                    putExtra(Intent.EXTRA_TEXT, webInfo.url)
                    `package` = "com.facebook.katana"
                }
                ctx.startActivity(Intent.createChooser(facebookIntent, webInfo.title))
            }
        }

    },
    Instagram {
        override fun doShare(ctx: Context, info: ShareInfo, listener: PlatformActionListener) {
            if (tips(AppInstallChecker.isInstalled(ctx,instagramPackage) , ctx,  ctx.getString(R.string.album_app_no_instagram))) {
                val webInfo = info as ShareInfo.Web
            }
        }
    },
    More {
        override fun doShare(ctx: Context, info: ShareInfo, listener: PlatformActionListener) {
            // More skips the install check and sends the url in a bare ACTION_SEND with no package
            // or chooser, leaving the system to pick a receiver.
            val webInfo = info as ShareInfo.Web
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, webInfo.url)
            }
            ctx.startActivity(intent)
        }
    };

    // 是否不存在该字符串 直接返回源字符串
    fun wipeOff(source : String, part : String) : String{
        // Removes every occurrence of part, not only a leading one; for example, wipeOff("a-b-c",
        // "-") returns "abc", and a source without part comes back unchanged.
        return if (source.contains(part)) {
            source.replace(part,"")
        } else {
            source
        }
    }

    // 是否（不）安装
    fun tips(installed : Boolean, ctx: Context, msg : String) : Boolean{
        // installed is returned unchanged so callers can guard their body with it; the toast
        // appears only on the false path.
        if (!installed) {
            Toast.makeText(ctx,msg,Toast.LENGTH_SHORT).show()
        }
        return installed
    }
}
