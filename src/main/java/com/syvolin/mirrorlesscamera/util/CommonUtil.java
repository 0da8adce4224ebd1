/*
 * Static helpers for a camera app: tap debouncing, query-string building, version checks,
 * lens-name display text, device and location queries, and loading bundled learning data into
 * AppState. The three version checks share one rule: only the first "digit.digit" match in a
 * string counts, turned into a number or a code where each part is worth a factor of 100 and the
 * code is padded to three parts. The firmware checks read the version from the CameraManager
 * singleton's camera bean. loadLearnData must run before any code reads AppState.settingsList or
 * AppState.settingsByKey.
 */
package com.syvolin.mirrorlesscamera.util;

import android.content.Context;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.os.Build;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.syvolin.mirrorlesscamera.R;
import com.syvolin.mirrorlesscamera.common.AppConfig;
import com.syvolin.mirrorlesscamera.common.AppState;
import com.syvolin.mirrorlesscamera.common.CameraManager;
import com.syvolin.util.Logger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CommonUtil {
    /**
     * Time in milliseconds of the last tap that was let through; starts at 0, so the first tap is
     * never treated as fast.
     */
    private static long lastClickTime;

    /**
     * Returns true when this tap comes less than 400 ms after the last accepted one, and then
     * leaves lastClickTime as it is, so the window counts from the last tap that got through. With
     * an accepted tap at 1000, a tap at 1300 is fast and a tap at 1450 is accepted.
     */
    public static boolean isFastClick() {
        long time = System.currentTimeMillis();
        long timeD = time - lastClickTime;
        // A zero or negative gap, as with two taps in the same millisecond or a clock set back,
        // counts as a normal tap.
        if (0 < timeD && timeD < 400) {
            return true;
        }
        lastClickTime = time;
        return false;
    }

    /**
     * Appends "?k1=v1&k2=v2" in the map's iteration order; values are URL-encoded as UTF-8 but
     * keys are appended raw, and a null value becomes the text "null" through value+"".
     */
    public static String buildUrl(String aUriStr, Map<String, String> aParams){
        //构建请求参数
        if (aParams == null || aParams.size() == 0) {
            return aUriStr;
        }
        StringBuilder sb = new StringBuilder(aUriStr);
        sb.append("?");
        boolean firstParam = true;
        for (Map.Entry<String, String> param : aParams.entrySet()) {
            if (!firstParam) {
                sb.append("&");
            } else {
                firstParam = false;
            }
            Object key = param.getKey();
            Object value = param.getValue();
            try {
                // If encoding ever failed, this pair would be dropped, but its "&" separator would
                // already have been appended.
                sb.append(key+"="+ URLEncoder.encode(value+"","UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        String result = sb.toString();
        return result;
    }

    /**
     * Returns false when either string is empty; otherwise true only when verName's version is
     * strictly greater than confVersion's.
     */
    public static boolean isVersionNewer(String verName, String confVersion) {
        if (TextUtils.isEmpty(verName) || TextUtils.isEmpty(confVersion)) {
            return false;
        }
        return isVersionGreater(verName, confVersion);
    }

    /**
     * Each side is reduced to its first "digit.digit" match and compared as a float. Only one
     * digit on each side of the dot is taken, so "V12.3" reads as "2.3", and "1.5" against "1.4"
     * gives 1.5 > 1.4, which is true. A string with no match makes the result false.
     */
    private static boolean isVersionGreater(String current, String newVer) {
        String reg = "[\\d][.][\\d]";
        Pattern pattern = Pattern.compile(reg);
        Matcher matcher = pattern.matcher(current);
        String currentVerSion;
        if (matcher.find()) {
            currentVerSion = matcher.group(0);
        } else {
            return false;
        }

        matcher = pattern.matcher(newVer);
        String configVersion;
        if (matcher.find()) {
            configVersion = matcher.group(0);
        } else {
            return false;
        }

        if (TextUtils.isEmpty(currentVerSion) || TextUtils.isEmpty(configVersion)) {
            return false;
        }
        try {
            float currentSion = Float.valueOf(currentVerSion);
            float configSion = Float.valueOf(configVersion);
            return currentSion > configSion;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Encodes the first "digit.digit" match as major*100+minor, then multiplies by 100 for each
     * missing third part. "1.9" gives 109 and then 10900, below 20000 for "2.0", so the result is
     * false. With no match the result is false.
     */
    public static boolean isVersionAtLeast2_0(String current) {
        String request = "2.0";
        String reg = "[\\d][.][\\d]";
        Pattern pattern = Pattern.compile(reg);
        Matcher matcher = pattern.matcher(current);
        String currentVerSion;
        if (matcher.find()) {
            currentVerSion = matcher.group(0);
        } else {
            return false;
        }

        String[] versions1 = currentVerSion.split("\\.");
        String[] versions2 = request.split("\\.");

        int currentCode1 = 0;
        for (String v : versions1) {
            currentCode1 = currentCode1 * 100 + Integer.parseInt(v);
        }
        if (versions1.length < 3) {
            for (int i = 0; i < 3 - versions1.length; i++) {
                currentCode1 = currentCode1 * 100;
            }
        }

        int currentCode2 = 0;
        for (String v : versions2) {
            currentCode2 = currentCode2 * 100 + Integer.parseInt(v);
        }
        if (versions2.length < 3) {
            for (int i = 0; i < 3 - versions2.length; i++) {
                currentCode2 = currentCode2 * 100;
            }
        }

        return currentCode1 >= currentCode2;
    }

    /**
     * Reads two JSON string resources into the settings list and the detail list, which must line
     * up by index, with at least as many details as settings. Each detail map gets its asset image
     * paths and is keyed by its downFileName. A later duplicate key replaces an earlier one.
     */
    public static void loadLearnData(Context ctx) {
        Gson gson = AppConfig.gson;
        AppState.settingsList = gson.fromJson(ctx.getString(R.string.itemJson), new TypeToken<List<Map<String, Object>>>() {
        }.getType());
        String learnJson = ctx.getString(R.string.detailJson);
        List<Map<String, String>> detailList = gson.fromJson(learnJson, new TypeToken<List<Map<String, String>>>() {
        }.getType());
        Map<String, Map<String, String>> settingsByKey = new HashMap<>(AppState.settingsList.size());
        for (int i = 0; i < AppState.settingsList.size(); i++) {
            String downFileName = String.valueOf(AppState.settingsList.get(i).get("downFileName"));
            Map<String, String> setting = detailList.get(i);
            setting.put("picUrl", "asset:///default_master_learn/p" + downFileName);
            // The shadow path uses the first 8 characters of downFileName, so every name must have
            // at least 8. "abcdefgh01.jpg" gives ".../xabcdefgh.png", while the picture path is
            // ".../pabcdefgh01.jpg".
            setting.put("shadowUrl", "asset:///default_master_learn/x" + downFileName.substring(0, 8) + ".png");
            settingsByKey.put(downFileName, setting);
        }
        AppState.settingsByKey = settingsByKey;
    }

    /**
     * Empty or null input returns "". The two listed lens codes become readable, for example
     * "YI_42.5_1.8" becomes "YI 42.5mm f/1.8". Any other name of 20 or more characters is cut to
     * 17 characters plus "...", which gives 20 in total.
     */
    public static String formatLensName(String src) {
        String result = "";
        if (!TextUtils.isEmpty(src)) {
            StringBuffer sb = new StringBuffer();
            sb.append(src);
            if (src.equals("YI_42.5_1.8") || src.equals("YI_12-40_3.5-5.6")) {
                int index1 = sb.indexOf("_");
                int index2 = sb.lastIndexOf("_");
                int s = "_".length();
                if (index1 > 0 && index2 > 0 && index1 < index2) {
                    // This swaps one character for one, so index2, found before the swap, still
                    // points at the last underscore.
                    sb.replace(index1, index1+s, " ");
                    sb.replace(index2, index2+s, "mm f/");
                    result = sb.toString();
                } else {
                    Logger.warn("CommonUtil", "wrong lens type : " + src);
                }
            } else {
                if (sb.length() >= 20) {
                    sb = new StringBuffer(sb.substring(0, 20 - "...".length()));
                    sb.append("...");
                }
                result = sb.toString();
            }
        }
        return result;
    }

    /**
     * False when the camera reports no firmware version. Otherwise "2.1" gives 20100, below 20200
     * for "2.2". A version with no "digit.digit" match becomes -1, which also gives false.
     */
    public static boolean isFirmwareAtLeast2_2() {
        if (TextUtils.isEmpty(CameraManager.getInstance().getCameraBean().getFirmwareVersion())) {
            return false;
        }
        String request = "2.2";
        int currentCode = parseVersionCode(CameraManager.getInstance().getCameraBean().getFirmwareVersion());
        int requestCode = parseVersionCode(request);

        return (currentCode >= requestCode);
    }

    /**
     * Returns the first "digit.digit" match as a three-part code, major*10000 + minor*100, for
     * example "3.2" gives 30200. It returns -1 when there is no match.
     */
    private static int parseVersionCode(String verStr) {
        String reg = "[\\d][.][\\d]";
        Pattern pattern = Pattern.compile(reg);
        Matcher matcher = pattern.matcher(verStr);
        String current;
        if (matcher.find()) {
            current = matcher.group(0);
        } else {
            return -1;
        }

        int result = 0;
        String[] versions = current.split("\\.");

        if (versions.length == 0) {
            return -1;
        }

        for (String v : versions) {
            if (TextUtils.isEmpty(v)) {
                return -1;
            }
            result = result * 100 + Integer.parseInt(v);
        }
        if (versions.length < 3) {
            for (int i = 0; i < 3 - versions.length; i++) {
                result = result * 100;
            }
        }
        return result;
    }

    /**
     * Builds a 15-character string: "35" plus the last digit of the length of each of 13 Build
     * fields. Its hash becomes the UUID's high bits and the serial's hash its low bits, so the
     * same build values and serial always give the same id.
     */
    public static String getDeviceId() {
        String m_szDevIDShort = "35" + (Build.BOARD.length() % 10) + (Build.BRAND.length() % 10) + (Build.CPU_ABI.length() % 10) + (Build.DEVICE.length() % 10) + (Build.DISPLAY.length() % 10) + (Build.HOST.length() % 10) + (Build.ID.length() % 10) + (Build.MANUFACTURER.length() % 10) + (Build.MODEL.length() % 10) + (Build.PRODUCT.length() % 10) + (Build.TAGS.length() % 10) + (Build.TYPE.length() % 10) + (Build.USER.length() % 10);

        String serial;
        try {
            // SERIAL is read by reflection. If that throws, the fixed text "serial" supplies the
            // low bits.
            serial = android.os.Build.class.getField("SERIAL").get(null).toString();

            //使用serial号
            return new UUID(m_szDevIDShort.hashCode(), serial.hashCode()).toString();
        } catch (Exception exception) {
            serial = "serial"; // 随便一个初始化
        }
        //serial需要一个初始化
        //使用硬件信息拼凑出来的15位号码
        return new UUID(m_szDevIDShort.hashCode(), serial.hashCode()).toString();
    }

    /**
     * True when either the network or the GPS location provider is enabled.
     */
    public static boolean isLocationEnabled(Context mContext) {
        LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        boolean network_enabled = locationManager.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER);
        boolean gps_enabled = locationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER);
        if (network_enabled ||gps_enabled  ) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Same rule as isFirmwareAtLeast2_2 with a 3.2 threshold: "3.1" gives 30100, below 30200, so
     * false.
     */
    public static boolean isFirmwareAtLeast3_2() {
        if (TextUtils.isEmpty(CameraManager.getInstance().getCameraBean().getFirmwareVersion())) {
            return false;
        }
        int currentCode = parseVersionCode(CameraManager.getInstance().getCameraBean().getFirmwareVersion());
        int requestCode = parseVersionCode("3.2");
        return (currentCode >= requestCode);
    }

    /**
     * Maps the three plain EXIF rotation values to degrees. Every other value, including the flip
     * and transpose values and ORIENTATION_UNDEFINED, gives 0.
     */
    public static int exifOrientationToDegrees(int exifOrientation)
    {
        if(exifOrientation == ExifInterface.ORIENTATION_ROTATE_90)
        {
            return 90;
        }
        else if(exifOrientation == ExifInterface.ORIENTATION_ROTATE_180)
        {
            return 180;
        }
        else if(exifOrientation == ExifInterface.ORIENTATION_ROTATE_270)
        {
            return 270;
        }
        return 0;
    }

}
