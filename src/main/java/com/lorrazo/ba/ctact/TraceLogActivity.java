package com.lorrazo.ba.ctact;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lorrazo.ba.app.NetUtil;
import cn.selritro.guanjia.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 调试日志查看：显示NetUtil记录的网络日志，最新的在前
 */
public class TraceLogActivity extends Activity {
	private ArrayAdapter<String> logAdapter;
	/**
	 * This is the adapter's backing list, refilled in place, so the adapter keeps seeing the same
	 * list object.
	 */
	private List<String> logItems = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_trace_log);
		CtActEnvHelper.createCtTagUI(this, null, new CtActEnvHelper.OnCtViewUrlExecEvent() {
			@Override
			public boolean doExecUrl(Activity act, View view, String url) {
				if (url.startsWith("cmd://clear_log/")) {
					NetUtil.clearLog();
					showLogs();
					return true;
				}
				// Returning false leaves any other URL to the default tag handling.
				return false;
			}
		});
		CtActEnvHelper.setViewValue(this, "middle_title", "调试日志");
		logAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, logItems);
		((ListView) findViewById(R.id.lv_log)).setAdapter(logAdapter);
		showLogs();
	}

	private void showLogs() {
		NetUtil.flushLog();
		logItems.clear();
		logItems.addAll(NetUtil.logHistory);
		Collections.reverse(logItems);
		logAdapter.notifyDataSetChanged();
	}
}
