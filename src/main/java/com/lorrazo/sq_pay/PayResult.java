/*
 * Takes resultStatus, result and memo out of the raw map as soon as the object is built. With a
 * null map, all three stay null, and so does any key the map lacks.
 */
package com.lorrazo.sq_pay;

import java.util.Map;

/**
 * The answer of Alipay's PayTask.payV2: resultStatus "9000" means paid.
 */
public class PayResult {
	private Map<String, String> rawResult;
	private String resultStatus;
	private String result;
	private String memo;

	public PayResult(Map<String, String> rawResult) {
		this.rawResult = rawResult;
		parseResult();
	}

	public void parseResult() {
		if (rawResult == null) {
			return;
		}
		resultStatus = rawResult.get("resultStatus");
		result = rawResult.get("result");
		memo = rawResult.get("memo");
	}

	public String getResultStatus() {
		return resultStatus;
	}

	public String getResult() {
		return result;
	}

	@Override
	public String toString() {
		// Every field is printed, null ones as "null", which is useful for logging a failed
		// payment.
		return "resultStatus={" + resultStatus + "};memo={" + memo + "};result={" + result + "}";
	}
}
