// Stand-in for FolioReader's AppUtil: keeps the reader Config as JSON in shared preferences.
package com.folioreader.util;

import android.content.Context;

import com.folioreader.Config;

import org.json.JSONException;
import org.json.JSONObject;

public class AppUtil {
    private static final String PREFS = "folioreader";
    private static final String KEY_CONFIG = "config";

    public static void saveConfig(Context context, Config config) {
        try {
            // Only the scroll direction is stored, whereas FolioReader's AppUtil saves the whole
            // Config as JSON.
            String json = new JSONObject().put("allowedDirection", config.getAllowedDirection().name()).toString();
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_CONFIG, json).apply();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Config getSavedConfig(Context context) {
        String json = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_CONFIG, null);
        if (json == null) return null;
        try {
            return new Config().setAllowedDirection(
                    Config.AllowedDirection.valueOf(new JSONObject(json).getString("allowedDirection")));
        } catch (JSONException | IllegalArgumentException e) {
            return null;
        }
    }
}
