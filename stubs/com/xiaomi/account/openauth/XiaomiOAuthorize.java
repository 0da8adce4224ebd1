// Stand-in for the Xiaomi account OAuth SDK's com.xiaomi.account.openauth.XiaomiOAuthorize (vendor jar,
// not served): the request builder. No Xiaomi account page opens; startGetAccessToken hands back an
// access token and MAC key made on this device for the phone's Xiaomi account (one per phone, kept as a
// system account), and accountOf plays the account service a server asks whose token it is.
package com.xiaomi.account.openauth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;

import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

public class XiaomiOAuthorize {
    /** Lifetime of a token, in seconds (90 days). */
    private static final String EXPIRES_IN = "7776000";
    private static final SecureRandom random = new SecureRandom();
    /** The account service's record: "token macKey" -> the account it was issued to. */
    private static final Map<String, String> issued = new ConcurrentHashMap<>();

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
        AccountManager accounts = AccountManager.get(activity);
        if (accounts.getAccountsByType("com.xiaomi").length == 0) {
            accounts.addAccountExplicitly(new Account(randomHex(8), "com.xiaomi"), null, null);
        }
        final String account = accounts.getAccountsByType("com.xiaomi")[0].name;
        return new XiaomiOAuthFuture<XiaomiOAuthResults>(new Callable<XiaomiOAuthResults>() {
            @Override
            public XiaomiOAuthResults call() {
                XiaomiOAuthResults results = new XiaomiOAuthResults(randomHex(32), EXPIRES_IN, randomHex(16));
                issued.put(results.getAccessToken() + " " + results.getMacKey(), account);
                return results;
            }
        });
    }

    /** The account service's answer to a server: the account the token and its MAC key were issued to, or null. */
    public static String accountOf(String accessToken, String macKey) {
        return issued.get(accessToken + " " + macKey);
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
