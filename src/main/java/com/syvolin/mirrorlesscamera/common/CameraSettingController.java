/*
 * Keeps the app's copy of a remote camera's settings in step with the camera over HTTP, and tells
 * registered listeners how each change went. One shared controller comes from getInstance. It
 * either copies a whole status bean into the static fields of CameraSettingParams through
 * applyCameraParams, or it sends one setting through CameraHttpApi. When the camera accepts that
 * setting, the controller writes the matching static field and calls notifyParamChanged with a
 * fixed code between 101 and 122. Failures go to notifyParamFailed with the same code, though
 * several requests stay silent when their socket was closed. The list getters build choice lists
 * from the CameraSettingParams enums.
 */
package com.syvolin.mirrorlesscamera.common;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.syvolin.mirrorlesscamera.bean.CameraParamBean;
import com.syvolin.mirrorlesscamera.http.callback.ApiCallback;
import com.syvolin.mirrorlesscamera.http.callback.ResultCallback;
import com.syvolin.mirrorlesscamera.http.camera.CameraHttpApi;
import com.syvolin.mirrorlesscamera.http.camera.CameraRequestID;
import com.syvolin.mirrorlesscamera.util.CommonUtil;
import com.syvolin.util.Logger;
import com.syvolin.util.PreferenceHelper;

import java.lang.reflect.Type;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Holds no setting values itself; every value lives in static fields of CameraSettingParams, so
 * the screens read the same state that this controller writes.
 */
public class CameraSettingController {

    /**
     * paramType is the fixed code of the operation that finished, such as 105 for metering mode.
     * value is the new enum constant's ordinal, or -1000 or -1 for operations that have no
     * constant.
     */
    public interface CameraSettingListener {
        void onParamChanged(int paramType, int value);

        void onParamFailed(int paramType);
    }

    private PreferenceHelper settingsHelper;
    private CameraHttpApi cameraHttpClient;
    /**
     * Set lazily by getInstance and set back to null by release, so the next getInstance after a
     * release builds a new controller with empty lists.
     */
    private static CameraSettingController instance;
    /**
     * Synchronized so that add, remove and the toArray copy in the notify methods can run from
     * different threads without corrupting the list.
     */
    private List<CameraSettingListener> listeners;
    /**
     * Emptied by release together with the listeners.
     */
    private List<Object> pendingTasks;
    private Handler mainHandler;

    /**
     * Private, so getInstance is the only way to create one; both lists start empty.
     */
    private CameraSettingController() {
        settingsHelper = PreferenceHelper.getInstance();
        cameraHttpClient = CameraHttpApi.getInstance();
        mainHandler = new Handler(Looper.getMainLooper());
        listeners = Collections.synchronizedList(new ArrayList<CameraSettingListener>());
        pendingTasks = Collections.synchronizedList(new ArrayList<>());
    }

    /**
     * No locking: the null check and the assignment are separate steps.
     */
    public static CameraSettingController getInstance() {
        if (instance == null) {
            instance = new CameraSettingController();
        }
        return instance;
    }

