/*
 * Binds view trees to behaviour written in their text tags. checkViewTextTags walks a tree, fills
 * ${...} text templates through checkSpecValueEx, loads images and attaches the listeners that
 * createViewEvents builds. A click runs the tag's url lines through doUrlBlockExec, while editor
 * and focus events click a target view named in the tag. Views are found by id names that
 * getCtFieldViewId resolves, searching from the nearest ancestor outward. Three static weak maps
 * shared by all callers hold each view's last click time and its original text and tag, so
 * templates can be refilled after data changes or when a view is reused.
 */
package com.lorrazo.ba.ctact;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.NetUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.util.CtRuntimeCancelException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * 视图环境辅助：按id名称查找视图，${...} 变量替换，按视图tag生成界面事件，设置/读取视图值。
 * A view's android:tag is text of lines separated by '\n': url lines (act:// app:// cmd:// ...)
 * run when the view is clicked, after ${...} substitution from the view's data; "name=value" lines
 * are tag items (imgurl=, item_value=, edit_target_view=, onexit_target_view=,
 * onenter_target_view=, item_layout_1= ...). A TextView text holding ${...} is a template filled
 * from the data.
 */
public class CtActEnvHelper {
	/**
	 * Hook asked about each url before UserApp.gotoUrl; returning true stops the default run for
	 * that url only, and the next line still runs.
	 */
	public static interface OnCtViewUrlExecEvent {
		// 返回true表示已处理，不再执行默认处理
		public boolean doExecUrl(Activity act, View view, String url);
	}

	/**
	 * One set of listeners is built per tree and shared by all its views; each listener reads its
	 * data and tag items from the view it fires on.
	 */
	public static class CtEnvViewEvents {
		public View.OnClickListener clickListener;
		public TextView.OnEditorActionListener editorActionListener;
		public View.OnFocusChangeListener focusChangeListener;
		public OnCtViewUrlExecEvent urlExecEvt;
	}

	/**
	 * hasUrlCmd looks for these anywhere in a line, not only at its start.
	 */
	private static final String[] URL_PREFIXES = {"act://", "app://", "cmd://", "broadcast://", "uri://", "nop://", "http://", "https://"};
	/**
	 * Minimum gap in milliseconds between two accepted clicks on the same view; setClickDelayTime
	 * changes it for every view.
	 */
	private static int clickDelayTime = 500;
	/**
	 * Weak keys let views that are referenced nowhere else be collected without their entries
	 * being removed.
	 */
	private static Map<View, Long> lastClickTimes = new WeakHashMap<View, Long>();
	// 视图原始的文本模板和tag
	private static Map<View, CharSequence> textTemplates = new WeakHashMap<View, CharSequence>();
	/**
	 * Filled only by saveViewValueTemplate; restoreViewValueTemplate puts these tags back.
	 */
	private static Map<View, Object> tagTemplates = new WeakHashMap<View, Object>();

	public static void createCtTagUI(Activity act, View root, OnCtViewUrlExecEvent evt) {
		createCtTagUIEx(act, root, null, evt);
	}

	public static void createCtTagUIEx(Activity act, View root, Map<String, Object> dataMap, OnCtViewUrlExecEvent evt) {
		// Without a root, the whole content view of the activity is processed.
		if (root == null)
			root = act.findViewById(android.R.id.content);
		checkViewTextTags(act, root, createViewEvents(act, dataMap, evt), null, dataMap);
	}

	/**
	 * Builds the listeners without bound data, so each event reads the data of the view it fires
	 * on; with a null root nothing is walked and the caller attaches the returned listeners
	 * itself.
	 */
	public static CtEnvViewEvents createCtTagUIEvt(Activity act, View root, OnCtViewUrlExecEvent evt) {
		CtEnvViewEvents evts = createViewEvents(act, null, evt);
		if (root != null)
			checkViewTextTags(act, root, evts, null, null);
		return evts;
	}

