/*
 * Receives Mi Push callbacks and turns them into app actions. When a notification arrives it sets
 * the shared NOTIFICATION_FLAG preference; a click clears it and posts a message to the
 * application Handler, chosen by the notification's "type" extra. A successful register result
 * calls subscribeTopic and setMiPushAlias, and the SDK reports the outcome of those requests later
 * through onCommandResult, which only builds a log line for each command. subscribeTopic and
 * setMiPushAlias are static and need only a Context.
 */
package com.syvolin.mirrorlesscamera.receiver;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;
import com.syvolin.mirrorlesscamera.bean.CameraBean;
import com.syvolin.mirrorlesscamera.common.AppEnvironment;
import com.syvolin.mirrorlesscamera.common.CameraManager;
import com.syvolin.mirrorlesscamera.common.MApplication;
import com.syvolin.util.Logger;
import com.syvolin.util.PreferenceHelper;

import java.util.List;

/**
 * 自定义的广播接收器用来接收小米推送的消息及作为推送响应的结果
 * PushMessageReceiver 是一个抽象类，该类继承了 BroadcastReceiver。
 */
public class YiMessageReceiver extends PushMessageReceiver{
    private static final String TAG = "YiMessageReceiver";

    //声明常量消息类型
    public static final int MESSAGE_NORMAL = 101;//普通消息，解析消息中的提取链接
    public static final int MESSAGE_FIRMWARE_UPDATE = 102;//固件更新
    public static final int MESSAGE_NOTIFY_FIRMWARE_UPDATE = 103;//固件更新提示


    @Override
    public void onNotificationMessageClicked(final Context context, MiPushMessage message) {
        // Cleared on click and set to true in onNotificationMessageArrived, so it reads true
        // between an arrival and the next click.
        PreferenceHelper.getInstance().putBoolean("NOTIFICATION_FLAG",false);
        // An absent key yields null, which TextUtils.isEmpty treats as empty, so the message goes
        // to the else branch; a missing linkUrl is passed on as null.
        String type = (String) message.getExtra().get("type");
        String linkUrl = (String)message.getExtra().get("linkUrl");

        if(!TextUtils.isEmpty(type)){
            Logger.debug(TAG,type);
            // Maps the string type to a number. Any value other than "0", "1" or "2" leaves -1,
            // which falls to default and posts nothing. For example, type "2" gives 2 and posts
            // MESSAGE_NOTIFY_FIRMWARE_UPDATE.
            int messageType = -1;
            switch(type){
                case "0":
                    messageType = 0;
                    break;
                case "1":
                    messageType = 1;
                    break;
                case "2":
                    messageType = 2;

            }
            switch (messageType){
                case 0://通知栏消息
                    // Only the normal type carries a payload: linkUrl goes into the Bundle under
                    // the same key, and may be null when the extra is missing.
                    Message message1 = new Message();
                    message1.what = MESSAGE_NORMAL;
                    Bundle data = new Bundle();
                    data.putString("linkUrl",linkUrl);
                    message1.setData(data);
                    MApplication.getInstance().getHandler().sendMessage(message1);//发送消息
                    Logger.debug(TAG,"MESSAGE_TYPE_NORMAL");
                    break;
                case 1://固件升级被点击
                    // Firmware messages carry only the what code, with no Bundle.
                    MApplication.getInstance().getHandler().sendEmptyMessage(MESSAGE_FIRMWARE_UPDATE);
                    Logger.debug(TAG,"MESSAGE_TYPE_FIRMWARE_UPDATE");
                    break;
                case 2://固件更新提示
                    MApplication.getInstance().getHandler().sendEmptyMessage(MESSAGE_NOTIFY_FIRMWARE_UPDATE);
                    Logger.debug(TAG,"MESSAGE_TYPE_NOTIFY_FIRMWARE_UPDATE");
                    break;
                default:
                    break;
            }
        }else{
            Logger.debug(TAG,"message type is empty!");
        }
        Logger.debug(TAG,"---------通知消息被点击了------"+ message.toString());
    }

