/*
 * Holds shared string keys and numeric settings, including a socket timeout in milliseconds.
 */
package com.lorlelia.majid.appConstants;

/**
 * general constants
 * */
public class AppConstants {
    final public static String TOKEN                = "token";
    final public static String PERCENT              = "PERCENT";
    final public static String DOWNLOAD_LENGHT      = "downloadLength";

    /**
     * socket timeout
     * (milli seconds)
     * */
    final public static int SOCKET_TIMEOUT = 30000;
}
