package com.pd.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The photo editor's own settings: cached sticker lists (the server's JSON answers, kept as text)
 * and the style filter's results. Cleared at log-out.
 */
public class PreferenceUtil {
    private static final String PREFS_NAME = "pic_edit";
    private static PreferenceUtil instance;

    private final SharedPreferences prefs;

    private PreferenceUtil(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized PreferenceUtil getInstance(Context context) {
        if (instance == null) {
            instance = new PreferenceUtil(context);
        }
        return instance;
    }

    public String getString(String key) {
        return prefs.getString(key, null);
    }

    public void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public void remove(String key) {
        prefs.edit().remove(key).apply();
    }

    public void clear() {
        prefs.edit().clear().apply();
    }

    /** The sticker category list (JSON text), under the loader's category key. */
    public String getPicStickerClassify(String key) {
        return getString(key);
    }

    public void putPicStickerClassify(String key, String json) {
        putString(key, json);
    }

    /** The stickers of one category (JSON text), under the category id. */
    public String getPicStickerItems(String key) {
        return getString(key);
    }

    public void putPicStickerItems(String key, String json) {
        putString(key, json);
    }
}
