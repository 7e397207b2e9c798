/*
 * Wraps a house list so it can be passed where a BaseResult is expected, as in
 * HttpRespListener.onSuccess.
 */
package com.dortador.sdk.result;

import com.dortador.sdk.bean.HouseInfoBean;

/**
 * 房产信息结果
 */
public class HouseResult extends BaseResult {
	private HouseInfoBean result;

	public HouseResult(HouseInfoBean result) {
		this.result = result;
	}

	public HouseInfoBean getResult() {
		return result;
	}
}
