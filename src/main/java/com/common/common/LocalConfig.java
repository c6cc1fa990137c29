/*
 * Loads local_config.properties from the class path once, on first use, and answers every lookup
 * from that cached set. A missing file or a read error leaves the set empty, so each lookup
 * returns its default.
 */
package com.common.common;

import com.common.common.utils.CommonStringUtils;

import java.io.InputStream;
import java.util.Properties;

/**
 * Reads the app's local settings file, local_config.properties, shipped with the main code.
 */
public class LocalConfig {

    private static Properties properties;

    /**
     * synchronized so that two first calls on different threads can't both create and load the
     * set.
     */
    private static synchronized Properties load() {
        if (properties == null) {
            properties = new Properties();
            try (InputStream in = LocalConfig.class.getClassLoader().getResourceAsStream("local_config.properties")) {
                if (in != null) {
                    properties.load(in);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return properties;
    }

    public static String getString(String key, String def) {
        return load().getProperty(key, def);
    }

    public static int getInt(String key, int def) {
        // A missing key gives null, and toIntOrDefault turns that into def.
        return CommonStringUtils.toIntOrDefault(load().getProperty(key), def);
    }
}
