package com.chartboost.heliumsdk.impl;

import android.content.Context;

/** The app's stored config: the preferences "config" that the game writes through SdkHelper.pps. */
public class AppConfig {
    public static final String CONFIG = "config";

    public static String getString(String key) {
        return DeviceUtils.sContext.getSharedPreferences(CONFIG, Context.MODE_PRIVATE).getString(key, null);
    }
}
