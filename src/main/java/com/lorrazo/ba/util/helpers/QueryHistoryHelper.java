/*
 * Base for query history panels: init stores the activity and recall listener, and refreshHistory
 * calls loadHistory and then shows historyItems in historyView if one is set. loadHistory does
 * nothing here, so historyItems stays as set unless a subclass fills it. By default the titles are
 * joined one per line, and getDeleteOptions builds the matching delete menu.
 */
package com.lorrazo.ba.util.helpers;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * 查询历史：载入 QueryHistoryItem 列表并显示，子类决定载入条件和显示方式
 */
public class QueryHistoryHelper {
	public interface OnRecallHistoryListener {
		void onRecallHistory(int index);
	}

	// 删除菜单显示中
	public static boolean deleteDialogShown = false;
	public Activity activity;
	public View historyLayout;
	public View historyView;
	public OnRecallHistoryListener recallListener;
	public List<QueryHistoryItem> historyItems = new ArrayList<QueryHistoryItem>();
	public String servesName;
	public String subKey;

	public void init(Activity a, OnRecallHistoryListener listener) {
		activity = a;
		recallListener = listener;
	}

	public void loadHistory() {
	}

	public void showHistory(List items) {
		if (historyView != null)
			fillHistoryView(historyView, items);
	}

	public void refreshHistory() {
		loadHistory();
		showHistory(historyItems);
	}

	// 默认把各条历史的标题逐行显示在文本视图中
	public void fillHistoryView(View view, List items) {
		String text = "";
		// Each item is cast to QueryHistoryItem; an empty list yields empty text.
		for (Object item : items)
			text += (text.length() > 0 ? "\n" : "") + ((QueryHistoryItem) item).getTitle();
		if (view instanceof TextView)
			((TextView) view).setText(text);
	}

	// 第一项删除全部，其后各项删除对应的记录
	public String[] getDeleteOptions(List items) {
		// One extra slot for delete all, so option i+1 maps to items.get(i); two items A and B
		// give [delete all, delete A, delete B].
		String[] options = new String[items.size() + 1];
		options[0] = "删除全部历史记录";
		for (int i = 0; i < items.size(); i++)
			options[i + 1] = "删除 " + ((QueryHistoryItem) items.get(i)).getTitle();
		return options;
	}
}