    /**
     * contains compares with equals, so registering the same listener twice still gets it one call
     * per event.
     */
    public void addListener(CameraSettingListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Removing a listener that was never added has no effect.
     */
    public void removeListener(CameraSettingListener listener) {
        listeners.remove(listener);
    }

    /**
     * Keeps only the aperture constants whose numeric text lies within the camera's reported
     * range, bounds included. For example, with minFNumberText "2.8", maxFNumberText "8" and
     * constants "1.4", "2.8", "4", "8", "11", the result is "2.8", "4", "8".
     */
    public List getFNumberValues() {
        List value = new ArrayList();
        float fnMin;
        float fnMax;
        try {
            // These texts come from the last applyCameraParams call; before one arrives they may
            // not parse, and then the catch branch is used.
            fnMin = Float.valueOf(CameraSettingParams.minFNumberText);
            fnMax = Float.valueOf(CameraSettingParams.maxFNumberText);
            for (CameraSettingParams.FNValue fn : CameraSettingParams.FNValue.values()) {
                if (Float.valueOf(fn.toString()) >= fnMin && Float.valueOf(fn.toString()) <= fnMax) {
                    value.add(fn.toString());
                }
            }
        } catch (NumberFormatException e) {
            // On a parse failure the whole constant list is appended instead, so the picker still
            // offers every aperture.
            e.printStackTrace();
            for (CameraSettingParams.FNValue fn : CameraSettingParams.FNValue.values()) {
                value.add(fn.toString());
            }
        }
        return value;
    }

    /**
     * Returns every shutter speed constant's text in declaration order, with no range filter.
     */
    public List getShutterSpeedValues() {
        List value = new ArrayList();
        for (CameraSettingParams.ShutterSpeedValue speed : CameraSettingParams.ShutterSpeedValue.values()) {
            value.add(speed.toString());
        }
        return value;
    }

    /**
     * Returns every exposure compensation constant's text in declaration order.
     */
    public List getEVValues() {
        List value = new ArrayList();
        for (CameraSettingParams.EVValue ev : CameraSettingParams.EVValue.values()) {
            value.add(ev.toString());
        }
        return value;
    }

    /**
     * Returns every ISO constant's text in declaration order.
     */
    public List getISOValues() {
        List value = new ArrayList();
        for (CameraSettingParams.ISOValue iso : CameraSettingParams.ISOValue.values()) {
            value.add(iso.toString());
        }
        return value;
    }

    /**
     * Starts at index 5, so the first five white balance constants are never offered; an enum with
     * five or fewer constants gives an empty list.
     */
    public List getWBValues() {
        List value = new ArrayList();
        CameraSettingParams.WBValue[] wbValues = CameraSettingParams.WBValue.values();
        for (int i = 5; i < wbValues.length; i++) {
            value.add(wbValues[i].toString());
        }
        return value;
    }

    /**
     * Copies one camera status snapshot into CameraSettingParams, field by field, with no request
     * and no listener call.
     */
    public void applyCameraParams(CameraParamBean paramBean) {
        CameraSettingParams.exposureMode = CameraSettingParams.ExposureMode.getExposureModeFromString(paramBean.ExposureMode);
        CameraSettingParams.meteringMode = CameraSettingParams.MeteringModeValue.getMeteringModeValueFromString(paramBean.MeteringMode);
        CameraSettingParams.imageQuality = CameraSettingParams.ImageQualityValue.getImageQualityValueFromString(paramBean.ImageQuality);
        // With image quality V50 the aspect is forced to A43, and the aspect sent in the bean is
        // ignored.
        if (CameraSettingParams.imageQuality == CameraSettingParams.ImageQualityValue.V50) {
            CameraSettingParams.imageAspect = CameraSettingParams.ImageAspectValue.A43;
        } else {
            CameraSettingParams.imageAspect = CameraSettingParams.ImageAspectValue.getImageAspectValueFromString(paramBean.ImageAspect);
        }
        CameraSettingParams.fileFormat = CameraSettingParams.FileFormatValue.getFileFormatValueFromString(paramBean.FileFormat);
        // An invalid aperture text leaves the previous fNumber constant in place, but fNumberText
        // below still takes the raw text.
        if (CameraSettingParams.FNValue.isValid(paramBean.Fnumber)) {
            CameraSettingParams.fNumber = CameraSettingParams.FNValue.getFNValueFromString(paramBean.Fnumber);
        }

        // Marks pending whenever the camera reports an aperture other than the last one recorded,
        // then records the new one.
        if (!CameraSettingParams.selectedFNumberText.equals(paramBean.Fnumber)) {
            CameraSettingParams.selectedFNumberText = paramBean.Fnumber;
            CameraSettingParams.pending = true;
        }
        CameraSettingParams.fNumberText = paramBean.Fnumber;
        if (CameraSettingParams.FNValue.isValid(paramBean.Fnumber)) {
            CameraSettingParams.fNumber = CameraSettingParams.FNValue.getFNValueFromString(paramBean.Fnumber);
        }
        if (!CameraSettingParams.minFNumberText.equals(paramBean.FnumberMin) || !CameraSettingParams.maxFNumberText.equals(paramBean.FnumberMax)) {
            CameraSettingParams.enabled = true;
        } else {
            CameraSettingParams.enabled = false;
        }
        CameraSettingParams.minFNumberText = paramBean.FnumberMin;
        CameraSettingParams.maxFNumberText = paramBean.FnumberMax;

        CameraSettingParams.shutterSpeed = CameraSettingParams.ShutterSpeedValue.getShutterSpeedFromValue(paramBean.ShutterSpeed);
        CameraSettingParams.evCompensation = CameraSettingParams.EVValue.getEVFromValue(paramBean.EV);
        CameraSettingParams.iso = CameraSettingParams.ISOValue.getISOFromString(paramBean.ISOSetting);
        CameraSettingParams.statusIsoValue = paramBean.ISOAutoValue;
        CameraSettingParams.colorMode = CameraSettingParams.ColorModeValue.getColorModeValueFromString(paramBean.ColorMode);
        // Integer.valueOf throws NumberFormatException for non-numeric text. The exception leaves
        // this method after the earlier fields have already been written.
        CameraSettingParams.batteryLevel = Integer.valueOf(paramBean.BatteryLevel);
        // SurplusPhotoCnts is read only when the firmware check passes; otherwise timerIndex keeps
        // its previous value.
        if (CommonUtil.isFirmwareAtLeast2_2()) {
            CameraSettingParams.timerIndex = Integer.valueOf(paramBean.SurplusPhotoCnts);
        }
        CameraSettingParams.versionText = paramBean.LensStatus;
        CameraSettingParams.driveMode = CameraSettingParams.DriveModeValue.getDriveModeValueFromString(paramBean.DriveMode);
        // White balance is stored only as raw text here. The whiteBalance constant changes only
        // through setWhiteBalance.
        CameraSettingParams.whiteBalanceText = paramBean.WB;
        CameraSettingParams.focusMode = CameraSettingParams.FocusModeValue.getFocusModeFromString(paramBean.FocusMode);
        CameraSettingParams.focusSupport = paramBean.FocusSupport;
        CameraSettingParams.delayShootCount = paramBean.DelayShootCnt;
    }

    /**
     * Same pattern as the other setters: the static field changes only in onSuccess, so a rejected
     * or failed request leaves the stored mode and the listeners' view unchanged. The map in the
     * reply is not read.
     */
    public void setExposureMode(final CameraSettingParams.ExposureMode value) {
        cameraHttpClient.requestSetDialMode(value.toString(), new ResultCallback<Map<String, String>>() {
            @Override
            public void onSuccess(Map<String, String> response) {
                CameraSettingParams.exposureMode = value;
                notifyParamChanged(101, value.ordinal());
            }


            @Override
            public void onCodeError(int errCode, String msg) {
                notifyParamFailed(101);
            }

            @Override
            public void onException(Exception e) {
                notifyParamFailed(101);
            }

        });
    }

    /**
     * 相机从普通模式切换到遥控模式
     */
    public void startRemoteControl() {
        // Switches the camera into remote control mode. On success the flag is set and code 103 is
        // sent with -1000 as the value.
        Logger.debug("YiMirrorlessCamera", "---------开始远程控制----------");
        cameraHttpClient.requestStartRemoteCtl(new ApiCallback() {
            @Override
            public void onSuccess(String response) {
                CameraSettingParams.remoteControlMode = true;
                notifyParamChanged(103, -1000);
            }


            @Override
            public void onCodeError(int errCode, String msg) {
                Logger.debug("YiMirrorlessCamera", "---onFailure------开始远程控制失败----------" + msg);
                notifyParamFailed(103);
            }

            @Override
            public void onException(Exception e) {
                // A SocketException with the message "Socket closed" reaches no listener; any
                // other exception reports code 103 as failed.
                if(e instanceof SocketException && "Socket closed".equals(e.getMessage())){

                } else {
                    Logger.debug("YiMirrorlessCamera", "---onError------开始远程控制失败----------" + e.getMessage());
                    notifyParamFailed(103);
                }
            }

        });
    }

    /**
     * 相机从遥控模式切换到普通模式
     */
    public void stopRemoteControl() {
        // Switches the camera back to normal mode. It mirrors startRemoteControl, using code 104
        // and clearing the flag.
        cameraHttpClient.requestStopRemoteCtl(new ApiCallback() {
            @Override
            public void onSuccess(String response) {
                CameraSettingParams.remoteControlMode = false;
                notifyParamChanged(104, -1000);
            }


            @Override
            public void onCodeError(int errCode, String msg) {
                notifyParamFailed(104);
            }

            @Override
            public void onException(Exception e) {
                if(e instanceof SocketException && "Socket closed".equals(e.getMessage())){

                }else{
                    notifyParamFailed(104);
                }

            }

        });
    }

    /**
     * 设置测光模式
     */
    public void setMeteringMode(final CameraSettingParams.MeteringModeValue value) {
        // The enum's toString text is what is sent to the camera; code 105 on both success and
        // failure.
        cameraHttpClient.requestSetMeteringMode(value.toString(), new ApiCallback() {
            @Override
            public void onSuccess(String response) {
                CameraSettingParams.meteringMode = value;
                notifyParamChanged(105, value.ordinal());
            }


            @Override
            public void onCodeError(int errCode, String msg) {
                notifyParamFailed(105);
            }

            @Override
            public void onException(Exception e) {
                notifyParamFailed(105);
            }

        });
    }

    /**
     * 设置对焦模式
     */
    public void setFocusMode(final CameraSettingParams.FocusModeValue value) {
        // Code 106; the stored focus mode changes only after the camera accepts it.
        cameraHttpClient.requestSetFocusMode(value.toString(), new ApiCallback() {
            @Override
            public void onSuccess(String response) {
                CameraSettingParams.focusMode = value;
                notifyParamChanged(106, value.ordinal());
            }

            @Override
            public void onCodeError(int errCode, String msg) {
                notifyParamFailed(106);
            }

            @Override
            public void onException(Exception e) {
                notifyParamFailed(106);
            }

        });
    }

    /**
     * 设置图像质量
     */
    public void setImageQuality(final CameraSettingParams.ImageQualityValue value) {
        // Code 107. A later applyCameraParams still forces the aspect to A43 when the quality is
        // V50.
        cameraHttpClient.requestSetImageQuality(value.toString(), new ApiCallback() {
            @Override
            public void onSuccess(String response) {
                CameraSettingParams.imageQuality = value;
                notifyParamChanged(107, value.ordinal());
            }

            @Override
            public void onCodeError(int errCode, String msg) {
                notifyParamFailed(107);
            }

            @Override
            public void onException(Exception e) {
                notifyParamFailed(107);
            }

        });
    }

    /**
     * 设置图片比例
     */
    public void setImageAspect(final CameraSettingParams.ImageAspectValue value) {
        // Code 108. The aspect is stored as requested, with no check against the current image
        // quality.
        cameraHttpClient.requestSetImageAspect(value.toString(), new ApiCallback() {
            @Override
            public void onSuccess(String response) {
                CameraSettingParams.imageAspect = value;
                notifyParamChanged(108, value.ordinal());
            }


            @Override
            public void onCodeError(int errCode, String msg) {
                notifyParamFailed(108);
            }

            @Override
            public void onException(Exception e) {
                notifyParamFailed(108);
            }

        });
    }

    /**
     * 设置图片格式
     */
    public void setFileFormat(final CameraSettingParams.FileFormatValue value) {
        // Code 109.
        cameraHttpClient.requestSetFileFormat(value.toString(), new ApiCallback() {
            @Override
            public void onSuccess(String response) {
                CameraSettingParams.fileFormat = value;
                notifyParamChanged(109, value.ordinal());
            }


            @Override
            public void onCodeError(int errCode, String msg) {
                notifyParamFailed(109);
            }

            @Override
            public void onException(Exception e) {
                notifyParamFailed(109);
            }

        });
    }

    /**
     * 设置拍摄模式
     */
    public void setDriveMode(final CameraSettingParams.DriveModeValue value) {
        // Code 110.
        cameraHttpClient.requestSetDriveMode(value.toString(), new ApiCallback() {
            @Override
            public void onSuccess(String response) {
                CameraSettingParams.driveMode = value;
                notifyParamChanged(110, value.ordinal());
            }


            @Override
            public void onCodeError(int errCode, String msg) {
                notifyParamFailed(110);
            }

            @Override
            public void onException(Exception e) {
                notifyParamFailed(110);
            }

        });
    }

    /**
     * 设置光圈
     */
    public void setFNumber(final CameraSettingParams.FNValue value) {
        // Code 111. fNumberText and selectedFNumberText are not changed here, only the fNumber
        // constant.
        cameraHttpClient.requestSetFNumber(value.toString(), new ApiCallback() {
            @Override
            public void onSuccess(String response) {
                CameraSettingParams.fNumber = value;
                notifyParamChanged(111, value.ordinal());
            }


            @Override
            public void onCodeError(int errCode, String msg) {
                notifyParamFailed(111);
            }

            @Override
            public void onException(Exception e) {
                // Silent on a closed socket, like the other exposure setters below.
                if(e instanceof SocketException && "Socket closed".equals(e.getMessage())){

                }else {
                    notifyParamFailed(111);
                }
            }

        });
    }

    /**
     * 设置快门速度
     */
    public void setShutterSpeed(final CameraSettingParams.ShutterSpeedValue value) {
        // Sends getValue() rather than toString(), so the text sent can differ from the label
        // shown in getShutterSpeedValues; code 112.
        cameraHttpClient.requestSetShutterSpeed(value.getValue(), new ApiCallback() {
            @Override
            public void onSuccess(String response) {
                CameraSettingParams.shutterSpeed = value;
                notifyParamChanged(112, value.ordinal());
            }


            @Override
            public void onCodeError(int errCode, String msg) {
                notifyParamFailed(112);
            }

            @Override
            public void onException(Exception e) {
                if(e instanceof SocketException && "Socket closed".equals(e.getMessage())){

                }else {
                    notifyParamFailed(112);
                }
            }

        });
    }

    /**
     * 设置曝光补偿
     */
    public void setEV(final CameraSettingParams.EVValue value) {
        // Also sends getValue(); code 113.
        cameraHttpClient.requestSetEv(value.getValue(), new ApiCallback() {
            @Override
            public void onSuccess(String response) {
                CameraSettingParams.evCompensation = value;
                notifyParamChanged(113, value.ordinal());
            }


            @Override
            public void onCodeError(int errCode, String msg) {
                notifyParamFailed(113);
            }

            @Override
            public void onException(Exception e) {
                if(e instanceof SocketException && "Socket closed".equals(e.getMessage())){

                } else {
                    notifyParamFailed(113);
                }
            }

        });
    }

    /**
     * 设置iso
     */
    public void setISO(final CameraSettingParams.ISOValue value) {
        // Code 114.
        cameraHttpClient.requestSetIso(value.toString(), new ApiCallback() {
            @Override
            public void onSuccess(String response) {
                CameraSettingParams.iso = value;
                notifyParamChanged(114, value.ordinal());
            }


            @Override
            public void onCodeError(int errCode, String msg) {
                notifyParamFailed(114);
            }

            @Override
            public void onException(Exception e) {
                if(e instanceof SocketException && "Socket closed".equals(e.getMessage())){

                } else {

                    notifyParamFailed(114);
                }
            }

        });
    }

    /**
     * 设置白平衡
     */
    public void setWhiteBalance(final CameraSettingParams.WBValue value) {
        // Code 115. It updates the whiteBalance constant, while applyCameraParams only updates
        // whiteBalanceText.
        cameraHttpClient.requestSetWb(value.toString(), new ApiCallback() {
            @Override
            public void onSuccess(String response) {
                CameraSettingParams.whiteBalance = value;
                notifyParamChanged(115, value.ordinal());
            }


            @Override
            public void onCodeError(int errCode, String msg) {
                notifyParamFailed(115);
            }

            @Override
            public void onException(Exception e) {
                notifyParamFailed(115);
            }

        });
    }

    /**
     * 执行对焦
     */
    public void doFocus(final CameraSettingParams.DoFocusValue value, final int Posx, final int Posy) {
        // Sends the focus kind and the point as strings. The stored focus point is always set, on
        // success and on a camera error alike, so the screen has a point to show either way.
        cameraHttpClient.requestDoFocus(value.toString(), String.valueOf(Posx), String.valueOf(Posy), new ResultCallback<Map<String, String>>() {
            @Override
            public void onSuccess(Map<String, String> response) {
                CameraSettingParams.doFocus = value;
                // For Auto the camera chooses the point and returns it as Posx and Posy.
                // Integer.parseInt throws NumberFormatException if either key is missing or not
                // numeric.
                if (value == CameraSettingParams.DoFocusValue.Auto) {
                    CameraSettingParams.focusDistanceIndex = Integer.parseInt(response.get("Posx"));
                    CameraSettingParams.exposureCompensationIndex = Integer.parseInt(response.get("Posy"));
                } else {
                    CameraSettingParams.focusDistanceIndex = Posx;
                    CameraSettingParams.exposureCompensationIndex = Posy;
                }
                Logger.debug("YiMirrorlessCamera", "---对焦---成功" + CameraSettingParams.focusDistanceIndex + ":" + CameraSettingParams.exposureCompensationIndex);
                notifyParamChanged(116, value.ordinal());
            }

            @Override
            public void onCodeError(int errCode, String msg) {
                // Parses the error message as a JSON string map before choosing the fallback
                // point.
                Type type = new TypeToken<Map<String, String>>() {
                }.getType();
                Map map = AppConfig.gson.fromJson(msg, type);
                // A failed Auto focus falls back to the fixed point 360, 240. A failed manual
                // focus keeps the point that was requested.
                if (value == CameraSettingParams.DoFocusValue.Auto) {
                    CameraSettingParams.focusDistanceIndex = 360;
                    CameraSettingParams.exposureCompensationIndex = 240;
                } else {
                    CameraSettingParams.focusDistanceIndex = Posx;
                    CameraSettingParams.exposureCompensationIndex = Posy;
                }
                Logger.debug("YiMirrorlessCamera", "---对焦---失败" + CameraSettingParams.focusDistanceIndex + ":" + CameraSettingParams.exposureCompensationIndex);
                notifyParamFailed(116);
            }

            @Override
            public void onException(Exception e) {
                Logger.debug("YiMirrorlessCamera", "---对焦---取消");
                // Logs every exception, but a closed socket reaches no listener.
                if(e instanceof SocketException && "Socket closed".equals(e.getMessage())){

                } else {
                    notifyParamFailed(116);
                }
            }

        });
    }

    /**
     * 停止对焦
     */
    public void stopAutoFocus() {
        // Sends the do-shooting request and reports the result under code 117 with -1000 as the
        // value; no stored field changes.
        cameraHttpClient.requestDoShooting(new ApiCallback() {
            @Override
            public void onSuccess(String response) {

                notifyParamChanged(117, -1000);
            }


            @Override
            public void onCodeError(int errCode, String msg) {
                notifyParamFailed(117);
            }

            @Override
            public void onException(Exception e) {
                notifyParamFailed(117);
            }

        });
    }

    /**
     * 设置色彩模式
     *
     * @param colorModeNewValue 新的色彩模式
     */
    public void setColorMode(final CameraSettingParams.ColorModeValue colorModeNewValue) {

        // Code 118; the stored color mode changes only after the camera accepts it.
        cameraHttpClient.requestSetColorMode(colorModeNewValue.toString(), new ApiCallback() {
            @Override
            public void onSuccess(String response) {
                CameraSettingParams.colorMode = colorModeNewValue;
                notifyParamChanged(118, colorModeNewValue.ordinal());
            }

            @Override
            public void onCodeError(int errCode, String msg) {
                notifyParamFailed(118);
            }

            @Override
            public void onException(Exception e) {
                notifyParamFailed(118);
            }
        });

    }

    /**
     * 刷新剩余图片数
     */
    public void refreshSurplusPhotoCount() {
        // Asks the camera for its status and takes only SurplusPhotoCnts from it.
        cameraHttpClient.requestCameraStatus(new ResultCallback<Map<String, String>>() {
            @Override
            public void onSuccess(Map<String, String> response) {
                if (response != null) {
                    String photoCounts = response.get("SurplusPhotoCnts");
                    // An empty or missing count keeps the previous timerIndex. A non-numeric count
                    // throws from Integer.valueOf before any listener is told.
                    if (!TextUtils.isEmpty(photoCounts)) {
                        CameraSettingParams.timerIndex = Integer.valueOf(photoCounts);
                    }
                }
                // Reached for a null response too, so listeners get code 119 even when nothing was
                // updated.
                notifyParamChanged(119, -1);
            }

            @Override
            public void onCodeError(int errCode, String msg) {
                notifyParamFailed(119);
            }

            @Override
            public void onException(Exception e) {
                notifyParamFailed(119);
            }

        });
    }

    /**
     * After this, code holding the old reference still works on the old object, whose listener
     * list is now empty; getInstance returns a new controller.
     */
    public void release() {
        listeners.clear();
        pendingTasks.clear();
        instance = null;
    }

    /**
     * Listeners are called on whatever thread runs the HTTP callback; mainHandler is not used for
     * this. The listeners are copied before the loop, so a listener added during the loop is not
     * called.
     */
    public void notifyParamChanged(final int paramType, final int paramValue) {
        for (CameraSettingListener listener : listeners.toArray(new CameraSettingListener[0])) {
            listener.onParamChanged(paramType, paramValue);
        }
    }

    /**
     * Logs the code, then calls each listener on a copy of the list, as notifyParamChanged does.
     */
    public void notifyParamFailed(final int paramType) {
        Logger.debug("YiMirrorlessCamera", "onCameraSettingFail, paramType:" + paramType);
        for (CameraSettingListener listener : listeners.toArray(new CameraSettingListener[0])) {
            listener.onParamFailed(paramType);
        }
    }

    /**
     * 开始拍摄
     */
    public void startShooting() {
        // Sends the cancel-shooting request. On success it drops any queued
        // CAMERA_REQUEST_ID_DO_SHOOTING requests before reporting code 120 with -1.
        cameraHttpClient.cancelShooting(new ApiCallback() {

            @Override
            public void onSuccess(String response) {
                cameraHttpClient.removeRequests(CameraRequestID.CAMERA_REQUEST_ID_DO_SHOOTING);
                notifyParamChanged(120, -1);
            }

            @Override
            public void onCodeError(int errCode, String msg) {
                notifyParamFailed(120);
            }

            @Override
            public void onException(Exception e) {
                notifyParamFailed(120);
            }

        });
    }

    /**
     * 停止拍摄
     */
    public void stopShooting() {
        // Sends the slow cancel request and reports code 121 with -1; no stored field changes and
        // no queued request is removed.
        cameraHttpClient.cancelShootingSlow(new ApiCallback() {

            @Override
            public void onSuccess(String response) {

                notifyParamChanged(121, -1);
            }

            @Override
            public void onCodeError(int errCode, String msg) {
                notifyParamFailed(121);
            }

            @Override
            public void onException(Exception e) {
                notifyParamFailed(121);
            }

        });
    }

    /**
     * Stores the value in adjustMfValue before sending it, so the stored value changes even when
     * the request later fails. The result is reported as code 122 with -1.
     */
    public void setDisplayName(String displayName) {
        CameraSettingParams.adjustMfValue = displayName;
        cameraHttpClient.requestAdjustMf(displayName, new ApiCallback() {
            @Override
            public void onSuccess(String response) {
                notifyParamChanged(122, -1);
            }

            @Override
            public void onCodeError(int errCode, String msg) {
                notifyParamFailed(122);
            }

            @Override
            public void onException(Exception e) {
                notifyParamFailed(122);
            }

        });
    }
}
