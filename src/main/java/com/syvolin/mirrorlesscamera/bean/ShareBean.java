/*
 * Holds a share target code together with an image id and a string id.
 */
package com.syvolin.mirrorlesscamera.bean;

public class ShareBean {

    public int shareTarget;
    public int imgId;
    public int strId;

    public ShareBean(int shareTarget, int imgId, int strId) {
        this.shareTarget = shareTarget;
        this.imgId = imgId;
        this.strId = strId;
    }
}
