package com.syvolin.mirrorlesscamera.common;

/**
 * appId is a boxed Long; compare it with equals, not ==.
 */
public class AppIdConfig {
    // App id placeholder
    public final static Long appId = 0L;
}
