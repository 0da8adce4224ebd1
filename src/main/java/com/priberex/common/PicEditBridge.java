/*
 * Passes a Handler, a string and an int between the picture-edit screen and other modules through
 * static fields that every caller shares.
 */
package com.priberex.common;

import android.os.Handler;

/**
 * Pic 编辑页面与其他模块传递参数。
 *
 */
public class PicEditBridge {

    /**
     * Null until setHandler runs, and nothing here clears it again.
     */
    private static Handler pe = null;

    private static String ts = null;

    private static int modify = 0;

    public static void setHandler(Handler value){
        pe = value;
    }

    public static Handler getHandler(){
        return pe;
    }

    public static void setts(String value){
        ts = value;
    }

    public static String getts(){
        return ts;
    }

    public static void setModify(int value){
        modify = value;
    }

    public static int getmodify(){
        return modify;
    }
}
