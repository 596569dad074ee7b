package com.selderix.sdk.utils;

import java.lang.reflect.Method;

public class SystemProperties {

    /**
     * Reads a system property through the hidden android.os.SystemProperties. Gives def when the
     * property is unset or the lookup fails.
     */
    public static String getSystemProperty(String key, String def) {
        try {
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            Method get = clazz.getMethod("get", String.class, String.class);
            return (String) get.invoke(null, key, def);
        } catch (Exception e) {
            return def;
        }
    }
}