	// 事件中使用的数据：dataMap，为null时取视图所在的数据
	private static CtEnvViewEvents createViewEvents(final Activity act, final Map<String, Object> dataMap, final OnCtViewUrlExecEvent evt) {
		CtEnvViewEvents evts = new CtEnvViewEvents();
		evts.urlExecEvt = evt;
		evts.clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// canViewClick runs first and records the time even when the tag is not text.
				if (canViewClick(v) && v.getTag() instanceof String)
					doUrlBlockExec(act, dataMap != null ? dataMap : getDataMapOfView(v), v, evt, (String) v.getTag());
			}
		};
		evts.editorActionListener = new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				clickTargetView(act, v, "edit_target_view", dataMap);
				// Returning false leaves the action unconsumed, so the TextView's default handling
				// still happens.
				return false;
			}
		};
		evts.focusChangeListener = new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Gaining focus clicks the onenter_target_view view; losing it clicks the
				// onexit_target_view view.
				clickTargetView(act, v, hasFocus ? "onenter_target_view" : "onexit_target_view", dataMap);
			}
		};
		return evts;
	}

	private static void clickTargetView(Activity act, View v, String tagItem, Map<String, Object> dataMap) {
		String target = getTagItemValue(v, tagItem);
		if (target != null && target.length() > 0) {
			// The target name may itself hold ${...}; brief mode turns unknown tokens into "",
			// which then matches no view id.
			target = checkSpecValueEx(act, target, null, dataMap != null ? dataMap : getDataMapOfView(v), true);
			View targetView = findActSubviewOfCtName(act, v, target);
			if (targetView != null)
				targetView.performClick();
		}
	}

	/**
	 * Fills the ${...} text templates of the sub-tree from map (and the loader's data), loads the
	 * imgurl= images and gives views whose tag holds urls or target items the listeners of evts.
	 */
	public static void checkViewTextTags(Activity act, View view, CtEnvViewEvents evts, CtDataLoader ldr, Map<String, Object> map) {
		if (view == null)
			return;
		if (view instanceof TextView) {
			CharSequence tpl = textTemplates.get(view);
			CharSequence text = ((TextView) view).getText();
			// The raw text is stored the first time only, because later the view shows already
			// substituted text with no ${ left; later calls refill from the stored text.
			if (tpl == null && text != null && text.toString().contains("${")) {
				tpl = text.toString();
				textTemplates.put(view, tpl);
			}
			if (tpl != null)
				((TextView) view).setText(checkSpecValueEx(act, tpl.toString(), ldr, map, true));
		}
		if (view.getTag() instanceof String) {
			String tag = (String) view.getTag();
			String imgUrl = getTagStringValue(tag, "imgurl");
			if (imgUrl != null && view instanceof ImageView) {
				imgUrl = checkSpecValueEx(act, imgUrl, ldr, map, true);
				// An imgurl that substitutes to empty loads nothing.
				if (imgUrl.length() > 0)
					CtWebImageLoader.loadImageUrlToView(act, view, imgUrl);
			}
			if (evts != null) {
				// AdapterView rejects setOnClickListener with an exception, so it is skipped.
				if (evts.clickListener != null && hasUrlCmd(tag) && !(view instanceof AdapterView))
					view.setOnClickListener(evts.clickListener);
				if (evts.editorActionListener != null && view instanceof TextView && getTagStringValue(tag, "edit_target_view") != null)
					((TextView) view).setOnEditorActionListener(evts.editorActionListener);
				if (evts.focusChangeListener != null && (getTagStringValue(tag, "onexit_target_view") != null
						|| getTagStringValue(tag, "onenter_target_view") != null))
					view.setOnFocusChangeListener(evts.focusChangeListener);
			}
		}
		// Children of list-type views are not walked here.
		if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
			ViewGroup vg = (ViewGroup) view;
			for (int i = 0; i < vg.getChildCount(); i++)
				checkViewTextTags(act, vg.getChildAt(i), evts, ldr, map);
		}
	}

	/**
	 * Runs the newline-separated urls one by one after ${...} substitution from data: evt is asked
	 * first, otherwise the url goes through AppUrlManager (cv_confirm/cv_tip/cv_execwhen apply
	 * there). A cancel (cmd://abort_if/) skips the lines after it.
	 */
	public static void doUrlBlockExec(Activity act, Map<String, Object> data, View v, OnCtViewUrlExecEvent evt, String urls) {
		if (urls == null)
			return;
		try {
			for (String url : urls.split("\n")) {
				url = url.trim();
				// Tag items for images are skipped before substitution.
				if (url.length() == 0 || url.startsWith("imgurl=") || url.startsWith("ct_web_img_loading_url="))
					continue;
				url = checkSpecValueEx(act, url, null, data, true);
				// Lines that carry no url after substitution, such as name=value items, are
				// ignored.
				if (!hasUrlCmd(url))
					continue;
				if (evt != null && evt.doExecUrl(act, v, url))
					continue;
				UserApp.gotoUrl(act, v, url);
			}
		} catch (CtRuntimeCancelException e) {
			// The catch is outside the loop, so a cancel skips all later lines; the message
			// "ABORT" ends quietly, and any other message is shown as a toast.
			if (!"ABORT".equals(e.getMessage()))
				UserApp.showShortToast(act, e.getMessage());
		}
	}

	public static boolean hasUrlCmd(String text) {
		if (text == null)
			return false;
		for (String line : text.split("\n")) {
			if (line.trim().startsWith("imgurl=") || line.trim().startsWith("ct_web_img_loading_url="))
				continue;
			for (String prefix : URL_PREFIXES)
				if (line.contains(prefix))
					return true;
		}
		return false;
	}

	public static void setClickDelayTime(int millis) {
		clickDelayTime = millis;
	}

	// 防止重复点击：同一视图在间隔时间内再次点击时返回false
	public static boolean canViewClick(View v) {
		// Example with 500 ms: clicks at 1000, 1300 and 1600 give true, false, true, because a
		// refused click does not update the stored time.
		long now = System.currentTimeMillis();
		Long last = lastClickTimes.get(v);
		if (last != null && now - last < clickDelayTime)
			return false;
		lastClickTimes.put(v, now);
		return true;
	}

	public static String checkSpecValue(Context ctx, String text, CtDataLoader ldr, Map<String, Object> map) {
		return checkSpecValueEx(ctx, text, ldr, map, false);
	}

	/**
	 * Replaces ${NAME} tokens (inner tokens first): USERID, APPTYPE, PUSHID, WEBURL (server root),
	 * INTENT[x] (activity extra), GPARAM[x] (global params), VIEW[x] (view value), else a field of
	 * map, of the loader's data and params, or of the user info (a.b paths into nested maps too).
	 * An unknown token becomes "" in brief mode and stays as written otherwise.
	 */
	public static String checkSpecValueEx(Context ctx, String text, CtDataLoader ldr, Map<String, Object> map, boolean briefMode) {
		if (text == null || !text.contains("${"))
			return text;
		// A context that is not an activity is swapped for the loader's activity, so INTENT[...]
		// and VIEW[...] tokens can be read.
		if (!(ctx instanceof Activity) && ldr != null && ldr.theCtx instanceof Activity)
			ctx = ldr.theCtx;
		StringBuilder sb = new StringBuilder();
		int pos = 0;
		while (true) {
			int start = text.indexOf("${", pos);
			if (start < 0)
				break;
			// depth counts nested ${ so the matching brace is found: in "${A${B}}" the inner ${
			// raises depth, its } lowers it, and the last } ends the token.
			int depth = 0, end = -1;
			for (int i = start + 2; i < text.length() && end < 0; i++) {
				if (text.startsWith("${", i)) {
					depth++;
					// Skips the '{' of a nested ${ so it is not seen again.
					i++;
				} else if (text.charAt(i) == '}') {
					if (depth == 0)
						end = i;
					else
						depth--;
				}
			}
			// A token without a closing brace stops the scan, and the rest of the text is copied
			// as it stands.
			if (end < 0)
				break;
			sb.append(text, pos, start);
			// The token's name is substituted first, so "${A${B}}" with B = "1" looks up "A1".
			String name = checkSpecValueEx(ctx, text.substring(start + 2, end), ldr, map, briefMode);
			String val = resolveSpecValue(ctx, name, ldr, map);
			sb.append(val != null ? val : (briefMode ? "" : "${" + name + "}"));
			pos = end + 1;
		}
		sb.append(text.substring(pos));
		return sb.toString();
	}

	/**
	 * Resolves one token name, with null meaning unknown; fixed names are checked first, then
	 * bracketed forms, then map lookups.
	 */
	private static String resolveSpecValue(Context ctx, String name, CtDataLoader ldr, Map<String, Object> map) {
		UserApp app = UserApp.getInstance();
		if ("USERID".equals(name))
			return Integer.toString(app.getUserId());
		if ("APPTYPE".equals(name))
			return UserApp.getAppType();
		if ("PUSHID".equals(name))
			return app.getAppParam("PUSHID", "");
		if ("WEBURL".equals(name))
			return UserApp.getServerRoot();
		String arg = DataUtil.extractBetween(name, "[", "]", true);
		if (name.startsWith("GPARAM[") && arg != null)
			return DataUtil.toText(app.getCityObject(arg));
		if (name.startsWith("INTENT[") && arg != null) {
			Bundle extras = ctx instanceof Activity ? ((Activity) ctx).getIntent().getExtras() : null;
			return DataUtil.toText(extras == null ? null : extras.get(arg));
		}
		if (name.startsWith("VIEW[") && arg != null)
			return ctx instanceof Activity ? getCtViewValue((Activity) ctx, arg) : "";
		// The first of map, loader data, loader params and user info that holds the name wins, so
		// map overrides the others.
		Map<?, ?>[] maps = {map, ldr == null ? null : ldr.getCurrentDataMap(), ldr == null ? null : ldr.paraMap, app.getUserInfoMap()};
		for (Map<?, ?> m : maps)
			if (m != null && m.containsKey(name))
				return DataUtil.toText(m.get(name));
		// Dotted paths are tried only when no map holds the whole name as a plain key; "a.b" reads
		// key b from the map stored at a.
		for (Map<?, ?> m : maps) {
			Map<String, Object> info = m == null || name.indexOf('.') < 0 ? null : GetMapPropertyInfo((Map<String, Object>) m, name);
			if (info != null && ((Map<?, ?>) info.get("RESULT_MAP")).containsKey(info.get("RESULT_KEY")))
				return DataUtil.toText(((Map<?, ?>) info.get("RESULT_MAP")).get(info.get("RESULT_KEY")));
		}
		return null;
	}

	// 把 text 中的 prefix+键+suffix 替换为 map 中的值；keepUnknown 为false时未知的键替换为空
	public static String checkRepMapValue(String text, Map<String, Object> map, String prefix, String suffix, boolean keepUnknown) {
		if (text == null || map == null)
			return text;
		int pos = 0, start;
		while ((start = text.indexOf(prefix, pos)) >= 0) {
			int end = text.indexOf(suffix, start + prefix.length());
			if (end < 0)
				break;
			String key = text.substring(start + prefix.length(), end);
			String val = map.containsKey(key) ? DataUtil.toText(map.get(key)) : (keepUnknown ? prefix + key + suffix : "");
			text = text.substring(0, start) + val + text.substring(end + suffix.length());
			// pos moves past the inserted value, so a value or a kept unknown token that holds the
			// prefix is not expanded again; with prefix "{", text "a{k}b" and k = "{k}", the
			// result is "a{k}b" and the loop stops.
			pos = start + val.length();
		}
		return text;
	}

	public static String trimExprVal(String expr) {
		if (expr == null)
			return null;
		expr = expr.trim();
		// Example: "  ${ x } " becomes "x"; text without the wrapper is only trimmed.
		if (expr.startsWith("${") && expr.endsWith("}"))
			expr = expr.substring(2, expr.length() - 1).trim();
		return expr;
	}

	// 解析 "a.b.c" 路径：RESULT_MAP 为最后一级所在的Map，RESULT_KEY 为最后一级名称，RESULT_LIST 为其值是列表时的列表
	public static Map<String, Object> GetMapPropertyInfo(Map<String, Object> map, String path) {
		if (map == null || path == null)
			return null;
		String[] keys = path.split("\\.");
		Map<?, ?> cur = map;
		// Walks every key but the last, and any step that is not a Map gives null; with no dot in
		// the path, RESULT_MAP is the given map.
		for (int i = 0; i < keys.length - 1; i++) {
			Object next = cur.get(keys[i]);
			if (!(next instanceof Map))
				return null;
			cur = (Map<?, ?>) next;
		}
		Map<String, Object> ret = new HashMap<String, Object>();
		String key = keys[keys.length - 1];
		ret.put("RESULT_KEY", key);
		ret.put("RESULT_MAP", cur);
		// The last key need not exist; callers check RESULT_MAP for it.
		ret.put("RESULT_LIST", cur.get(key) instanceof List ? cur.get(key) : null);
		return ret;
	}

	// 视图或其最近的上级视图tag中保存的数据Map
	public static Map<String, Object> getDataMapOfView(View v) {
		while (v != null) {
			// The view itself is checked before its parents.
			if (v.getTag() instanceof Map)
				return (Map<String, Object>) v.getTag();
			ViewParent p = v.getParent();
			v = p instanceof View ? (View) p : null;
		}
		return null;
	}

	// tag文本中 "key=value" 项的值（各项以换行或分号分隔）
	public static String getTagStringValue(String tagText, String key) {
		if (tagText == null || key == null)
			return null;
		// The first item for the key wins; because ';' also separates items, a value cannot hold
		// ';'.
		for (String item : tagText.split("[\n;]")) {
			item = item.trim();
			if (item.startsWith(key + "="))
				return item.substring(key.length() + 1);
		}
		return null;
	}

	public static String getTagItemValue(View v, String key) {
		return v != null && v.getTag() instanceof String ? getTagStringValue((String) v.getTag(), key) : null;
	}

	// 只修改文本tag（或空tag）中的项，value为null时删除该项
	public static void setTagItemValue(View v, String key, String value) {
		// A tag holding non-text data, such as a row map, is left untouched.
		if (v == null || (v.getTag() != null && !(v.getTag() instanceof String)))
			return;
		String tag = "";
		// Only whole lines that start with key= are dropped, unlike getTagStringValue, which also
		// splits on ';'.
		if (v.getTag() != null)
			for (String line : ((String) v.getTag()).split("\n"))
				if (!line.trim().startsWith(key + "="))
					tag += (tag.length() > 0 ? "\n" : "") + line;
		if (value != null)
			tag += (tag.length() > 0 ? "\n" : "") + key + "=" + value;
		// An empty result clears the tag to null.
		v.setTag(tag.length() > 0 ? tag : null);
	}

	// 数据字段对应的视图id：同名的id，或 ct_field_字段名；没有时为0
	public static int getCtFieldViewId(String fieldName) {
		if (fieldName == null || fieldName.length() == 0)
			return 0;
		int id = AppUrlManager.getAndroidResourceIdOfURL("res://id/" + fieldName);
		if (id <= 0)
			id = AppUrlManager.getAndroidResourceIdOfURL("res://id/ct_field_" + fieldName);
		return id;
	}

	public static View findViewOfCtName(Activity act, String ctName) {
		int id = getCtFieldViewId(ctName);
		return act != null && id > 0 ? act.findViewById(id) : null;
	}

	public static View findSubviewOfCtName(View parent, String ctName) {
		int id = getCtFieldViewId(ctName);
		return parent != null && id > 0 ? parent.findViewById(id) : null;
	}

	// 先在 near 所在的行（及各级上级视图）中查找，再在整个Activity中查找
	public static View findActSubviewOfCtName(Activity act, View near, String ctName) {
		int id = getCtFieldViewId(ctName);
		if (id <= 0)
			return null;
		// Searching near and then each ancestor finds the nearest view with the id, such as the
		// one in the same list row, before any other in the activity.
		for (View v = near; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
			View found = v.findViewById(id);
			if (found != null)
				return found;
		}
		return act != null ? act.findViewById(id) : null;
	}

	public static View findViewByTag(View root, String tag) {
		if (root == null || tag == null)
			return null;
		root = root.getRootView();
		// findViewWithTag needs the whole tag to be equal; findTagLine then matches one line of a
		// multi-line tag.
		View found = root.findViewWithTag(tag);
		return found != null ? found : findTagLine(root, tag);
	}

	private static View findTagLine(View v, String tag) {
		if (v.getTag() instanceof String)
			for (String line : ((String) v.getTag()).split("\n"))
				if (line.trim().equals(tag))
					return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = findTagLine(((ViewGroup) v).getChildAt(i), tag);
				if (found != null)
					return found;
			}
		return null;
	}

	// 显示(1)或隐藏(0)所有该id名称的视图
	public static void ShowOrHideViewById(Activity act, View view, String id, int show) {
		int vid = getCtFieldViewId(id);
		View root = act != null ? act.getWindow().getDecorView() : (view != null ? view.getRootView() : null);
		// Every view with the id changes, not only the first; any show value other than 1 hides
		// with GONE, which also frees the view's layout space.
		if (vid > 0 && root != null)
			showOrHideViews(root, vid, show == 1 ? View.VISIBLE : View.GONE);
	}

	private static void showOrHideViews(View v, int vid, int visibility) {
		if (v.getId() == vid)
			v.setVisibility(visibility);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				showOrHideViews(((ViewGroup) v).getChildAt(i), vid, visibility);
	}

	public static void setViewValue(Activity act, String ctName, String value) {
		View v = findViewOfCtName(act, ctName);
		if (v != null)
			setCtViewValue(act, v, ctName, value, null, null);
	}

	// 视图的值：文本视图的文字，选择框为 "1"/"0"；找不到视图时为 ""
	public static String getCtViewValue(Activity act, String ctName) {
		return getViewValue(findViewOfCtName(act, ctName));
	}

	private static String getViewValue(View v) {
		// CompoundButton is a TextView subclass, so it is tested first to report "1"/"0" instead
		// of its label.
		if (v instanceof CompoundButton)
			return ((CompoundButton) v).isChecked() ? "1" : "0";
		if (v instanceof TextView)
			return ((TextView) v).getText().toString();
		return "";
	}

	/**
	 * Puts a value into a view: a check box is checked by "1"/"true", a text view shows the text,
	 * an image view loads the url, a list view lists the rows with the loader's item layout of the
	 * field.
	 */
	public static void setCtViewValue(Activity act, View v, String fieldKey, Object value, CtDataLoader ldr, Map<String, Object> map) {
		// As in getViewValue, the CompoundButton test must come before the TextView test.
		if (v instanceof CompoundButton) {
			((CompoundButton) v).setChecked("1".equals(DataUtil.toStr(value)) || "true".equals(DataUtil.toStr(value)));
		} else if (v instanceof TextView) {
			((TextView) v).setText(DataUtil.toText(value));
		} else if (v instanceof ImageView) {
			String url = DataUtil.toStr(value);
			if (url != null && url.length() > 0)
				CtWebImageLoader.loadImageUrlToView(act, v, url);
		} else if (v instanceof AdapterView && fieldKey != null && ldr != null && value != null) {
			// The list is wrapped under fieldKey in a holder map and passed with that key to
			// DataUtil.getMapList; a layout id of 0 or less leaves the view as it is.
			int layoutId = ldr.getDsItemsLayoutId(fieldKey);
			Map<String, Object> holder = new HashMap<String, Object>();
			holder.put(fieldKey, value);
			if (layoutId > 0)
				((AdapterView) v).setAdapter(new CtListViewAdapter(act, DataUtil.getMapList(holder, null, fieldKey, null), layoutId));
		}
	}

	// cmd://setview/?id=视图名称&value=值
	public static void execSetViewCmd(Activity act, View v, String cmdUrl, CtDataLoader ldr, Map<String, Object> map, CtEnvViewEvents evts) {
		View target = findActSubviewOfCtName(act, v, NetUtil.getUrlParam(cmdUrl, "id"));
		// fieldKey is null here, so a list-type target gets no rows; the value is substituted in
		// brief mode.
		if (target != null)
			setCtViewValue(act, target, null, checkSpecValueEx(act, NetUtil.getUrlParam(cmdUrl, "value"), ldr, map, true), ldr, map);
	}

	/**
	 * cmd://set*value/?name=..&value=.. or ?NAME1=v1&NAME2=v2: puts the values into targetMap;
	 * keepOriginalExpr (the *oval forms) stores the values unsubstituted.
	 */
	public static void execSetMapCmd(Activity act, View v, String cmdUrl, CtDataLoader ldr, Map<String, Object> curMap,
			Map<String, Object> targetMap, boolean keepOriginalExpr) {
		if (targetMap == null)
			return;
		// Existing keys in targetMap are overwritten, and other keys stay.
		for (Map.Entry<String, Object> e : getCmdValues(act, cmdUrl, ldr, curMap, keepOriginalExpr).entrySet())
			targetMap.put(e.getKey(), e.getValue());
	}

	public static void execSetSharePrefCmd(Activity act, View v, String cmdUrl, CtDataLoader ldr, Map<String, Object> map) {
		for (Map.Entry<String, Object> e : getCmdValues(act, cmdUrl, ldr, map, false).entrySet())
			UserApp.getInstance().setAppParam(e.getKey(), DataUtil.toStr(e.getValue()));
	}

	public static void execSetIntentCmd(Activity act, View v, String cmdUrl, CtDataLoader ldr, Map<String, Object> map) {
		// Values written to the activity's intent extras are what ${INTENT[x]} reads later.
		for (Map.Entry<String, Object> e : getCmdValues(act, cmdUrl, ldr, map, false).entrySet())
			act.getIntent().putExtra(e.getKey(), DataUtil.toStr(e.getValue()));
	}

	private static Map<String, Object> getCmdValues(Activity act, String cmdUrl, CtDataLoader ldr, Map<String, Object> map, boolean keepOriginalExpr) {
		Map<String, Object> params = NetUtil.parseUrlParams(cmdUrl);
		Map<String, Object> ret = new HashMap<String, Object>();
		// The name/value form is rewritten to one pair: ?name=city&value=X becomes city=X.
		if (params.containsKey("name"))
			params.put(DataUtil.toStr(params.remove("name")), params.remove("value"));
		for (Map.Entry<String, Object> e : params.entrySet()) {
			String k = e.getKey();
			// Control parameters of the url (cv_*, checkLogin, clickTargetView, reqId) are not
			// stored as values.
			if (k.startsWith("cv_") || k.equals("checkLogin") || k.equals("clickTargetView") || k.equals("reqId"))
				continue;
			// keepOriginalExpr stores the raw parameter object, so any ${...} in it stays for
			// later substitution.
			ret.put(k, keepOriginalExpr ? e.getValue() : checkSpecValueEx(act, DataUtil.toStr(e.getValue()), ldr, map, true));
		}
		return ret;
	}

	// 保存/恢复用户输入的视图值（编辑框文字，选择框状态），以视图id为键
	public static void saveUiValueMap(Activity act, View v, Map<String, Object> map) {
		if (v == null)
			return;
		// Keys are view ids as decimal text; views without an id are skipped because they could
		// not be matched on restore.
		if (v.getId() != View.NO_ID && (v instanceof EditText || v instanceof CompoundButton))
			map.put(Integer.toString(v.getId()), getViewValue(v));
		if (v instanceof ViewGroup && !(v instanceof AdapterView))
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				saveUiValueMap(act, ((ViewGroup) v).getChildAt(i), map);
	}

	public static void restoreUiValueMap(Activity act, View v, Map<String, Object> map) {
		if (v == null)
			return;
		String key = Integer.toString(v.getId());
		// setCtViewValue reads a saved "1"/"0" back as a checked state, and saved text back into
		// edit boxes.
		if (map.containsKey(key) && (v instanceof EditText || v instanceof CompoundButton))
			setCtViewValue(act, v, null, map.get(key), null, null);
		if (v instanceof ViewGroup && !(v instanceof AdapterView))
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				restoreUiValueMap(act, ((ViewGroup) v).getChildAt(i), map);
	}

	// 记住新建视图（如列表行）的原始文字和tag，复用视图前恢复
	public static void saveViewValueTemplate(Activity act, View v) {
		// Overwrites any template stored before, so call it on a freshly inflated view whose text
		// still holds ${...}.
		if (v instanceof TextView && ((TextView) v).getText().toString().contains("${"))
			textTemplates.put(v, ((TextView) v).getText().toString());
		if (v.getTag() instanceof String)
			tagTemplates.put(v, v.getTag());
		if (v instanceof ViewGroup && !(v instanceof AdapterView))
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				saveViewValueTemplate(act, ((ViewGroup) v).getChildAt(i));
	}

	public static void restoreViewValueTemplate(Activity act, View v) {
		// Only TextViews are put into textTemplates, so the cast holds.
		if (textTemplates.containsKey(v))
			((TextView) v).setText(textTemplates.get(v));
		if (tagTemplates.containsKey(v))
			v.setTag(tagTemplates.get(v));
		if (v instanceof ViewGroup && !(v instanceof AdapterView))
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				restoreViewValueTemplate(act, ((ViewGroup) v).getChildAt(i));
	}
}
