package syu.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stand-in for the syu preference helper: string values in one private preference file.
 */
public class SharedPreferencesUtils {
    private final SharedPreferences mPreferences;

    public SharedPreferencesUtils(Context context) {
        mPreferences = context.getSharedPreferences("syu_preferences", Context.MODE_PRIVATE);
    }

    public String valueOfKey(String key, String def) {
        return mPreferences.getString(key, def);
    }

    public void putValue(String key, String value) {
        mPreferences.edit().putString(key, value).apply();
    }

    public void remove(String key) {
        mPreferences.edit().remove(key).apply();
    }
}
