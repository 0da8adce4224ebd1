// Stand-in for the Xiaomi account OAuth SDK's com.xiaomi.account.openauth.XiaomiOAuthorize (vendor jar,
// not served): the request builder. No Xiaomi account page opens; startGetAccessToken hands back an
// access token and MAC key made on this device for the requested scopes.
package com.xiaomi.account.openauth;

import android.app.Activity;

import java.security.SecureRandom;
import java.util.concurrent.Callable;

public class XiaomiOAuthorize {
    /** Lifetime of a token, in seconds (90 days). */
    private static final String EXPIRES_IN = "7776000";
    private static final SecureRandom random = new SecureRandom();

    private long appId;
    private String redirectUrl;
    private int[] scope;
    private boolean skipConfirm;
    private boolean keepCookies;
    private boolean noMiui;

    public XiaomiOAuthorize setAppId(long appId) {
        this.appId = appId;
        return this;
    }

    public XiaomiOAuthorize setRedirectUrl(String redirectUrl) {
        this.redirectUrl = redirectUrl;
        return this;
    }

    public XiaomiOAuthorize setScope(int[] scope) {
        this.scope = scope;
        return this;
    }

    public XiaomiOAuthorize setSkipConfirm(boolean skipConfirm) {
        this.skipConfirm = skipConfirm;
        return this;
    }

    public XiaomiOAuthorize setKeepCookies(boolean keepCookies) {
        this.keepCookies = keepCookies;
        return this;
    }

    public XiaomiOAuthorize setNoMiui(boolean noMiui) {
        this.noMiui = noMiui;
        return this;
    }

    public XiaomiOAuthFuture<XiaomiOAuthResults> startGetAccessToken(Activity activity) {
        if (activity == null) {
            throw new IllegalArgumentException("activity is null");
        }
        return new XiaomiOAuthFuture<XiaomiOAuthResults>(new Callable<XiaomiOAuthResults>() {
            @Override
            public XiaomiOAuthResults call() {
                return new XiaomiOAuthResults(randomHex(32), EXPIRES_IN, randomHex(16));
            }
        });
    }

    private static String randomHex(int bytes) {
        byte[] data = new byte[bytes];
        random.nextBytes(data);
        StringBuilder sb = new StringBuilder(bytes * 2);
        for (byte b : data) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
