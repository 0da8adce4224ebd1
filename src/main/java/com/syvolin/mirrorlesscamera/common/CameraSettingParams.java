/*
 * Holds the app-wide camera settings as public static fields, together with enums that tie each
 * setting to the text used for it. Most text-carrying enums pair an overridden toString with a
 * static lookup. The lookup scans values() for an exact, case-sensitive match and falls back to a
 * fixed default constant when nothing matches, including on null. ImageSizeT turns an aspect and
 * quality pair into a resolution string. exposureModeEnableMap keeps one ExposureModeEnableBean
 * per exposure mode. The fields use no locking: any caller reads and writes them directly, and
 * only settingsReady and shooting are volatile.
 */
package com.syvolin.mirrorlesscamera.common;

import com.syvolin.mirrorlesscamera.bean.ExposureModeEnableBean;
import com.syvolin.util.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * Description：全局相机相关参数设置
 */
public class CameraSettingParams {

    /**
     * Resolution table where each row is an aspect ratio and each column a quality step, indexed
     * through the private index fields below.
     */
    public static class ImageSizeT{
        /**
         * Row order must match the aspect*Index fields and column order the quality*Index fields.
         * Every row has six entries, which matters because the bounds check in getResolution
         * measures columns on row 0 only.
         */
        private static String[][] resolutions=new String[][]{
                {
                        "8160 x 6120",
                        "5184 x 3888",
                        "4608 x 3456",
                        "3200 x 2400",

                        "1920 x 1440",
                        "640 x 480",
                },
                {
                        "8160 x 6120",
                        "5184 x 3456",
                        "4608 x 3072",
                        "3216 x 2144",

                        "1920 x 1280",
                        "624 x 416",
                },
                {
                        "8160 x 6120",
                        "5184 x 2920",
                        "4608 x 2592",
                        "3200 x 1800",

                        "1920 x 1080",
                        "640 x 360",
                },
                {
                        "8160 x 6120",
                        "3888 x 3888",
                        "3456 x 3456",
                        "2400 x 2400",

                        "1440 x 1440",
                        "480 x 480",
                }};

        /**
         * Row numbers into resolutions for 4:3, 3:2, 16:9 and 1:1, in that order.
         */
        private static int aspect43Index=0;
        private static int aspect32Index=1;
        private static int aspect169Index=2;
        private static int aspect11Index=3;
        /**
         * A value of -1 fails the bounds check in getResolution, so an unmapped aspect yields
         * "NotSupported" instead of an array exception.
         */
        private static int aspectDefaultIndex = -1;

        /**
         * Column numbers 0 to 5 into each resolutions row, one per ImageQualityValue constant.
         */
        private static int quality50Index=0;
        private static int quality20Index=1;
        private static int quality16Index=2;
        private static int quality8Index=3;
        private static int quality3Index=4;
        private static int qualityVgaIndex=5;
        private static int qualityDefaultIndex=-1;

        /**
         * Maps each enum to its index through two switches, then reads the table cell. For
         * example, A32 with V8 gives row 1, column 3, which is "3216 x 2144".
         */
        public static String getResolution(ImageAspectValue aspectValue, ImageQualityValue qualityValue){
            int ratioIndex=-1;
            // A null aspectValue throws NullPointerException here, because switching on a null
            // enum fails before any case or default is reached. The same holds for qualityValue
            // below.
            switch(aspectValue){
                case A43:
                    ratioIndex=aspect43Index;
                    break;
                case A32:
                    ratioIndex=aspect32Index;
                    break;
                case A169:
                    ratioIndex=aspect169Index;
                    break;
                case A11:
                    ratioIndex=aspect11Index;
                    break;
                default:
                    ratioIndex=aspectDefaultIndex;
                    break;

            }

            int qualityIndex=-1;
            switch(qualityValue){
                case V50:
                    qualityIndex=quality50Index;
                    break;
                case V20:
                    qualityIndex=quality20Index;
                    break;
                case V16:
                    qualityIndex=quality16Index;
                    break;
                case V8:
                    qualityIndex=quality8Index;
                    break;
                case V3:
                    qualityIndex=quality3Index;
                    break;
                case VGA:
                    qualityIndex=qualityVgaIndex;
                    break;
                default:
                    qualityIndex=qualityDefaultIndex;
                    break;
            }

            // The default branches set -1, so this check is what turns an unmapped enum constant
            // into the sentinel result.
            if(ratioIndex<0||ratioIndex>=resolutions.length||qualityIndex<0||qualityIndex>=resolutions[0].length){
                Logger.warn("CameraSettingParams", "index out of bound: ratio-"+ratioIndex+" quality-"+qualityIndex);
                // Returns the sentinel string instead of throwing, so callers must compare against
                // "NotSupported" to detect failure.
                return "NotSupported";
            }
            return resolutions[ratioIndex][qualityIndex];
        }
    }


