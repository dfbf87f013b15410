package com.chartboost.heliumsdk.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.telephony.TelephonyManager;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.TimeZone;

/** The device and app facts behind SdkHelper, on Android's APIs. */
public class DeviceUtils {
    private static final String TAG = "DeviceUtils";
    private static Context sContext;

    /** The host hands in the application Context before the native side calls SdkHelper. */
    public static void setContext(Context context) {
        sContext = context.getApplicationContext();
    }

    static SharedPreferences prefs(String key) {
        return sContext.getSharedPreferences(key, Context.MODE_PRIVATE);
    }

    // The device's Android API level.
    public static int deviceInfo() {
        return Build.VERSION.SDK_INT;
    }

    public static long getCurrentTimeMillis() {
        return System.currentTimeMillis();
    }

    public static long getFirstInstallTime() {
        try {
            return sContext.getPackageManager().getPackageInfo(sContext.getPackageName(), 0).firstInstallTime;
        } catch (Exception e) {
            return 0;
        }
    }

    public static String getHOSTString() {
        return Build.HOST;
    }

    // The field narrowKey of the JSON object stored in the app's config under key ("" when absent).
    public static String getJSONObjectString(String key, String narrowKey) {
        try {
            return new JSONObject(AppConfig.getString(key)).optString(narrowKey);
        } catch (Exception e) {
            return "";
        }
    }

    public static String getLocaleString() {
        return Locale.getDefault().toString();
    }

    public static String getMODELString() {
        return Build.MODEL;
    }

    public static long getPreferenceLong(String key, String param) {
        return prefs(key).getLong(param, 0);
    }

    public static String getPreferenceString(String key, String param) {
        return prefs(key).getString(param, "");
    }

    private static TelephonyManager telephony() {
        return (TelephonyManager) sContext.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public static String getSimOperator() {
        return telephony().getSimOperator();
    }

    public static int getSettingsValue(String key) {
        return Settings.Global.getInt(sContext.getContentResolver(), key, 0);
    }

    public static String getTimeZoneString() {
        return TimeZone.getDefault().getID();
    }

    public static String getUpperCase(String key) {
        return key.toUpperCase(Locale.ROOT);
    }

    // Whether the device has a connected network to reach a host through.
    public static boolean isHostExit() {
        ConnectivityManager cm = (ConnectivityManager) sContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isRuntimeExecFinished(String command) {
        try {
            return Runtime.getRuntime().exec(command).waitFor() == 0;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isSimAbsent() {
        return telephony().getSimState() == TelephonyManager.SIM_STATE_ABSENT;
    }

    public static void putPreferenceLong(String key, String param, int value) {
        prefs(key).edit().putLong(param, value).apply();
    }

    public static void putPreferenceString(String key, String param, String value) {
        prefs(key).edit().putString(param, value).apply();
    }

    // Logs that the native side has started the helper.
    public static void start() {
        Log.d(TAG, "start");
    }

    // Logs an analytics event that the native side reports.
    public static void umEvent(String s) {
        Log.d(TAG, "umEvent " + s);
    }

    // Logs that the native side has begun its work.
    public static void workContent() {
        Log.d(TAG, "workContent");
    }

    public static String getHttpString(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("GET");
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toString("UTF-8");
        } catch (Exception e) {
            Log.d(TAG, "getHttpString " + url + ": " + e);
            return "";
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
