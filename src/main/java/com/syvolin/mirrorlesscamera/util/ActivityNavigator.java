/*
 * Starts activities and opens URLs through Android intents, but every method first asks
 * CommonUtil.isFastClick and returns without doing anything when it reports true, so a repeated
 * tap launches nothing. The Finish variants call finish on the calling activity only after
 * startActivity has been called.
 */
package com.syvolin.mirrorlesscamera.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class ActivityNavigator {

  public static void launch(Activity from, Class<?> target) {
    if (CommonUtil.isFastClick()) {
      return;
    }
    Intent intent = new Intent(from, target);
    from.startActivity(intent);
  }

  public static void launchWithClass(Activity from, Intent intent, Class<?> target) {
    if (CommonUtil.isFastClick()) {
      return;
    }
    // setClass replaces any component already on the caller's intent with target, but keeps the
    // intent's action, data and extras.
    intent.setClass(from, target);
    from.startActivity(intent);
  }

  public static void launchAndFinish(Activity from, Class<?> target) {
    if (CommonUtil.isFastClick()) {
      return;
    }
    Intent intent = new Intent(from, target);
    from.startActivity(intent);
    from.finish();
  }

  public static void openUrl(Context from, String url) {
    if (CommonUtil.isFastClick()) {
      return;
    }
    Uri uri = Uri.parse(url);
    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
    from.startActivity(intent);
  }

  public static void launchIntentAndFinish(Activity from, Intent intent) {
    if (CommonUtil.isFastClick()) {
      return;
    }
    from.startActivity(intent);
    from.finish();
  }

  public static void launchIntent(Activity from, Intent intent) {
    if (CommonUtil.isFastClick()) {
      return;
    }
    from.startActivity(intent);
  }
}
