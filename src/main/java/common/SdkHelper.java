package common;

import com.chartboost.heliumsdk.impl.DeviceUtils;

public class SdkHelper extends DeviceUtils {
	
	public static native void nativeIsDelicious3(int srcType, int param);
	
	public static native boolean nativeIsDelicious2();
	
	public static int di() {
		return DeviceUtils.deviceInfo();
	}

	public static long gctm() {
		return DeviceUtils.getCurrentTimeMillis();
	}

	public static long gfit() {
		return DeviceUtils.getFirstInstallTime();
	}

	public static String ghs() {
		return DeviceUtils.getHOSTString();
	}

	public static String gjs(String key, String narrowKey) {
		return DeviceUtils.getJSONObjectString(key, narrowKey);
	}

	public static String gls() {
		return DeviceUtils.getLocaleString();
	}

	public static String gms() {
		return DeviceUtils.getMODELString();
	}

	public static long gpfl(String key, String param) {
		return DeviceUtils.getPreferenceLong(key, param);
	}

	public static String gps(String key, String param) {
		return DeviceUtils.getPreferenceString(key, param);
	}

	public static String gso() {
		return DeviceUtils.getSimOperator();
	}

	public static int gsv(String key) {
		return DeviceUtils.getSettingsValue(key);
	}

	public static String gtzs() {
		return DeviceUtils.getTimeZoneString();
	}

	public static String guc(String key) {
		return DeviceUtils.getUpperCase(key);
	}

	public static boolean ihe() {
		return DeviceUtils.isHostExit();
	}

	public static boolean iref(String key) {
		return DeviceUtils.isRuntimeExecFinished(key);
	}

	public static boolean isa() {
		return DeviceUtils.isSimAbsent();
	}

	public static void ppl(String key, String param, int value) {
		DeviceUtils.putPreferenceLong(key, param, value);
	}

	public static void pps(String key, String param, String value) {
		DeviceUtils.putPreferenceString(key, param, value);
	}

	public static void s() {
		DeviceUtils.start();
	}
	public static void ue(String s) {
		DeviceUtils.umEvent(s);
	}
	public static void wc() {
		DeviceUtils.workContent();
	}
	public static String ghs(String url) {
		return DeviceUtils.getHttpString(url);
	}
}
