/*
 * Two callbacks, each given the request's id: a result on success or a message on failure.
 */
package com.dortador.sdk;

import com.dortador.sdk.result.BaseResult;

/**
 * 请求回调
 */
public interface HttpRespListener {
	void onSuccess(int reqId, BaseResult result);

	void onFail(int reqId, String msg);
}