    /**
     * These constants keep the default toString, so the lookup below matches the constant names
     * themselves, such as "P" or "Auto".
     */
    public enum ExposureMode {
        Auto,
        P,
        A,
        S,
        M,
        C;

        /**
         * Case-sensitive, so "p" or null falls through to Auto.
         */
        public static ExposureMode getExposureModeFromString(String mode){
            for (ExposureMode exposureMode : values()) {
                if (exposureMode.toString().equals(mode)) {
                    return exposureMode;
                }
            }
            return Auto;
        }
    }

    public enum MeteringModeValue {
        Multi,
        Spot,
        CenterWeighted;

        /**
         * Matches constant names exactly. Any other text, null included, gives Multi.
         */
        public static MeteringModeValue getMeteringModeValueFromString(String text){
            for (MeteringModeValue meteringModeValue : values()) {
                if (meteringModeValue.toString().equals(text)) {
                    return meteringModeValue;
                }
            }
            return Multi;
        }
    }

    /**
     * Display text differs from the constant names, and the lookup goes by the text.
     */
    public enum FocusModeValue {
        CAF("C-AF"),
        SAF("S-AF"),
        MF("MF");

        private String text;
        FocusModeValue(String text){
            this.text = text;
        }

        /**
         * Overridden so that string fields, logs and the lookup below all use the display text,
         * not name().
         */
        @Override
        public String toString() {
            return text;
        }

        /**
         * "C-AF" returns CAF, but "CAF" matches nothing and falls back to SAF, because comparison
         * uses toString.
         */
        public static FocusModeValue getFocusModeFromString(String text) {
            for (FocusModeValue focusModeValue : values()) {
                if (focusModeValue.toString().equals(text)) {
                    return focusModeValue;
                }
            }
            return SAF;
        }
    }

    public enum ImageQualityValue {
        V50("50"),
        V20("20"),
        V16("16"),
        V8("8"),
        V3("3"),
        VGA("VGA");

        private String text;
        ImageQualityValue(String text){
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }

        /**
         * "50" returns V50, while "V50" matches nothing and falls back to V16.
         */
        public static ImageQualityValue getImageQualityValueFromString(String text) {
            for (ImageQualityValue imageQualityValue : values()) {
                if (imageQualityValue.toString().equals(text)) {
                    return imageQualityValue;
                }
            }
            return V16;
        }
    }

    public enum ImageAspectValue {
        A43("4:3"),
        A32("3:2"),
        A169("16:9"),
        A11("1:1");

        private String text;
        ImageAspectValue(String text){
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }

        /**
         * "16:9" returns A169. Unknown text, such as "16x9", gives A43.
         */
        public static ImageAspectValue getImageAspectValueFromString(String text) {
            for (ImageAspectValue aspectValue : values()) {
                if (aspectValue.toString().equals(text)) {
                    return aspectValue;
                }
            }
            return A43;
        }
    }

    public enum FileFormatValue {
        JPG_S("JPG-S"),
        JPG_M("JPG-M"),
        JPG_L("JPG-L"),
        RAW("RAW"),
        RAW_JPG_S("RAWJ-S"),
        RAW_JPG_M("RAWJ-M"),
        RAW_JPG_L("RAWJ-L"),
        ;

        private String text;
        FileFormatValue(String text)
        {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }

        /**
         * "RAWJ-L" returns RAW_JPG_L, while the constant name "RAW_JPG_L" falls through to JPG_M.
         */
        public static FileFormatValue getFileFormatValueFromString(String text){
            for (FileFormatValue value : values()) {
                if (value.toString().equals(text)) {
                    return value;
                }
            }

            return JPG_M;
        }
    }

