package com.chartboost.heliumsdk.impl;

/** The app's stored config: the preferences "config" that the game writes through SdkHelper.pps. */
public class AppConfig {
    public static final String CONFIG = "config";

    public static String getString(String key) {
        return DeviceUtils.prefs(CONFIG).getString(key, null);
    }
}
