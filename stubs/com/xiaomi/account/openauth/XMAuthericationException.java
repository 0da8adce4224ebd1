// Stand-in for the Xiaomi account OAuth SDK's com.xiaomi.account.openauth.XMAuthericationException
// (vendor jar, not served): the authorisation failure XiaomiOAuthFuture.getResult() may throw.
package com.xiaomi.account.openauth;

public class XMAuthericationException extends Exception {
    public XMAuthericationException(String message) {
        super(message);
    }
}
