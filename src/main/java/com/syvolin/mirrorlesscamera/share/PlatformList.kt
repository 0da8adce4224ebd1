/*
 * Builds the fixed, ordered list of share targets for the dialog. The first entry is Facebook when
 * AppEnvironment.isInternational() is true and QQ otherwise, followed by WeChat, Moments and More.
 * An adapter can be bound afterwards so that insert appends items and refreshes it. Without a
 * bound adapter, insert only changes the list.
 */
package com.syvolin.mirrorlesscamera.share

import com.syvolin.mirrorlesscamera.R
import com.syvolin.mirrorlesscamera.common.AppEnvironment

class PlatformList : ArrayList<PlatformItem>() {
    private var adapter : PlatformAdapter? = null
    init {
        if (AppEnvironment.isInternational()) {
            add(PlatformItem(R.string.album_share_facebook, R.drawable.photo_share_facebook, SharePlatform.Facebook))
        } else {
            add(PlatformItem(R.string.album_share_qq,R.drawable.photo_share_qq,SharePlatform.QQ))
        }

        add(PlatformItem(R.string.album_share_wechat,
            R.drawable.photo_share_wechat,
            SharePlatform.WeChat))
        add(PlatformItem(R.string.album_share_friend,
            R.drawable.photo_share_friends,
            SharePlatform.Moments))
        add(PlatformItem(R.string.album_share_more,R.drawable.photo_share_more,SharePlatform.More))
    }

    /**
     * 与adapter绑定方便进行数据增删改查 并更新Ui
     */
    fun bindAdapter(adapter: PlatformAdapter) {
        this.adapter = adapter
    }

    fun insert(items: ArrayList<PlatformItem>) {
        addAll(items)
        adapter?.notifyDataSetChanged()
    }
}
