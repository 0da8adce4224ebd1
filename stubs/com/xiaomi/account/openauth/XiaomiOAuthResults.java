// Stand-in for the Xiaomi account OAuth SDK's com.xiaomi.account.openauth.XiaomiOAuthResults (vendor jar,
// not served): the access token, its lifetime in seconds and the MAC key of one authorisation.
package com.xiaomi.account.openauth;

public class XiaomiOAuthResults {
    private final String accessToken;
    private final String expiresIn;
    private final String macKey;

    XiaomiOAuthResults(String accessToken, String expiresIn, String macKey) {
        this.accessToken = accessToken;
        this.expiresIn = expiresIn;
        this.macKey = macKey;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getExpiresIn() {
        return expiresIn;
    }

    public String getMacKey() {
        return macKey;
    }

    @Override
    public String toString() {
        // The token and key stay out of logs.
        return "XiaomiOAuthResults{expiresIn=" + expiresIn + "}";
    }
}
