package com.pd.module;

/**
 * A sticker, or a sticker category, as parsed from the sticker server's lists.
 */
public class StickerItem {
    public int id;
    /** The category a sticker belongs to; -1 when the server gives none. */
    public int categoryId;
    public String name;
    /** Preview image URL (a category's icon, or a sticker's clip). */
    public String img;
    /** URL of the sticker picture itself. */
    public String clipUrl;
    /** Local file of the preview picture. */
    public String localImgPath;
    /** Local file of the sticker picture. */
    public String localClipPath;
}
