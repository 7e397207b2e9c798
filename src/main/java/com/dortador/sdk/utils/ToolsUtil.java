/*
 * Static helpers for the SDK screens. The main path is goToOpenDoor: it checks the token and
 * deadline in dataMap, stores them through callback together with the user name and neighbour
 * flag, starts LockListActivity and reports success. The other helpers give short toasts, a
 * connectivity check, resource lookup by name and a phone-format check.
 */
package com.dortador.sdk.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.widget.Toast;

import com.dortador.sdk.HttpRespListener;
import com.dortador.sdk.activity.LockListActivity;
import com.dortador.sdk.result.BaseResult;

import java.util.Map;

/**
 * SDK工具：提示、进入开门页、token回调、网络与资源查询
 */
public class ToolsUtil {
	public static final String TOKEN_DEADLINE_KEY = "dortador_token_deadline_key";
	public static final String NEIBOR_FLAG_KEY = "dortador_neibor_flag_key";

	public static void toast(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 用App取得的门禁token进入开门页；token过期时回调失败码3
	 */
	public static void goToOpenDoor(Context context, Map<String, String> dataMap, Map<String, String> requestMap,
			HttpRespListener listener) {
		String token = dataMap.get("token");
		// dealtime is taken as epoch milliseconds; a missing or non-numeric value becomes 0, which
		// always counts as expired. For example, at now = 1000, "999" fails with code 3 and "1001"
		// passes.
		long deadline = toLong(dataMap.get("dealtime"));
		if (TextUtils.isEmpty(token) || deadline <= System.currentTimeMillis()) {
			listener.onFail(3, "token已失效");
			return;
		}
		callback(context, 0, token, deadline);
		SharedPreferencesUtil.saveData(context, SharedPreferencesUtil.USER_NAME_KEY, dataMap.get("username"));
		// A null value from either map reaches saveData and removes that key.
		SharedPreferencesUtil.saveData(context, NEIBOR_FLAG_KEY, requestMap.get("neibor_flag"));
		Intent intent = new Intent(context, LockListActivity.class);
		// Starting an activity from a context that is not an Activity needs
		// FLAG_ACTIVITY_NEW_TASK, or startActivity throws.
		if (!(context instanceof Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
		// Success is reported as soon as the start is requested, not when the screen appears.
		listener.onSuccess(0, new BaseResult());
	}

	/**
	 * App重新取得token后回调，保存新token及其有效期
	 */
	public static void callback(Context context, int code, String token, long deadline) {
		SharedPreferencesUtil.saveData(context, SharedPreferencesUtil.TOKEN_KEY, token);
		// The deadline is stored as a Long, so it must be read back with a Long default.
		SharedPreferencesUtil.saveData(context, TOKEN_DEADLINE_KEY, deadline);
	}

	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Both a missing service and no active network give false.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static int getIdByName(Context context, String type, String name) {
		// Returns 0 when no resource has that name and type; the SDK screens pass the result
		// straight to setContentView and findViewById.
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}

	public static boolean checkPhone(String phone) {
		// Exactly 11 digits starting with 1: "12345678901" passes, while "2345678901" and
		// "1234567890" fail.
		return phone != null && phone.matches("1\\d{10}");
	}

	private static long toLong(String s) {
		try {
			return Long.parseLong(s);
		} catch (Exception e) {
			return 0;
		}
	}
}
