package com.syvolin.mirrorlesscamera.bean;

/***********************************************************************************
** 相机服务器信息bean
Name						Type        Description
refId                       String      相机id
token                       String      相机token
lensFirmwareCode            String      镜头固件号
bodyFirmwareCode            String      设备固件号
ssidName                    String      wifi名称
ssidPwd                     String      wifi密码
bleMac                      String      蓝牙mac
name 						String 		设备名称
updatedTime                 Number      最新更新时间
***********************************************************************************/
public class CameraServerBean {

    /**
     * Field names follow the header table. updatedTime is a Number held as a long and stays 0 if
     * never set.
     */
    public String refId;   //唯一标识  //相机id
    public String token;   //相机token
    public String lensFirmwareCode;
    public String bodyFirmwareCode;
    public String ssidName;
    public String ssidPwd;
    public String bleMac;
    public String name;    //设备名称
    public long updatedTime;

}