    public enum DriveModeValue {
        Single("Single", 0),
        Continuous("Continuous", 0),
        Delay2("2SDelay", 2),
        Delay10("10SDelay", 10);

        private String text;
        private int time;

        /**
         * time is stored per constant: 0 for Single and Continuous, 2 for Delay2, 10 for Delay10.
         */
        DriveModeValue(String text, int time){
            this.text = text;
            this.time = time;
        }

        @Override
        public String toString() {
            return text;
        }

        /**
         * Returns that stored number, so a caller can treat 0 as no delay.
         */
        public int getTimer() {
            return time;
        }

        /**
         * Matches on text such as "2SDelay"; "Delay2" falls back to Single.
         */
        public static DriveModeValue getDriveModeValueFromString(String text){
            for (DriveModeValue mode : values()) {
                if (mode.toString().equals(text)) {
                    return mode;
                }
            }
            return Single;
        }
    }

    /**
     * Constants run in ascending order from 1.0 to 32. minFNumberText and maxFNumberText below
     * take the first and last entries.
     */
    public enum FNValue{
        F1p0("1.0"),
        F1p2("1.2"),
        F1p4("1.4"),
        F1p7("1.7"),
        F1p8("1.8"),
        F2p0("2.0"),
        F2p2("2.2"),
        F2p5("2.5"),
        F2p8("2.8"),
        F3p2("3.2"),
        F3p5("3.5"),
        F4p0("4.0"),
        F4p5("4.5"),
        F5p0("5.0"),
        F5p6("5.6"),
        F6p3("6.3"),
        F7p1("7.1"),
        F8p0("8.0"),
        F9p0("9.0"),
        F10("10"),
        F11("11"),
        F13("13"),
        F14("14"),
        F16("16"),
        F18("18"),
        F20("20"),
        F22("22"),
        F25("25"),
        F29("29"),
        F32("32"),
        ;

        private String text;
        FNValue(String text){
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }

        /**
         * An unknown value gives F5p0, which cannot be told apart from a real "5.0", so use
         * isValid first when that difference matters.
         */
        public static FNValue getFNValueFromString(String text) {
            for (FNValue fnValue : values()) {
                if (fnValue.toString().equals(text)) {
                    return fnValue;
                }
            }
            return F5p0;
        }

        /**
         * Uses the same scan as getFNValueFromString but reports whether a match exists, without
         * substituting a default.
         */
        public static boolean isValid(String text){
            for(FNValue fnValue:values()){
                if(fnValue.toString().equals(text))
                    return true;
            }
            return false;
        }
    }

    /**
     * Each constant has two strings. text puts a trailing double quote on whole-second and longer
     * times and gives fractions as a bare denominator. value spells both out with an "s" suffix.
     * Time and Bulb use the same word for both.
     */
    public enum ShutterSpeedValue {
        Time("TIME", "TIME"),
        Bulb("BULB", "BULB"),
        S60("60\"", "60s"),
        S50("50\"", "50s"),
        S40("40\"", "40s"),
        S30("30\"", "30s"),
        S25("25\"", "25s"),
        S20("20\"", "20s"),
        S15("15\"", "15s"),
        S13("13\"", "13s"),
        S10("10\"", "10s"),
        S8("8\"", "8s"),
        S6("6\"", "6s"),
        S5("5\"", "5s"),
        S4("4\"", "4s"),
        S3p2("3.2\"", "3.2s"),
        S2p5("2.5\"", "2.5s"),
        S2("2\"", "2s"),
        S1p6("1.6\"", "1.6s"),
        S1p3("1.3\"", "1.3s"),
        S1("1\"", "1s"),
        R1p3("1.3", "1/1.3s"),
        R1p6("1.6", "1/1.6s"),
        R2("2", "1/2s"),
        R2p5("2.5", "1/2.5s"),
        R3("3", "1/3s"),
        R4("4", "1/4s"),
        R5("5", "1/5s"),
        R6("6", "1/6s"),
        R8("8", "1/8s"),
        R10("10", "1/10s"),
        R13("13", "1/13s"),
        R15("15", "1/15s"),
        R20("20", "1/20s"),
        R25("25", "1/25s"),
        R30("30", "1/30s"),
        R40("40", "1/40s"),
        R50("50", "1/50s"),
        R60("60", "1/60s"),
        R80("80", "1/80s"),
        R100("100", "1/100s"),
        R125("125", "1/125s"),
        R160("160", "1/160s"),
        R200("200", "1/200s"),
        R250("250", "1/250s"),
        R320("320", "1/320s"),
        R400("400", "1/400s"),
        R500("500", "1/500s"),
        R640("640", "1/640s"),
        R800("800", "1/800s"),
        R1000("1000", "1/1000s"),
        R1250("1250", "1/1250s"),
        R1600("1600", "1/1600s"),
        R2000("2000", "1/2000s"),
        R2500("2500", "1/2500s"),
        R3200("3200", "1/3200s"),
        R4000("4000", "1/4000s");

