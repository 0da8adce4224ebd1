/*
 * Computes an HMAC-SHA1 of value keyed by key, both encoded as UTF-8, and returns it as Base64
 * without line breaks; on any exception it logs the error and returns an empty string.
 */
package com.syvolin.util;

import android.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class HmacSha1Util {
    public static String hmacSha1(String value, String key) {

        String result = "";

        try {

            byte[] keyBytes = key.getBytes("UTF-8");

            SecretKeySpec signingKey = new SecretKeySpec(keyBytes, "HmacSHA1");

            Mac hac = Mac.getInstance("HmacSHA1");

            hac.init(signingKey);

            byte[] rawHmac = hac.doFinal(value.getBytes("UTF-8"));

            result = Base64.encodeToString(rawHmac, Base64.NO_WRAP);

        } catch (Exception e) {
            Logger.error("HmacSha1", "Hmac-sha1 error");
            e.printStackTrace();
        }
        return result;
    }
}
