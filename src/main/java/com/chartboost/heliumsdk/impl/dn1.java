package com.chartboost.heliumsdk.impl;

/** The app's stored config: the preferences "config" that the game writes through SdkHelper.pps. */
public class dn1 {
    public static final String CONFIG = "config";

    public static String c(String key) {
        return in1.sContext.getSharedPreferences(CONFIG, 0).getString(key, null);
    }
}