        private String text;
        private String value;
        ShutterSpeedValue(String text, String value) {
            this.text = text;
            this.value = value;
        }

        @Override
        public String toString() {
            return text;
        }

        public String getValue() {
            return value;
        }

        /**
         * Matches on text: "15" returns R15 (value "1/15s"), while "15\"" returns S15. Unknown
         * input also gives S15, not R15.
         */
        public static ShutterSpeedValue getShutterSpeedFromString(String text) {
            for (ShutterSpeedValue shutterSpeedValue : values()) {
                if (shutterSpeedValue.toString().equals(text)) {
                    return shutterSpeedValue;
                }
            }
            return S15;
        }

        /**
         * Matches on value instead: "1/15s" returns R15 and "15s" returns S15. The fallback is
         * again S15.
         */
        public static ShutterSpeedValue getShutterSpeedFromValue(String value) {
            for (ShutterSpeedValue shutterSpeedValue : values()) {
                if (shutterSpeedValue.getValue().equals(value)) {
                    return shutterSpeedValue;
                }
            }
            return S15;
        }
    }

    /**
     * text carries a "+" on positive steps but value does not. The two lookups below therefore
     * read different formats.
     */
    public enum EVValue {
        N5p0("-5.0", "-5.0"),
        N4p7("-4.7", "-4.7"),
        N4p3("-4.3", "-4.3"),
        N4p0("-4.0", "-4.0"),
        N3p7("-3.7", "-3.7"),
        N3p3("-3.3", "-3.3"),
        N3p0("-3.0", "-3.0"),
        N2p7("-2.7", "-2.7"),
        N2p3("-2.3", "-2.3"),
        N2p0("-2.0", "-2.0"),
        N1p7("-1.7", "-1.7"),
        N1p3("-1.3", "-1.3"),
        N1p0("-1.0", "-1.0"),
        N0p7("-0.7", "-0.7"),
        N0p3("-0.3", "-0.3"),
        ZERO("0.0", "0.0"),
        P0p3("+0.3", "0.3"),
        P0p7("+0.7", "0.7"),
        P1p0("+1.0", "1.0"),
        P1p3("+1.3", "1.3"),
        P1p7("+1.7", "1.7"),
        P2p0("+2.0", "2.0"),
        P2p3("+2.3", "2.3"),
        P2p7("+2.7", "2.7"),
        P3p0("+3.0", "3.0"),
        P3p3("+3.3", "3.3"),
        P3p7("+3.7", "3.7"),
        P4p0("+4.0", "4.0"),
        P4p3("+4.3", "4.3"),
        P4p7("+4.7", "4.7"),
        P5p0("+5.0", "5.0");


        private String text;
        private String value;
        EVValue(String text, String value) {
            this.text = text;
            this.value = value;
        }

        @Override
        public String toString() {
            return text;
        }

        public String getValue() {
            return value;
        }

        /**
         * Compares against text: "+0.3" returns P0p3, but "0.3" matches nothing and gives ZERO.
         */
        public static EVValue getEVFromString(String text) {
            for (EVValue evValue : values()) {
                if (evValue.toString().equals(text)) {
                    return evValue;
                }
            }
            return ZERO;
        }

        /**
         * Compares against value: "0.3" returns P0p3 and "-0.3" returns N0p3. Unknown input gives
         * ZERO.
         */
        public static EVValue getEVFromValue(String value) {
            for (EVValue evValue : values()) {
                if (evValue.getValue().equals(value)) {
                    return evValue;
                }
            }
            return ZERO;
        }
    }

