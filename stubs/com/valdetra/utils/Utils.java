package com.valdetra.utils;

import android.text.TextUtils;

import java.lang.reflect.Method;

/**
 * Stand-in for the head unit's utility library: string checks and system properties (read
 * through the platform's android.os.SystemProperties).
 */
public class Utils {
    public static boolean isEmptyStr(String str) {
        return TextUtils.isEmpty(str);
    }

    public static String getPropForString(String key, String def) {
        try {
            Method get = Class.forName("android.os.SystemProperties").getMethod("get", String.class, String.class);
            return (String) get.invoke(null, key, def);
        } catch (Exception e) {
            return def;
        }
    }

    public static int getPropForInt(String key, int def) {
        try {
            return Integer.parseInt(getPropForString(key, ""));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static boolean getPropForBoolean(String key, boolean def) {
        String value = getPropForString(key, "");
        if ("1".equals(value) || "true".equalsIgnoreCase(value)) return true;
        if ("0".equals(value) || "false".equalsIgnoreCase(value)) return false;
        return def;
    }
}
