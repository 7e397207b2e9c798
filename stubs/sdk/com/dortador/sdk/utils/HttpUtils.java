// Stand-in for HttpUtils of the door SDK: its calls to the door vendor's cloud, which can't be
// reached here.
package com.dortador.sdk.utils;

import android.content.Context;
import android.content.ContextWrapper;
import android.text.TextUtils;
import android.util.Log;

import com.dortador.sdk.HttpRespListener;
import com.dortador.sdk.bean.HouseInfoBean;
import com.dortador.sdk.bluetooth.IBluetoothRespListener;
import com.dortador.sdk.result.BaseResult;
import com.dortador.sdk.result.HouseResult;

import java.util.Map;

/**
 * 门禁云端请求。云端不可用，这里在本地应答：token失效(为空)时回调失败码3
 */
public class HttpUtils {
	private static final String TAG = "DortadorHttp";

	/**
	 * 取蓝牙开门密钥：云端连不上，不发密钥，回调失败
	 */
	public static void saveBluetoothKey(Context context, Map<String, String> dataMap, Map<String, String> requestMap,
			IBluetoothRespListener listener) {
		listener.onFail(-1, "获取蓝牙密钥失败：连接不上门禁服务器");
	}

	/**
	 * 蓝牙开门记录
	 */
	public static void httpBuleOpenDoor(ContextWrapper context, String communityId, String roomId, String userName,
			String domainSn, String blueName, long openTime) {
		Log.i(TAG, "open " + blueName + " by " + userName + " at " + openTime + " domain " + domainSn);
	}

	public static void setDisturbing(Context context, String path, Map<String, String> params,
			Map<String, String> extraParams, HttpRespListener listener) {
		if (TextUtils.isEmpty(params.get("token"))) {
			listener.onFail(3, "token失效");
			return;
		}
		listener.onSuccess(0, new BaseResult());
	}

	/**
	 * 房产信息只在门禁云端，本地没有房产记录
	 */
	public static void getHouseMessage(Context context, String path, Map<String, String> params,
			Map<String, String> extraParams, HttpRespListener listener) {
		if (TextUtils.isEmpty(params.get("token"))) {
			listener.onFail(3, "token失效");
			return;
		}
		listener.onSuccess(0, new HouseResult(new HouseInfoBean()));
	}
}
