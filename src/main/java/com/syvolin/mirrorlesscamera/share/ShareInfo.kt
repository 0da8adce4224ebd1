/*
 * Carries what a share needs through a Bundle as a Parcelable. Web is the only subtype. It holds
 * url, title, content and thumbnail, writes them to a Parcel, rebuilds itself through CREATOR and
 * compares by all four fields.
 */
package com.syvolin.mirrorlesscamera.share

import android.os.Parcel
import android.os.Parcelable

/**
 * 分享需要的基本信息
 * 网页类型 ： 缩略图 网址 分享标题 分享内容
 * 平台分享接口根据不同参数自行添加
 */
sealed class ShareInfo : Parcelable {
    class Web(val url : String,val title : String, val content : String, val thumbnail : String) : ShareInfo() {
        /**
         * Reads the four strings in the same order writeToParcel writes them (url, title, content,
         * thumbnail); changing one order without the other swaps fields.
         */
        constructor(parcel: Parcel) : this(
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readString()!!
        ) {
        }

        override fun toString(): String {
            return "[ ShareInfo title : $title, content : $content  url: $url thumbnail: $thumbnail ]"
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(url)
            parcel.writeString(title)
            parcel.writeString(content)
            parcel.writeString(thumbnail)
        }

        override fun describeContents(): Int {
            return 0
        }

        override fun equals(other: Any?): Boolean {
            // The same instance returns true at once; otherwise only another Web with all four
            // fields equal matches.
            return if (this !== other) {
                when (other) {
                    is Web->
                        url == other.url &&
                                title == other.title &&
                                content == other.content &&
                                thumbnail == other.thumbnail
                    else -> false
                }
            } else {
                true
            }
        }

        /**
         * Combines the same four fields that equals checks, using a 31 multiplier, so equal
         * objects get equal hashes.
         */
        override fun hashCode(): Int {
            var result = url.hashCode()
            result = 31 * result + title.hashCode()
            result = 31 * result + content.hashCode()
            result = 31 * result + thumbnail.hashCode()
            return result
        }

        /**
         * Naming the companion CREATOR gives Web the static CREATOR field that Android looks up
         * when unparcelling.
         */
        companion object CREATOR : Parcelable.Creator<Web> {
            override fun createFromParcel(parcel: Parcel): Web {
                return Web(parcel)
            }

            override fun newArray(size: Int): Array<Web?> {
                return arrayOfNulls(size)
            }
        }
    }
}
