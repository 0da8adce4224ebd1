/*
 * Maps locale settings to short language codes. The system locale is reduced to "cn" or "en", and
 * AppEnvironment's app language is reduced to "zh", "de" or "en".
 */
package com.syvolin.mirrorlesscamera.util;

import com.syvolin.mirrorlesscamera.common.AppEnvironment;

import java.util.Locale;

public class LocaleHelper {
  /**
   * 根据系统语言返回语言类型
   *
   * @return 语言类型
   */
  public static String getLanguageCode() {
    Locale locale = Locale.getDefault();
    String language = locale.getLanguage();
    String country = locale.getCountry();
    String tmpLang = language + "-" + country;
    // Only the prefix is tested, so any Chinese locale gives "cn" whatever its country, including
    // an empty country.
    if (tmpLang.startsWith("zh")) {
      return "cn";
    } else {
      return "en";
    }
  }

  /**
   * APP语言，只保留 zh、de，其余转换为 en
   *
   * @return app设置语言
   */
  public static String getAppLanguage() {
    String appLanguage = AppEnvironment.getLanguage();
    // A null language from AppEnvironment would make this String switch throw a
    // NullPointerException.
    switch (appLanguage) {
      case "de":
        return "de";
      case "zh":
        return "zh";
      default:
        return "en";
    }
  }
}
