/*
 * Holds a user's account fields, and toString renders the whole object as JSON through the shared
 * AppConfig Gson instance.
 */
package com.syvolin.mirrorlesscamera.bean;

import com.syvolin.mirrorlesscamera.common.AppConfig;

public class User {
    public String userId;
    public String userCode;
    public String userName;
    public String sex;
    public String userImg;
    public String token;
    public String macKey;

    @Override
    public String toString() {
        return AppConfig.gson.toJson(this);
    }
}
