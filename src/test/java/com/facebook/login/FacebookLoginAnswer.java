package com.facebook.login;

import android.content.Intent;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookSdk;

import java.util.Collections;
import java.util.Date;

/**
 * What Facebook's login screen (FacebookActivity) hands back when the user has signed in: the
 * result intent LoginManager reads, built from the request LoginManager put in the intent that
 * started the screen. The screen itself (Facebook's web sign-in) cannot run here. Lives in the
 * SDK's package because the result type is package-private.
 */
public final class FacebookLoginAnswer {
    private FacebookLoginAnswer() {
    }

    public static Intent signedIn(Intent loginScreen, String token, String facebookUserId) {
        Bundle extras = loginScreen.getBundleExtra(LoginFragment.REQUEST_KEY);
        LoginClient.Request request = extras.getParcelable(LoginFragment.EXTRA_REQUEST);
        AccessToken accessToken = new AccessToken(token, FacebookSdk.getApplicationId(), facebookUserId,
                request.getPermissions(), Collections.<String>emptySet(), AccessTokenSource.WEB_VIEW,
                new Date(System.currentTimeMillis() + 3600_000L), new Date(), null);
        Bundle result = new Bundle();
        result.putParcelable(LoginFragment.RESULT_KEY, LoginClient.Result.createTokenResult(request, accessToken));
        return new Intent().putExtras(result);
    }
}
