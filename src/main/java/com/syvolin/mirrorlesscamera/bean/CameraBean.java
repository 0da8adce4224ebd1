/*
 * Keeps the bound camera's identity, credentials, network settings and firmware and lens versions,
 * caching each value in a field backed by PreferenceHelper. Each getter reloads from preferences
 * when its field is empty (null or an empty string for text, 0 for numbers), so values survive a
 * restart without explicit loading. A setter returns early when the value matches the cached one,
 * under conditions that differ slightly per setter, and otherwise updates the field and writes it
 * to preferences under a fixed key. On an emulator the Wi-Fi SSID and password getters return
 * fixed test values instead of reading preferences.
 */
package com.syvolin.mirrorlesscamera.bean;

import android.text.TextUtils;

import com.syvolin.mirrorlesscamera.common.AppEnvironment;
import com.syvolin.util.PreferenceHelper;
import com.syvolin.util.Logger;

/***********************************************************************************
** 相机device信息bean
***********************************************************************************/
public class CameraBean {

    private String refId;
    private String token;
    private String name;
    private String bleName;  //蓝牙设备名称
    private String wifiSsid;
    private String wifiPwd;
    private String mac;

    private String firmwareVersion;
    private String firmwareVersion4Display;
    private String lensVersion;
    private String lensVersion4Display;
    private String lensType;
    private long   bindTime = 0;
    private int protocolVersion;

    /**
     * If preferences hold no non-empty value, the field stays empty and every call reads
     * preferences again.
     */
    public String getFirmwareVersion() {
        if(TextUtils.isEmpty(firmwareVersion)){
            firmwareVersion = PreferenceHelper.getInstance().getString("CAMERA_FIRMWARE");
        }
        return firmwareVersion;
    }

    /**
     * The early return needs a non-null cached value, so setting null while the field is null
     * calls putString again, while setting the same non-null string twice writes only once.
     */
    public void setFirmwareVersion(String firmwareVersion) {
        if(this.firmwareVersion != null && this.firmwareVersion.equals(firmwareVersion)){
            return;
        }
        this.firmwareVersion = firmwareVersion;
        PreferenceHelper.getInstance().putString("CAMERA_FIRMWARE",firmwareVersion);
    }

    public String getFirmwareVersion4Display() {
        if(TextUtils.isEmpty(firmwareVersion4Display)){
            firmwareVersion4Display = PreferenceHelper.getInstance().getString("CAMERA_FIRMWARE_DISPLAY");
        }
        return firmwareVersion4Display;
    }

    public void setFirmwareVersion4Display(String firmwareVersion) {
        if(this.firmwareVersion4Display != null && this.firmwareVersion4Display.equals(firmwareVersion)){
            return;
        }
        this.firmwareVersion4Display = firmwareVersion;
        PreferenceHelper.getInstance().putString("CAMERA_FIRMWARE_DISPLAY",firmwareVersion);
    }

    public String getLensVersion() {
        if(TextUtils.isEmpty(lensVersion)){
            lensVersion = PreferenceHelper.getInstance().getString("LENS_FIRMWARE_VERSION");
        }
        return lensVersion;
    }

    public void setLensVersion(String firmwareVersion) {
        // Unlike the firmware setters, an empty value never takes the early return, so passing an
        // empty string always writes through even when the cached value is already empty.
        if(!TextUtils.isEmpty(firmwareVersion) && TextUtils.equals(this.lensVersion,firmwareVersion)){
            return;
        }
        // "0.0" is normalized to an empty string before storing; for example setLensVersion("0.0")
        // caches and stores an empty value, and getLensVersion then keeps re-reading preferences
        // because the field is empty.
        if("0.0".equals(firmwareVersion)){
            firmwareVersion = "";
        }
        this.lensVersion = firmwareVersion;
        PreferenceHelper.getInstance().putString("LENS_FIRMWARE_VERSION",firmwareVersion);
    }

    public String getLensVersion4Display() {
        if(TextUtils.isEmpty(lensVersion4Display)){
            lensVersion4Display = PreferenceHelper.getInstance().getString("LENS_FIRMWARE_VERSION_DISPLAY");
        }
        return lensVersion4Display;
    }

    public void setLensVersion4Display(String lensVersion4Display) {
        if(!TextUtils.isEmpty(lensVersion4Display) && TextUtils.equals(this.lensVersion4Display,lensVersion4Display)){
            return;
        }
        // Same normalization as setLensVersion: "0.0" is stored as an empty display version.
        if("0.0".equals(lensVersion4Display)){
            lensVersion4Display = "";
        }
        this.lensVersion4Display = lensVersion4Display;
        PreferenceHelper.getInstance().putString("LENS_FIRMWARE_VERSION_DISPLAY",lensVersion4Display);
    }

    public String getLensType() {
        if(TextUtils.isEmpty(lensType)){
            lensType = PreferenceHelper.getInstance().getString("LENS_TYPE");
        }
        return lensType;
    }

    public void setLensType(String lensType) {
        // Empty values always write through, as in the lens version setters.
        if(!TextUtils.isEmpty(lensType) && TextUtils.equals(this.lensType,lensType)) {
            return;
        }
        this.lensType = lensType;
        PreferenceHelper.getInstance().putString("LENS_TYPE",lensType);
    }

