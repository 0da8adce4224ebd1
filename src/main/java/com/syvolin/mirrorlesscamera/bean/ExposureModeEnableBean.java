/*
 * Records, for one exposure mode, which parameters can be adjusted (aperture, shutter speed, EV,
 * ISO, white balance) together with an integer defaultParam, all set once through the constructor.
 */
package com.syvolin.mirrorlesscamera.bean;

/***********************************************************************************
** 曝光模式可用参数
***********************************************************************************/
public class ExposureModeEnableBean {

    public boolean    fnumber;
    public boolean    shutterSpeed;
    public boolean    ev;
    public boolean    iso;
    public boolean    wb;
    public int        defaultParam;

    /**
     * Arguments follow field order: fnumber, shutterSpeed, ev, iso, wb, defaultParam.
     */
    public ExposureModeEnableBean(boolean    fnumber,boolean    shutterSpeed,boolean    ev,
                                  boolean    iso,boolean    wb,int defaultParam) {
        this.fnumber     = fnumber;
        this.shutterSpeed       = shutterSpeed;
        this.ev         = ev;
        this.iso        = iso;
        this.wb         = wb;
        this.defaultParam  = defaultParam;
    }
}
