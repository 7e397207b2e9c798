/*
 * Wraps one private preferences file, dortador_sdk, opened through the application context on
 * every call. The fixed-key getters read strings that default to "". getData and saveData choose
 * the typed accessor from the runtime class of the value and fall back to strings.
 */
package com.dortador.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SDK的本地存储：门禁token、用户名、蓝牙密钥及其有效期等
 */
public class SharedPreferencesUtil {
	private static final String FILE_NAME = "dortador_sdk";
	public static final String TOKEN_KEY = "dortador_token_key";
	public static final String USER_NAME_KEY = "dortador_user_name_key";
	public static final String TWO_URL_KEY = "dortador_two_url_key";

	private static SharedPreferences getPrefs(Context context) {
		return context.getApplicationContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
	}

	public static String getTwoUrl(Context context) {
		return getDataString(context, TWO_URL_KEY);
	}

	public static String getToken(Context context) {
		return getDataString(context, TOKEN_KEY);
	}

	public static String getUserName(Context context) {
		return getDataString(context, USER_NAME_KEY);
	}

	/**
	 * A missing key reads as "", so callers can split or compare the result without a null check.
	 */
	public static String getDataString(Context context, String key) {
		return getPrefs(context).getString(key, "");
	}

	/**
	 * 按默认值的类型读取
	 */
	public static Object getData(Context context, String key, Object defValue) {
		SharedPreferences sp = getPrefs(context);
		// The default's type must match how the key was saved, since reading an int key with a
		// Long default throws ClassCastException. A Double or any other type falls to the string
		// branch, so 1.5d reads as the string "1.5".
		if (defValue instanceof Integer)
			return sp.getInt(key, (Integer) defValue);
		if (defValue instanceof Long)
			return sp.getLong(key, (Long) defValue);
		if (defValue instanceof Boolean)
			return sp.getBoolean(key, (Boolean) defValue);
		if (defValue instanceof Float)
			return sp.getFloat(key, (Float) defValue);
		// A null default gives null for a missing key.
		return sp.getString(key, defValue == null ? null : defValue.toString());
	}

	/**
	 * 按值的类型保存
	 */
	public static void saveData(Context context, String key, Object value) {
		SharedPreferences.Editor editor = getPrefs(context).edit();
		// A null value goes to putString with null, which removes the key.
		if (value instanceof Integer)
			editor.putInt(key, (Integer) value);
		else if (value instanceof Long)
			editor.putLong(key, (Long) value);
		else if (value instanceof Boolean)
			editor.putBoolean(key, (Boolean) value);
		else if (value instanceof Float)
			editor.putFloat(key, (Float) value);
		else
			editor.putString(key, value == null ? null : value.toString());
		// apply writes in the background; reads right after it see the new value in memory.
		editor.apply();
	}
}
