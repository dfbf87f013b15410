package com.chartboost.heliumsdk.impl;

import android.util.Log;

public class wn1 {
    public static void l(String tag, String msg) {
        Log.d(tag, msg);
    }
}