    public String getMac() {
        if(TextUtils.isEmpty(mac)){
            mac = PreferenceHelper.getInstance().getString("CAMERA_MAC");
        }
        return mac;
    }

    public void setMac(String mac) {
        if(this.mac != null && this.mac.equals(mac)){
            return;
        }
        this.mac = mac;
        PreferenceHelper.getInstance().putString("CAMERA_MAC",mac);
    }

    public String getName() {
        if(TextUtils.isEmpty(name)){
            name = PreferenceHelper.getInstance().getString("CAMERA_NAME","M1");
        }
        return name;
    }

    public void setName(String name) {
        if(this.name != null && this.name.equals(name)){
            return;
        }
        this.name = name;
        PreferenceHelper.getInstance().putString("CAMERA_NAME",name);
    }

    public String getBleName() {
        if(TextUtils.isEmpty(bleName)){
            bleName = PreferenceHelper.getInstance().getString("CAMERA_BEL_NAME","");
        }
        return bleName;
    }

    public void setBleName(String bleName) {
        if(this.bleName != null && this.bleName.equals(bleName)){
            return;
        }
        this.bleName = bleName;
        PreferenceHelper.getInstance().putString("CAMERA_BEL_NAME",bleName);
    }

    public int getProtocolVersion() {
        // Zero doubles as the unset marker, so a protocol version of 0 is never cached and is
        // re-read on every call.
        if(protocolVersion == 0){
            protocolVersion = PreferenceHelper.getInstance().getInt("CAMERA_PROTOCOL");
        }
        return protocolVersion;
    }

    public void setProtocolVersion(int protocolVersion) {
        // Stores to preferences before updating the field; a value equal to a nonzero cached
        // version is skipped, while 0 is always written.
        if(this.protocolVersion != 0 && this.protocolVersion == protocolVersion){
            return;
        }
        PreferenceHelper.getInstance().putInt("CAMERA_PROTOCOL",protocolVersion);
        this.protocolVersion = protocolVersion;
    }

    public String getRefId() {
        if(TextUtils.isEmpty(refId)){
            refId = PreferenceHelper.getInstance().getString("CAMERA_REF_ID");
        }
        return refId;
    }

    public void setRefId(String refId) {
        if(this.refId != null && this.refId.equals(refId)){
            return;
        }
        this.refId = refId;
        PreferenceHelper.getInstance().putString("CAMERA_REF_ID",refId);
    }

    public String getToken() {
        if(TextUtils.isEmpty(token)){
            token = PreferenceHelper.getInstance().getString("CAMERA_TOKEN");
        }
        return token;
    }

    public void setToken(String token) {
        if(this.token != null && this.token.equals(token)){
            return;
        }
        this.token = token;
        PreferenceHelper.getInstance().putString("CAMERA_TOKEN",token);
    }

    public String getWifiPwd() {
        if(TextUtils.isEmpty(wifiPwd)){
            // On an emulator a fixed test password replaces the stored one and is cached in the
            // field for later calls.
            if (AppEnvironment.isEmulator()) {
                wifiPwd = "WIFI_PASSWORD_PLACEHOLDER";//For Emulator Test
            }else{
                wifiPwd = PreferenceHelper.getInstance().getString("CAMERA_WIFI_PWD");
            }
        }
        return wifiPwd;
    }

    public void setWifiPwd(String wifiPwd) {
        if(this.wifiPwd != null && this.wifiPwd.equals(wifiPwd)){
            return;
        }
        this.wifiPwd = wifiPwd;
        PreferenceHelper.getInstance().putString("CAMERA_WIFI_PWD",wifiPwd);
    }

    public String getWifiSsid() {
        if(TextUtils.isEmpty(wifiSsid)){
            // Emulator runs get a fixed test SSID instead of the stored one.
            if (AppEnvironment.isEmulator()) {
                wifiSsid = "YiMCDev";//For Emulator Test
            }else{
                wifiSsid = PreferenceHelper.getInstance().getString("CAMERA_SSID");
            }
        }
        return wifiSsid;
    }

    public void setWifiSsid(String wifiSsid) {
        if(this.wifiSsid != null && this.wifiSsid.equals(wifiSsid)){
            return;
        }
        this.wifiSsid = wifiSsid;
        PreferenceHelper.getInstance().putString("CAMERA_SSID",wifiSsid);
    }

    public long getBindTime() {
        if(bindTime == 0){
            bindTime = PreferenceHelper.getInstance().getLong("BIND_TIME");
        }
        return bindTime;
    }

    /**
     * Logs every call, including those that end in the early return below.
     */
    public void setBindTime(long bindTime) {
        Logger.debug("CameraBean","setBindTime:"+bindTime);
        // 0 means no bind time, so setting 0 is always written, while repeating a nonzero time is
        // skipped.
        if(this.bindTime != 0 && this.bindTime == bindTime){
            return;
        }
        this.bindTime = bindTime;
        PreferenceHelper.getInstance().putLong("BIND_TIME",bindTime);
    }

    /**
     * Resets the cache to 0 and removes the key, so the next getBindTime goes back to preferences
     * for the missing entry.
     */
    public void clearBindTime(){
        bindTime = 0;
        PreferenceHelper.getInstance().remove("BIND_TIME");
    }
}
