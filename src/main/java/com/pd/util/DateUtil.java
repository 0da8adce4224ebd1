package com.pd.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Time stamps for the editor's file names.
 */
public class DateUtil {

    /** yyyyMMdd_HHmmss: digits and an underscore only, so it fits in a file name. */
    public static String formatToNormalStyleV2(long time) {
        return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date(time));
    }
}
