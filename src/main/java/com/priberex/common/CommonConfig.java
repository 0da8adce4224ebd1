/*
 * Holds one process-wide, mutable debug flag, off until something sets it.
 */
package com.priberex.common;

public class CommonConfig {
    /**
     * 是否是调试模式
     */
    public static boolean isDebug = false;
}
