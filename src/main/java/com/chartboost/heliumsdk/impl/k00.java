package com.chartboost.heliumsdk.impl;

public class k00 {
    public static StringBuilder a0(String s) {
        return new StringBuilder(s);
    }

    public static void G0(StringBuilder sb, String s, String tag) {
        sb.append(s);
        wn1.l(tag, sb.toString());
    }
}
