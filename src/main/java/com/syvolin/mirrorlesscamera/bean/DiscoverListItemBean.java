/*
 * Holds one discover-list article with preview images, author and counts, and formats its date and
 * counters for display; compareTo sorts items newest first by createdTime.
 */
package com.syvolin.mirrorlesscamera.bean;

import android.content.Context;

import com.syvolin.mirrorlesscamera.R;
import com.syvolin.mirrorlesscamera.util.DateUtils;

public class DiscoverListItemBean implements Comparable<DiscoverListItemBean> {

    public static final int DISCOVER_ITEM_NOT_VIDEO = 0;
    /**
     * hasVideo takes one of these two values.
     */
    public static final int DISCOVER_ITEM_IS_VIDEO = 1;

    /**
     * 编号
     */
    public int id;
    /**
     * 是否为视频，0：false，1：true
     */
    public int hasVideo;
    /**
     * 预览图1
     */
    public String iconUrl1;
    /**
     * 预览图2
     */
    public String iconUrl2;
    /**
     * 预览图3
     */
    public String iconUrl3;
    /**
     * 文章标题
     */
    public String title;
    /**
     * 作者
     */
    public String createdByName;
    public long createdTime;
    public int readCnt;
    public int commentCnt;
    public int status;

    public String getCreatedTime() {
        // Formats the stored time with the yyyy-MM-dd pattern through DateUtils.
        return DateUtils.formatDate("yyyy-MM-dd", createdTime);
    }

    public String getReadCnt(Context context) {
        // The browse_num string resource is a format pattern that receives readCnt; getCommentCnt
        // does the same with comment_num.
        String text = context.getResources().getString(R.string.browse_num);
        return String.format(text, readCnt);
    }

    public String getCommentCnt(Context context) {
        String text = context.getResources().getString(R.string.comment_num);
        return String.format(text, commentCnt);
    }

    @Override
    public int compareTo(DiscoverListItemBean another) {
        // Descending order: a createdTime of 200 against 100 gives -1, placing the newer item
        // first.
        if (createdTime > another.createdTime) {
            return -1;
        } else if (createdTime < another.createdTime) {
            return 1;
        } else {
            return 0;
        }
    }
}
