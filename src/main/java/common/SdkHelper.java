package common;

import com.chartboost.heliumsdk.impl.in1;

public class SdkHelper extends in1 {
	
	public static native void nativeIsDelicious3(int srcType, int param);
	
	public static native boolean nativeIsDelicious2();
	
	public static int di() {
		return in1.deviceInfo();
	}

	public static long gctm() {
		return in1.getCurrentTimeMillis();
	}

	public static long gfit() {
		return in1.getFirstInstallTime();
	}

	public static String ghs() {
		return in1.getHOSTString();
	}

	public static String gjs(String key, String narrowKey) {
		return in1.getJSONObjectString(key, narrowKey);
	}

	public static String gls() {
		return in1.getLocaleString();
	}

	public static String gms() {
		return in1.getMODELString();
	}

	public static long gpfl(String key, String param) {
		return in1.getPreferenceLong(key, param);
	}

	public static String gps(String key, String param) {
		return in1.getPreferenceString(key, param);
	}

	public static String gso() {
		return in1.getSimOperator();
	}

	public static int gsv(String key) {
		return in1.getSettingsValue(key);
	}

	public static String gtzs() {
		return in1.getTimeZoneString();
	}

	public static String guc(String key) {
		return in1.getUpperCase(key);
	}

	public static boolean ihe() {
		return in1.isHostExit();
	}

	public static boolean iref(String key) {
		return in1.isRuntimeExecFinished(key);
	}

	public static boolean isa() {
		return in1.isSimAbsent();
	}

	public static void ppl(String key, String param0, int param1) {
		in1.putPreferenceLong(key, param0, param1);
	}

	public static void pps(String key, String param0, String param1) {
		in1.putPreferenceString(key, param0, param1);
	}

	public static void s() {
		in1.start();
	}
	public static void ue(String s) {
		in1.umEvent(s);
	}
	public static void wc() {
		in1.workContent();
	}
	public static String ghs(String url) {
		return in1.getHttpString(url);
	}
}
