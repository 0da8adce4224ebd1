/*
 * Describes a device firmware package: codes, download URL, MD5 checksum, notes and upload time,
 * plus a local file path and a second MD5 field, originMd5Code.
 */
package com.syvolin.mirrorlesscamera.bean;

/***********************************************************************************
** 设备固件
 ***********************************************************************************/
public class FirmwareBean {

    public String firmwareCode;
    public String hardwareCode;
    public String firmwareUrl;
    public String md5Code;
    public String firmwareMemo;
    public long   uploadTime;

    public String localPath;
    public String originMd5Code;
}
