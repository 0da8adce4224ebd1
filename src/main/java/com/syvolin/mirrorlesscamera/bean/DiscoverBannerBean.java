/*
 * Holds one discover-page banner; type tells whether linkUrl opens a page (BANNER_TYPE_URL, 2) or
 * an article (BANNER_TYPE_ARTICLE, 3).
 */
package com.syvolin.mirrorlesscamera.bean;

public class DiscoverBannerBean {
    public static final int BANNER_TYPE_URL = 2;
    public static final int BANNER_TYPE_ARTICLE = 3;

    /**
     * 编号
     */
    public int id;
    /**
     * 图片链接
     */
    public String imageUrl;
    /**
     * 文章链接
     */
    public String linkUrl;
    /**
     * 名称
     */
    public String name;
    /**
     * banner类型
     * 2：页面链接，3：文章
     */
    public int type;
}
