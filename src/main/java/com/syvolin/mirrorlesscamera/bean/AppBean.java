/*
 * Holds one app upgrade notice: title, content, version, download URL, release time, type and OS
 * code.
 */
package com.syvolin.mirrorlesscamera.bean;

public class AppBean {

    public String upgradeContent;
    public long releaseTime;
    public String upgradeTitle;
    public String upgradeVersion;
    public int upgradeType;
    public String upgradeUrl;
    public int upgradeOs;

}
