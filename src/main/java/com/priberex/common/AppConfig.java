/*
 * Holds one global switch, enabled, which starts true and is publicly writable.
 */
package com.priberex.common;

public class AppConfig {

    public static boolean enabled = true;
}