    public enum ISOValue {
        Auto("Auto"),
        V100("100"),
        V2000("200"),
        V400("400"),
        V800("800"),
        V1600("1600"),
        V3200("3200"),
        V6400("6400"),
        V12800("12800"),
        V25600("25600"),
        ;

        private String text;
        ISOValue(String text){
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }

        /**
         * "Auto" returns Auto and "1600" returns V1600. Anything else, null included, gives Auto.
         */
        public static ISOValue getISOFromString(String text) {
            for (ISOValue isoValue : values()) {
                if (isoValue.toString().equals(text)) {
                    return isoValue;
                }
            }
            return Auto;
        }
    }

    /**
     * Four named presets after Auto, then numeric texts in ascending order. The lookup matches
     * those texts exactly, such as "5600".
     */
    public enum WBValue {
        Auto("Auto"),
        Sunny("Sunny"),
        Shadow("Shadow"),
        Cloudy("Cloudy"),
        Incandescent("Incandescent"),
        K2000("2000"),
        K2050("2050"),
        K2100("2100"),
        K2150("2150"),
        K2200("2200"),
        K2250("2250"),
        K2300("2300"),
        K2350("2350"),
        K2400("2400"),
        K2450("2450"),
        K2500("2500"),
        K2550("2550"),
        K2600("2600"),
        K2650("2650"),
        K2700("2700"),
        K2750("2750"),
        K2800("2800"),
        K2850("2850"),
        K2900("2900"),
        K2950("2950"),
        K3000("3000"),
        K3100("3100"),
        K3200("3200"),
        K3300("3300"),
        K3400("3400"),
        K3500("3500"),
        K3600("3600"),
        K3700("3700"),
        K3800("3800"),
        K3900("3900"),
        K4000("4000"),
        K4200("4200"),
        K4400("4400"),
        K4600("4600"),
        K4800("4800"),
        K5000("5000"),
        K5200("5200"),
        K5400("5400"),
        K5600("5600"),
        K5800("5800"),
        K6000("6000"),
        K6200("6200"),
        K6400("6400"),
        K6600("6600"),
        K6800("6800"),
        K7000("7000"),
        K7500("7500"),
        K8000("8000"),
        K8500("8500"),
        K9000("9000"),
        K9500("9500"),
        K10000("10000"),
        K10500("10500"),
        K11000("11000"),
        K11500("11500")
        ;

        private String text;
        WBValue(String text){
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }

        /**
         * Unknown text, or text with a different format such as "5600K", falls back to Auto.
         */
        public static WBValue getWBValueFromString(String text) {
            for (WBValue wbValue : values()) {
                if (wbValue.toString().equals(text)) {
                    return wbValue;
                }
            }
            return Auto;
        }
    }

    /**
     * No text override or lookup, so conversion from text is left to callers.
     */
    public enum DoFocusValue {
        Auto,
        Manual
    }

    public enum ColorModeValue {
        Standard("Standard"),
        Portrait("Portrait"),
        Vivid("Vivid"),
        NaturalBW("NaturalBW"),
        HContrastBW("HContrastBW")
        ;

        private String text;
        ColorModeValue(String text){
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }

        /**
         * Exact match on the display text. Otherwise the result is Standard.
         */
        public static ColorModeValue getColorModeValueFromString(String text) {
            for (ColorModeValue colorModeValue : values()) {
                if (colorModeValue.toString().equals(text)) {
                    return colorModeValue;
                }
            }
            return Standard;
        }
    }

    /**
     * Unlike the other text enums, this one has no static lookup from text.
     */
    public enum AutoPlayValue {
        OFF("OFF"),
        V0p5("0.5"),
        V1("1"),
        V2("2"),
        V3("3"),
        V5("5")
        ;

        private String text;
        AutoPlayValue(String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return this.text;
        }
    }

    /**
     * Both stay null until some caller assigns them.
     */
    public static String cameraSsid;
    public static String cameraPassword;
    /** The camera's address (host[:port]); the system property camera.address points it elsewhere. */
    public static String cameraIp = System.getProperty("camera.address", "192.168.0.10");

