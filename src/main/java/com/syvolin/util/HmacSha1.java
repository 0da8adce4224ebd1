/*
 * Computes an HMAC-SHA1 of a string with a string key, both read as UTF-8 bytes, and returns the
 * digest as Base64.
 */
package com.syvolin.util;

import android.util.Base64;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class HmacSha1 {

    private static final String TAG = "HmacSha1";

    public static String EnResult(String encData, String sha1Key) {
        String reString = "";
        try {
            byte[] data = sha1Key.getBytes("UTF-8");
            SecretKey secretKey = new SecretKeySpec(data, "HmacSHA1");
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(secretKey);
            byte[] text = encData.getBytes("UTF-8");
            // NO_WRAP keeps the result on one line; any failure is logged and the method returns
            // the empty string.
            reString = Base64.encodeToString(mac.doFinal(text), Base64.NO_WRAP);
        } catch (Exception e) {
            Logger.error(TAG, "Hmac-sha1 error");
            e.printStackTrace();
        }
        return reString;
    }
}
