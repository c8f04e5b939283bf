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

    /** Null-safe; null equals null. */
    public static boolean equals(String a, String b) {
        return TextUtils.equals(a, b);
    }

    public static String getPropForString(String key, String def) {
        try {
            Method get = Class.forName("android.os.SystemProperties").getMethod("get", String.class, String.class);
            return (String) get.invoke(null, key, def);
        } catch (Exception e) {
            return def;
        }
    }

    /** Sets a system property; without the rights to (system uid for persist.*) nothing changes. */
    public static void writeSystemProperties(String key, String value) {
        try {
            Class.forName("android.os.SystemProperties").getMethod("set", String.class, String.class).invoke(null, key, value);
        } catch (Exception e) {
            e.printStackTrace();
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