    /**
     * Each default here equals its enum's lookup fallback except two: fNumber starts at F4p5 while
     * the fallback is F5p0, and shutterSpeed starts at R15 while the fallback is S15.
     */
    public static ExposureMode exposureMode = ExposureMode.Auto;
    public static MeteringModeValue meteringMode = MeteringModeValue.Multi;
    public static FocusModeValue focusMode = FocusModeValue.SAF;
    public static ImageQualityValue imageQuality = ImageQualityValue.V16;
    public static ImageAspectValue imageAspect = ImageAspectValue.A43;
    public static FileFormatValue fileFormat = FileFormatValue.JPG_M;

    public static DriveModeValue driveMode = DriveModeValue.Single;

    public static FNValue fNumber = FNValue.F4p5;
    public static ShutterSpeedValue shutterSpeed = ShutterSpeedValue.R15;
    public static EVValue evCompensation = EVValue.ZERO;
    public static ISOValue iso = ISOValue.Auto;
    public static WBValue whiteBalance = WBValue.Auto;
    public static DoFocusValue doFocus = DoFocusValue.Auto;
    public static ColorModeValue colorMode = ColorModeValue.Standard;
    /**
     * volatile makes a write on one thread visible to readers on others without locking. The plain
     * static fields around it get no such guarantee.
     */
    public static volatile boolean settingsReady;


    /**
     * Starts equal to shutterSpeed's initial value R15.
     */
    public static ShutterSpeedValue lastShutterSpeed = ShutterSpeedValue.R15;
    public static String isoText = "100";
    /**
     * Initial texts come from enum toString: "4.5" here and for selectedFNumberText, "1.0" for the
     * minimum and "32" for the maximum.
     */
    public static String fNumberText = FNValue.F4p5.toString();
    public static String selectedFNumberText = FNValue.F4p5.toString();
    public static String minFNumberText = FNValue.F1p0.toString();
    public static String maxFNumberText = FNValue.F32.toString();
    /**
     * Holds "Auto", the toString of WBValue.Auto.
     */
    public static String whiteBalanceText = WBValue.Auto.toString();
    public static int timerIndex = 0;

    public static AutoPlayValue autoPlay = AutoPlayValue.OFF;
    /**
     * Cleared, together with driveMode, by resetShootingState.
     */
    public static volatile boolean shooting = false;
    public static int focusDistanceIndex = 0;
    public static int exposureCompensationIndex = 0;
    public static int shotCountIndex = 0;
    /**
     * Stays 0 until assigned.
     */
    public static long lastUpdateTime = 0;
    public static boolean enabled = true;

    public static boolean pending = false;

    public static boolean remoteControlMode = false;
    public static int batteryLevel = 0;
    public static String statusIsoValue = "100";
    public static String focusSupport;
    public static String delayShootCount;
    public static String adjustMfValue;
    public static int currentFocusX = 360;
    public static int currentFocusY = 240;
    public static long apiQueryCount = 0;

    /**
     * Filled by an instance initializer inside an anonymous HashMap subclass. The reference is
     * final, but the map itself stays mutable and unsynchronized. There is one entry for each of
     * the six ExposureMode constants, so get returns non-null for any non-null mode.
     */
    public static final Map<ExposureMode, ExposureModeEnableBean> exposureModeEnableMap
            = new HashMap<ExposureMode, ExposureModeEnableBean>() {
        {
            put(ExposureMode.Auto, new ExposureModeEnableBean(false, false, false, false, true, 115));
            put(ExposureMode.P, new ExposureModeEnableBean(false, false, true, true, true, 113));
            put(ExposureMode.A, new ExposureModeEnableBean(true, false, true, true, true, 111));
            put(ExposureMode.S, new ExposureModeEnableBean(false, true, true, true, true, 112));
            put(ExposureMode.M, new ExposureModeEnableBean(true, true, false, true, true, 112));
            put(ExposureMode.C, new ExposureModeEnableBean(true, true, true, true, true, 111));
        }
    };

    public static String versionText = "1";

    /**
     * Starts at 111, the same final constructor argument the map gives modes A and C.
     */
    public static int exposureModeCode = 111;


    /**
     * Resets only driveMode and the shooting flag. Every other setting keeps its current value.
     */
    public static void resetShootingState() {
        driveMode = DriveModeValue.Single;
        shooting = false;
    }

}
