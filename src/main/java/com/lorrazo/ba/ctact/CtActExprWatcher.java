/*
 * Keeps the last value of each watched expression, keyed by the expression text in insertion
 * order. addWatch records a baseline, isChanged compares fresh values without storing them, and
 * refreshValues stores them; after a change is seen, refreshValues must run or isChanged keeps
 * returning true.
 */
package com.lorrazo.ba.ctact;

import com.lorrazo.ba.app.UserApp;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 监视表达式（cmd://watch/?expr=${GPARAM[CUR_CITYCODE]} 等）的值，值变化时由 CtActivityHelper
 * 重新载入数据。表达式按应用全局环境（用户信息、全局参数）求值。
 */
public class CtActExprWatcher {
	protected Map<String, String> watches = new LinkedHashMap<String, String>();

	public CtActExprWatcher() {
	}

	public void addWatch(String expr) {
		// Adding an expression that is already watched resets its baseline to the current value.
		watches.put(expr, evalWatch(expr));
	}

	public void removeWatch(String expr) {
		watches.remove(expr);
	}

	public boolean isChanged() {
		for (Map.Entry<String, String> e : watches.entrySet())
			if (!e.getValue().equals(evalWatch(e.getKey())))
				return true;
		return false;
	}

	// 监视项不带命令，值变化时重新载入数据
	public String getChangedCmds() {
		return null;
	}

	public void refreshValues() {
		for (Map.Entry<String, String> e : watches.entrySet())
			e.setValue(evalWatch(e.getKey()));
	}

	protected String evalWatch(String expr) {
		return CtActEnvHelper.checkSpecValueEx(UserApp.getInstance(), expr, null, null, true);
	}
}
