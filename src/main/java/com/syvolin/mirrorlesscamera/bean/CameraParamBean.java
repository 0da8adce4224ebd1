package com.syvolin.mirrorlesscamera.bean;

/***********************************************************************************
** 相机上报的参数bean
***********************************************************************************/
public class CameraParamBean {
    /**
     * All fields are strings, so callers must parse numeric ones. Many can instead hold special
     * markers such as gs.BiaoDeng, gs.ISOAuto, gs.Factory or gs.NoUse.
     */
    public String WB;
    public String ShutterSpeed;//当前快门值 特殊值：gs.BiaoDeng//
    public String FocusMode;//对焦模式// "0:AF,1:MF"
    public String Fnumber;//当前光圈值//特殊值：gs.BiaoDeng//
    public String FnumberMin;//当前镜头最小光圈值//特殊值：gs.BiaoDeng//
    public String FnumberMax;//当前镜头最大光圈值//特殊值：gs.BiaoDeng//
    public String ExposureMode;//当前（拍照、录像）曝光模式//"M>A>S>P>B>Auto"// 滤镜模式特殊
    public String DriveMode;//当前连拍模式//连拍":高速连拍，中速连拍，低速连拍;"//定时拍照":定时拍照"//"0:单拍,1:连拍,2:定时拍照"
    public String DelayShootCnt;//定时拍照时间值//[0,1,2,...,30]
    public String ISOSetting;//当前ISO值//特殊值：gs.Factory, gs.ISOAuto//"[100,200,400,800,1600,3200,6400,12800,25600]"
    public String ISOAutoValue;//当ISOSetting是gs.ISOAuto时显示这个值
    public String LensStatus;//镜头状态 "0:镜头未初始化,1:镜头已初始化"
    public String ImageQuality;//当前图像质量//JPG":JPG;"//RAW+JPG":RAW+JPG"//"RAW":RAW
    public String ImageAspect;//当前图像尺寸比例//"4:3,16:9,3:2,1:1"
    public String FileFormat;//当前录影格式//"mov,3gp"
    public String EV;//当前EV 格式：[-9,-8,-7,...,0,...,7,8,9]        特殊值：gs.NoUse
    public String BatteryLevel;//当前电池电量 [0,25,50,75,100]
    public String SurplusPhotoCnts;//剩余照片张数  最大999
    public String ColorMode;//当前（拍照，录像）图像风格  "vivid,humble,relax,neutral"// //特殊值：gs.Factory//
    /**
     * MeteringMode and WB list no value set here, so treat them as opaque camera strings.
     */
    public String MeteringMode;
    public String FocusSupport;// 0:支持hiframe对焦,1:仅支持自动框选对焦

}
