/*
 * Holds a pushed message, and sorts messages newest first by comparing pushTime as numbers.
 */
package com.syvolin.mirrorlesscamera.bean;

public class MessageBean implements Comparable<MessageBean> {

    public int _id = -1;
    public int id;
    public int type;
    public String pushTime;
    public String linkUrl;
    public String mediaUrl;
    public String title;
    public String info;

    public static final int MESSAGE_TYPE_ACTIVITY = 0;
    public static final int MESSAGE_TYPE_FIRMWARE = 1;//固件升级

    @Override
    public int compareTo(MessageBean messageBean) {
        // Long.valueOf throws NumberFormatException when either pushTime is null or not numeric.
        // With pushTime "200" against "100" this returns -1, so "200" sorts first.
        long date = Long.valueOf(pushTime);
        long otherDate = Long.valueOf(messageBean.pushTime);
        if (date > otherDate) return -1;
        else if (date < otherDate) return 1;
        return 0;
    }
}