    @Override
    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
        //设置标志为true
        PreferenceHelper.getInstance().putBoolean("NOTIFICATION_FLAG",true);
        Logger.debug(TAG,"--------收到通知消息-------"+ message.toString());
    }

    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message)
    {
        String command = message.getCommand();
        List<String> arguments = message.getCommandArguments();
        // First command argument, or null when the list is null or empty; it is used only in the
        // log line.
        String cmdArg = ((arguments != null) && (arguments.size() > 0) ? arguments.get(0) : null);
        String result = "";

        if ("register".equals(command)){
            // Result code 0 means success, and the topic and alias requests are sent only in that
            // case.
            if (message.getResultCode() == 0)
            {
                //注册服务成功之后订阅消息
                subscribeTopic(context);
                //设置别名
                setMiPushAlias(context);
                result = "Register push success";
            }else{
                result = "Register push fail";
            }
        }else{
            // For any command other than register, the SDK's reason text is logged instead.
            result = message.getReason();
        }

        Logger.debug(TAG, "cmd arg--->" + cmdArg + "<------result------>" + result);

    }

    /**
     * Subscribes to the topic for the current region ("china", or "foreign" when
     * AppEnvironment.isInternational()) and unsubscribes from the other one, so a change of region
     * moves the device from one topic to the other.
     */
    public static void subscribeTopic(Context context){
        MiPushClient.subscribe(context, !AppEnvironment.isInternational() ? "china" : "foreign", null);
        MiPushClient.unsubscribe(context, !AppEnvironment.isInternational() ?
                "foreign" : "china", null);
    }

    //以当前相机的 WiFi SSID 作为别名，并取消其他以 YI_M1 开头的别名
    public static void setMiPushAlias(Context context){
        // Does nothing when there is no current camera; the alias is the camera's Wi-Fi SSID.
        CameraBean currentCamera = CameraManager.getInstance().getCameraBean();
        if(currentCamera!=null){
            List<String> aliasList = MiPushClient.getAllAlias(context);
            // With no aliases yet, the SSID is set and nothing is unset.
            if (aliasList.isEmpty()){
                MiPushClient.setAlias(context,currentCamera.getWifiSsid(),null);
            }else {
                // Removing the current SSID from the local list keeps it out of the unset loop
                // below. If it is absent it is set instead, and the loop then sees only the older
                // aliases. Example: for the list [YI_M1_a, YI_M1_b] and SSID YI_M1_b, nothing is
                // set and YI_M1_a is unset.
                if(aliasList.contains(currentCamera.getWifiSsid())){
                    aliasList.remove(currentCamera.getWifiSsid());
                }else{
                    MiPushClient.setAlias(context,currentCamera.getWifiSsid(),null);
                }

                Logger.debug(TAG,"--------aliasList------>"+aliasList.toString());

                for (String alias : aliasList)
                {
                    // Aliases without this prefix stay registered.
                    if (alias.startsWith("YI_M1"))
                    {
                        Logger.info(TAG, "alias: " + alias);
                        MiPushClient.unsetAlias(context, alias, null);
                    }
                }
            }
        }
    }

    @Override
    public void onCommandResult(Context context, MiPushCommandMessage message)
    {
        String command = message.getCommand();
        List<String> arguments = message.getCommandArguments();
        String cmdArg1 = ((arguments != null) && (arguments.size() > 0) ? arguments.get(0) : null);
        // The second argument is read only for accept-time, whose log shows both a start time and
        // an end time.
        String cmdArg2 = ((arguments != null) && (arguments.size() > 1) ? arguments.get(1) : null);
        String result = "";
        // Each branch formats the command, the first argument and either success or the reason.
        // The log is the only effect: nothing is retried or stored.
        if ("register".equals(command)){
            if (message.getResultCode() == 0){
                result = "Register push success";
                Logger.debug(TAG,"------>"+cmdArg1);
            }else{
                result = "Register push fail";
            }

        }else if ("set-alias".equals(command)){
            if (message.getResultCode() == 0)
            {
                result = new StringBuilder().append("set_alias_").append(cmdArg1).append("_success").toString();
            }
            else {
                result = new StringBuilder().append("set_alias_").append(cmdArg1).append("_fail,reason-->").append(message.getReason()).toString();
            }
        }else if ("unset-alias".equals(command)){
            if (message.getResultCode() == 0)
            {
                result = new StringBuilder().append("unset_alias_").append(cmdArg1).append("_success").toString();
            }
            else
                result = new StringBuilder().append("unset_alias_").append(cmdArg1).append("_fail,reason-->").append(message.getReason()).toString();
        }
        else if ("set-account".equals(command))
        {
            if (message.getResultCode() == 0)
            {
                result = new StringBuilder().append("set_account_").append(cmdArg1).append("_success").toString();
            }
            else
                result = new StringBuilder().append("set_account_").append(cmdArg1).append("_fail,reason-->").append(message.getReason()).toString();
        }
        else if ("unset-account".equals(command))
        {
            if (message.getResultCode() == 0)
            {
                result = new StringBuilder().append("unset_account_").append(cmdArg1).append("_success").toString();
            }
            else
                result = new StringBuilder().append("unset_account_").append(cmdArg1).append("_fail,reason-->").append(message.getReason()).toString();
        }
        else if ("subscribe-topic".equals(command))
        {
            if (message.getResultCode() == 0)
            {
                result = new StringBuilder().append("subscribe_topic_").append(cmdArg1).append("_success").toString();
            }
            else
                result = new StringBuilder().append("subscribe_topic_").append(cmdArg1).append("_fail,reason-->").append(message.getReason()).toString();
        }
        else if ("unsubscibe-topic".equals(command))
        {
            if (message.getResultCode() == 0)
            {
                result = new StringBuilder().append("unsubscribe_topic_").append(cmdArg1).append("_success").toString();
            }
            else
                result = new StringBuilder().append("unsubscribe_topic_").append(cmdArg1).append("_fail,reason-->").append(message.getReason()).toString();
        }
        else if ("accept-time".equals(command))
        {
            if (message.getResultCode() == 0)
            {
                result = new StringBuilder().append("set_accept_time_startTime:").append(cmdArg1).append(",endTime").append(cmdArg2).append("_success").toString();
            }
            else {
                result = new StringBuilder().append("set_accept_time_startTime:").append(cmdArg1).append(",endTime").append(cmdArg2).append("_fail,reason-->").append(message.getReason()).toString();
            }
        }else{
            // Commands that match no branch log only the SDK reason.
            result = message.getReason();
        }
        Logger.debug(TAG, "----mi push onCommandResult---->" + result);
    }
}
