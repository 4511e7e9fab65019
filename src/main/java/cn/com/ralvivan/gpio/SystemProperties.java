package cn.com.ralvivan.gpio;

import java.util.List;

/**
 * Gets system properties.
 */
public final class SystemProperties {
    private static String command = "getprop";

    /**
     * Get system properties by key.
     *
     * @param key keys which want to get
     * @return value of the key
     */
    public static String getProp(String key) {
        // Returns null for a null key. Otherwise the value comes from the first line of the
        // getprop output, and empty output makes get(0) throw.
        String ret = null;
        if (key != null) {
            List<?> result = android_serialport_api.b.a(command + " " + key, null);
            ret = (String) result.get(0);
        }
        return ret;
    }
}
