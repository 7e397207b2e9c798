package com.lorrazo.ba.ctact;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.selritro.guanjia.R;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.NetUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.util.CtRuntimeCancelException;
import com.lorrazo.ba.util.MapSortComparator;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CtActivityHelper {
	/**
	 * Activity that every command works on: its data loader, loader stack, views and load calls.
	 * Set once in the constructor.
	 */
	protected CtActivity theAct = null ;
	public CtActExprWatcher exprWatcher = new CtActExprWatcher() ;
	protected CtActEnvHelper.CtEnvViewEvents onViewTagEvents = null ;
	
	/**
	 * Builds the three listeners once. Each one only looks up a target view by a tag value and
	 * routes it through doViewClicked.
	 */
	public CtActivityHelper(CtActivity theAct) {
		super();
		this.theAct = theAct ;
		onViewTagEvents = new CtActEnvHelper.CtEnvViewEvents() ;
		onViewTagEvents.clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Clicks are forwarded only when canViewClick allows them for this view.
				if (CtActEnvHelper.canViewClick(view))
					doViewClicked(view);
			}
		} ;
		onViewTagEvents.editorActionListener = new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
				// The edit_target_view tag may hold variables. It is expanded against the data map
				// of the edited view before the named view is looked up relative to it.
				String target_view = CtActEnvHelper.getTagItemValue(view, "edit_target_view");
				if (target_view != null && target_view.length() > 0) {
					Map<String, Object> curMap = CtActEnvHelper.getDataMapOfView(view);
					target_view = CtActEnvHelper.checkSpecValue(theAct, target_view, theAct.ctDataLoader, curMap);
					View targetView = CtActEnvHelper.findActSubviewOfCtName(theAct, view, target_view) ;
					if (targetView != null)
						doViewClicked(targetView);
				}
				// Returning false leaves the editor action unconsumed, so the widget's default
				// handling still runs after the target click.
				return false;
			}
		} ;
		onViewTagEvents.focusChangeListener = new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				String target_view = null ;
				// Losing focus uses the onexit_target_view tag and gaining focus uses
				// onenter_target_view. Both then follow the same expand, find and click path.
				if (!hasFocus)
					target_view = CtActEnvHelper.getTagItemValue(view, "onexit_target_view");
				else 
					target_view = CtActEnvHelper.getTagItemValue(view, "onenter_target_view");
				if (target_view != null && target_view.length() > 0) {
					Map<String, Object> curMap = CtActEnvHelper.getDataMapOfView(view);
					target_view = CtActEnvHelper.checkSpecValue(theAct, target_view, theAct.ctDataLoader, curMap);
					View targetView = CtActEnvHelper.findActSubviewOfCtName(theAct, view, target_view) ;
					if (targetView != null)
						doViewClicked(targetView);
				}
			}
		} ;
	}
	/**
	 * Single funnel for every synthetic click in this class: listeners, alerts, selections, timers
	 * and clickview all end here.
	 */
	public void doViewClicked(View view) {
		theAct.doViewClick(view);
	}
	public void doExecUrl(View view, String cmdurl) {
		if (cmdurl == null) 
			return ;
		// The catch sits outside the loop, so a CtRuntimeCancelException from any line also skips
		// every line after it.
		try {
			cmdurl = cmdurl.trim() ;
			if (cmdurl.indexOf('\n') > 0) {
				String[] cmds = cmdurl.split("\n") ;
				for (String cmd: cmds) {
					doExecUrlEx(view, cmd) ;
				}
			} else {
				doExecUrlEx(view, cmdurl) ;
			}
		} catch (CtRuntimeCancelException e) {
			// A cancel whose message is exactly "ABORT" stops silently. Any other message is
			// printed and shown in an error alert together with the whole command text.
			if (!"ABORT".equals(e.getMessage())) {
				e.printStackTrace();
				UserApp.showAlert(theAct, UserApp.getResString("ba_msg_error"), UserApp.formatResString("ba_appurl_exec_url_error", "执行URL出错 - %s ：%s", cmdurl, e.getMessage() ));
			}
		}	
	}
	/**
	 * Runs one command line. The steps go in this order: substitution, the activity's own handler,
	 * watch, login check, cv_* guards, then the prefix dispatch.
	 */
	protected void doExecUrlEx(View view, String cmdurl) {
		// Blank lines, including the empty pieces left by splitting on newlines, do nothing.
		if (cmdurl == null || (cmdurl=cmdurl.trim()).length() == 0) return ;
		if (cmdurl.startsWith("imgurl=")) return ;
		Map<String, Object> curMap = CtActEnvHelper.getDataMapOfView(view);
		// 未替换变量的原始命令，watch 及 *oval 命令使用
		String srcCmdurl = cmdurl ;
		// Expands placeholders against the data map of the view that issued the command.
		cmdurl = theAct.ctDataLoader.checkSpecValueEx(cmdurl, curMap, true);
		// The activity gets the first chance at the expanded command. A true result means it
		// handled the command and nothing else runs.
		if (theAct.doExecUrl(view, cmdurl))
			return ;
		// Tested on the unexpanded text and before the empty checks. A single watch command can
		// both add an expr and remove an unexpr.
		if (srcCmdurl.startsWith("cmd://watch/")) {
			String expr = NetUtil.getUrlParam(srcCmdurl, "expr");
			if (expr != null && expr.length() > 0) {
				exprWatcher.addWatch(expr);
			}
			expr = NetUtil.getUrlParam(srcCmdurl, "unexpr");
			if (expr != null && expr.length() > 0) {
				exprWatcher.removeWatch(expr);
			}
			return ;
		}
		// Expansion can empty the command, and a command without a recognised scheme is dropped.
		if (cmdurl == null || cmdurl.length() == 0)
			return ;
		if (!CtActEnvHelper.hasUrlCmd(cmdurl))
			return ;
		if (cmdurl.startsWith("cmd://")) {
			String checkLogin = NetUtil.getUrlParam(cmdurl, "checkLogin") ;
			if (checkLogin != null && checkLogin.length() > 0) {
				if (!UserApp.getInstance().isLoggedIn()) {
					AppUrlManager.showLoginForm(theAct, null, checkLogin);
					return ;
				}
			}
		}
		{
			// 判断 cv_checkViews，是否需要检查视图值
			String cv_checkViews = NetUtil.getUrlParam(cmdurl, "cv_checkviews");  // 格式如 viewName=<数据名称>,viewName2=<数据名称>
			// Required view values are validated first. A missing value shows a toast and stops
			// the command.
			if (!checkViewValues(cv_checkViews))
				return ;
			// 判断 cv_confirm，如含Cv_confirm
            String cv_confirm = NetUtil.getUrlParam(cmdurl, "cv_confirm");
            if (cv_confirm != null && cv_confirm.length() > 0) {
                // The parameter is removed before the command is re-run on OK, so the rerun does
                // not ask again. The rerun goes through substitution and the remaining guards, so
                // a cv_tip shows after a confirmed cv_confirm.
                final String confirmCmd = NetUtil.removeUrlParam(cmdurl, "cv_confirm");
                AlertDialog.Builder builder = UserApp.createAlertBuilder(theAct) ;
                // Each "#13" in the message text becomes a line break.
                builder.setMessage(cv_confirm.replaceAll("#13", "\n"));
                builder.setPositiveButton(UserApp.getResString("ba_btn_ok"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    	UserApp.dismissDialog(dialog);
                    	doExecUrlEx(view, confirmCmd);
                    }
                });
                // Cancel has no listener, so declining just closes the dialog and the command is
                // never run.
                builder.setNegativeButton(UserApp.getResString("ba_btn_cancel"), null);
                UserApp.showDialog(builder.create());
                return;
            }
			// 判断 cv_tip，如含Cv_tip
			String cv_tip = NetUtil.getUrlParam(cmdurl, "cv_tip");
            if (cv_tip != null && cv_tip.length() > 0) {
                // Like cv_confirm, but with only an OK button. The command resumes without cv_tip
                // once the tip is acknowledged.
                final String tipCmd = NetUtil.removeUrlParam(cmdurl, "cv_tip");
                AlertDialog.Builder builder = UserApp.createAlertBuilder(theAct) ;
                builder.setMessage(cv_tip.replaceAll("#13", "\n"));
                builder.setPositiveButton(UserApp.getResString("ba_btn_ok"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    	UserApp.dismissDialog(dialog);
                    	doExecUrlEx(view, tipCmd);
                    }
                });
                UserApp.showDialog(builder.create());
                return;
            }
            // 判断 cv_execwhen
            String cv_execwhen = NetUtil.getUrlParam(cmdurl, "cv_execwhen") ;
            // The command runs only when cv_execwhen is absent or its trimmed expression evaluates
            // true.
            if (cv_execwhen != null && !CtAcExprHelper.evalExpr(CtActEnvHelper.trimExprVal(cv_execwhen)))
            	return ;
            // 判断 cv_addtoHistory，是否需要把当前窗口显示值保存到 history堆栈，以便返回时重新显示
            if ("1".equals(NetUtil.getUrlParam(cmdurl, "cv_addtohistory")))
            	theAct.addToHistory();
		}
		{
			// The alert needs a non-empty msg. The clickTargetView is resolved when the dialog is
			// built and clicked only after OK.
			if (cmdurl.startsWith("cmd://alert/")) {
				String amsg = NetUtil.getUrlParam(cmdurl, "msg");
				String atitle = NetUtil.getUrlParam(cmdurl, "title");
				String clickTargetView = NetUtil.getUrlParam(cmdurl, "clickTargetView");
				if (amsg == null || amsg.length() == 0) {
					return;
				}
				amsg = amsg.replaceAll("#13", "\n");
				AlertDialog.Builder builder = UserApp.createAlertBuilder(theAct) ;
				if (atitle != null && atitle.length() > 0) {
					builder.setTitle(atitle);
				}
				builder.setMessage(amsg);
				final View targetView = CtActEnvHelper.findActSubviewOfCtName(theAct, view, clickTargetView) ;
				builder.setPositiveButton(UserApp.getResString("ba_btn_ok"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						UserApp.dismissDialog(dialog);
						if (targetView != null)
							doViewClicked(targetView);
					}
				});
				UserApp.showDialog(builder.create());
			} else if (cmdurl.startsWith("cmd://clearhistory/")) {
				theAct.ctDataLoaderStack.clear();
			} else if (cmdurl.startsWith("cmd://return/")) {
				// With no saved loader, return closes the activity. Otherwise the previous loader
				// is restored.
				if (theAct.ctDataLoaderStack.size() == 0)
					theAct.finishAct();
				else
					checkReturn();
			} else if (cmdurl.startsWith("cmd://refresh/")) {
				// refresh forces a reload. reload below reloads with a false force flag unless
				// refresh=1.
				theAct.loadData(true);
			} else if (cmdurl.startsWith("cmd://reload/")) {
				// An explicit extraParams argument wins; otherwise the current loader's value is
				// used. A "?" is prefixed so the pieces can be joined and the first character cut
				// off at the end.
				String exprm = NetUtil.getUrlParam(cmdurl, "extraParams") ;
				if (exprm == null) exprm = theAct.ctDataLoader.extraParams ;
				String extraParams = "?" + (exprm != null?exprm : "") ;
				cmdurl = NetUtil.removeUrlParam(cmdurl, "extraParams");
				String addp = null ;
				// Each addparam occurrence is appended as its own addparam=value pair and then
				// removed from cmdurl so the loop reaches the next one. For example, loader value
				// "a=1" with addparam=x gives "?a=1&addparam=x", and after the cut
				// "a=1&addparam=x".
				while ((addp=NetUtil.getUrlParam(cmdurl, "addparam")) != null) {
					if (extraParams.length() > 0) extraParams += "&" ;
					extraParams += "addparam=" + addp ;
					cmdurl = NetUtil.removeUrlParam(cmdurl, "addparam");
				}
				Map<String, Object> paramMap = NetUtil.parseUrlParams(cmdurl) ;
				for (String pm : paramMap.keySet()) {
					// Parameters whose names start with addparam_ (any case) are copied under
					// their own names into the extra parameter string.
					if (pm.toLowerCase().startsWith("addparam_")) {
						if (extraParams.length() > 0) extraParams += "&" ;
						extraParams = NetUtil.setUrlParam(extraParams, pm, DataUtil.toStr(paramMap.get(pm))) ;
					}
				}
				if (extraParams.length() > 0)
					extraParams = extraParams.substring(1) ;
				// When nothing is left after the cut, the loader keeps its previous extraParams.
				if (extraParams.length() > 0) {
					theAct.ctDataLoader.extraParams = extraParams ;
				}
				if ("1".equals(NetUtil.getUrlParam(cmdurl, "refresh"))) theAct.loadData(true);
				else theAct.loadData(false);
			} else if (cmdurl.startsWith("cmd://refreshview/")) {
				theAct.refreshCtView();
			} else if (cmdurl.startsWith("cmd://setview/")) {
				// Passing onViewTagEvents lets views configured by setview react to clicks, editor
				// actions and focus like the rest.
				CtActEnvHelper.execSetViewCmd(theAct, view, cmdurl, theAct.ctDataLoader, curMap, onViewTagEvents);
			} else if (cmdurl.startsWith("cmd://clickview/")) {
				String viewName = NetUtil.getUrlParam(cmdurl, "id");
				if (viewName != null && viewName.length() > 0) {
					View targetView = CtActEnvHelper.findActSubviewOfCtName(theAct, view, viewName) ;
					if (targetView != null) {
						doViewClicked(targetView);
					}
				}
			} else if (cmdurl.startsWith("cmd://setmapvalue/")) {
				// The *value setters get the expanded command. The *oval setters below get the
				// unexpanded srcCmdurl with the flag true. The target map is the view's map, the
				// loader's dataMap, its paraMap or the app-wide city info map.
				CtActEnvHelper.execSetMapCmd(theAct, view, cmdurl, theAct.ctDataLoader, curMap, curMap, false);
			} else if (cmdurl.startsWith("cmd://setmainvalue/")) {
				CtActEnvHelper.execSetMapCmd(theAct, view, cmdurl, theAct.ctDataLoader, curMap, theAct.ctDataLoader.dataMap, false);
			} else if (cmdurl.startsWith("cmd://setparamvalue/")) {
				CtActEnvHelper.execSetMapCmd(theAct, view, cmdurl, theAct.ctDataLoader, curMap, theAct.ctDataLoader.paraMap, false);
			} else if (cmdurl.startsWith("cmd://setgparamvalue/")) {
				CtActEnvHelper.execSetMapCmd(theAct, view, cmdurl, theAct.ctDataLoader, curMap, UserApp.getInstance().getCityInfoMap(), false);
			} else if (cmdurl.startsWith("cmd://setshareprefvalue/")) {
				CtActEnvHelper.execSetSharePrefCmd(theAct, view, cmdurl, theAct.ctDataLoader, curMap);
			} else if (cmdurl.startsWith("cmd://setmapoval/")) {
				CtActEnvHelper.execSetMapCmd(theAct, view, srcCmdurl, theAct.ctDataLoader, curMap, curMap, true);
			} else if (cmdurl.startsWith("cmd://setmainoval/")) {
				CtActEnvHelper.execSetMapCmd(theAct, view, srcCmdurl, theAct.ctDataLoader, curMap, theAct.ctDataLoader.dataMap, true);
			} else if (cmdurl.startsWith("cmd://setparamoval/")) {
				CtActEnvHelper.execSetMapCmd(theAct, view, srcCmdurl, theAct.ctDataLoader, curMap, theAct.ctDataLoader.paraMap, true);
			} else if (cmdurl.startsWith("cmd://setgparamoval/")) {
				CtActEnvHelper.execSetMapCmd(theAct, view, srcCmdurl, theAct.ctDataLoader, curMap, UserApp.getInstance().getCityInfoMap(), true);
			} else if (cmdurl.startsWith("cmd://selectitem/")) {
				doExecSelectItem(view, cmdurl) ;
			} else {
				if (cmdurl.startsWith("cmd://sort/")) {
					// cmd://sort/?list=<列表变量名>&field=<排序字段>&order=<desc|asc>&listview=<列表变量绑定的显示列表>
					String lname = NetUtil.getUrlParam(cmdurl, "list") ;
					String fname = NetUtil.getUrlParam(cmdurl, "field") ;
					String order = NetUtil.getUrlParam(cmdurl, "order") ;
					// A missing list or field, or an order other than desc or asc, makes the sort
					// a no-op.
					if (!("desc".equals(order) || "asc".equals(order))
							|| lname == null || fname == null)
					{
						
					} else {
						// The list is looked up by name, then under the DataBand_ prefix.
						Map<String, Object> vmap = theAct.ctDataLoader.getCurrentDataMap() ;
						Object listv = vmap.get(lname) ;
						if (listv == null && vmap.containsKey("DataBand_" + lname))
							listv = vmap.get("DataBand_" + lname) ;
						List<Map<String, Object>> list = DataUtil.toList(listv) ;
						if (list != null) {
							// Sorts the maps in place, ascending only for "asc", so views bound to
							// the same list see the new order.
							MapSortComparator.sortMaps(list, fname, false, "asc".equals(order));
							String listname = NetUtil.getUrlParam(cmdurl, "listview") ;
							// listview names the bound list view and defaults to the list name.
							// Only an ArrayAdapter is told to redraw.
							if (listname == null || listname.length() == 0) listname = lname ;
							int lvid = theAct.ctDataLoader.getFieldViewId(listname) ;
							View lv = theAct.findViewById(lvid) ;
							if (lv instanceof ListView) {
								ListAdapter la = ((ListView)lv).getAdapter() ;
								if (la instanceof ArrayAdapter)
									((ArrayAdapter)la).notifyDataSetChanged();
							}
						}
					}
				} else if (cmdurl.startsWith("cmd://cvpost/")) {
					Map<String, String> urlparams = DataUtil.toStringMap(NetUtil.parseUrlParams(cmdurl)) ;
					String postfields = urlparams.get("postfields") ;
					Map<String, Object> pmap = new HashMap<String, Object>() ;
					boolean refreshData = false ;
					// Earlier post parameters are carried over when useCurCvHelper=1 or
					// usePrevPostFields=1. postfields entries then overwrite matching keys.
					if (("1".equals(urlparams.get("useCurCvHelper")) || "1".equals(urlparams.get("usePrevPostFields"))) && theAct.ctDataLoader.postParams != null) {
						pmap.putAll(theAct.ctDataLoader.postParams) ;
					}
					pmap = getCvPostMap(pmap, postfields) ;
					CtDataLoader curLoader = null ;
					// Unless useCurCvHelper=1, the current UI values are saved into the current
					// loader, that loader is pushed onto the stack and a new CvDataLoader replaces
					// it. checkReturn undoes exactly this.
					if (!"1".equals(urlparams.get("useCurCvHelper"))) {
						Map<String, Object> vmap = new HashMap<String, Object>() ;
						CtActEnvHelper.saveUiValueMap(theAct, theAct.getRootView(), vmap);
						// An empty snapshot is stored as null, so checkReturn skips the restore
						// step.
						theAct.ctDataLoader.uiValMap = vmap.size() == 0? null : vmap ;
						theAct.ctDataLoaderStack.add(theAct.ctDataLoader);
						curLoader = new CvDataLoader();
						theAct.setCtDataLoader(curLoader);
					}
					// Initialises whichever loader is now current: the new one, or the existing
					// one with useCurCvHelper=1.
					theAct.ctDataLoader.initLoaderParams(theAct, urlparams) ;
					if ("1".equals(urlparams.get("forceRefresh")))
						refreshData = true ;
					// Any post fields force a refresh and replace the loader's postParams.
					// forceRefresh=1 forces one too.
					if (pmap.size() > 0) {
						refreshData = true ;
						theAct.ctDataLoader.postParams = pmap ;
					}
					theAct.loadData(refreshData) ;
				} else if (cmdurl.startsWith("cmd://cvadd/")) {
					Map<String, String> urlparams = DataUtil.toStringMap(NetUtil.parseUrlParams(cmdurl)) ;
					doCvAdd(view, urlparams) ;
				} else if (cmdurl.startsWith("cmd://cvcellclick/")) {
					// Acts only when a CvDataLoader is current. Missing cvId and itemId are filled
					// from it, and the result lands in dataMap under "CellClick_Res".
					if (theAct.ctDataLoader instanceof CvDataLoader) {
						CvDataLoader cvLoader = (CvDataLoader)theAct.ctDataLoader ;
						Map<String, String> urlparams = DataUtil.toStringMap(NetUtil.parseUrlParams(cmdurl)) ;
						if (!urlparams.containsKey("cvId")) {
							urlparams.put("cvId", Integer.toString(cvLoader.dataId)) ;
						}
						if (!urlparams.containsKey("itemId")) {
							urlparams.put("itemId", Integer.toString(cvLoader.itemId)) ;
						}
						urlparams.put("ctAction", "CellClick") ;
						urlparams.put("targetMapName", "CellClick_Res") ;
						doCvAdd(view, urlparams) ;
					}
				} else if (cmdurl.startsWith("cmd://addthread/")) {
			        doExecThreadAdd(view, cmdurl);
				} else if (cmdurl.startsWith("cmd://stopthread/")) {
			        doExecThreadStop(view, cmdurl);
				} else {
					AppUrlManager.gotoURL(theAct, view, cmdurl);
				}
			}
		}
	}
	/**
	 * Pops the most recently pushed loader, makes it current and redraws the view. Saved UI values
	 * are re-applied after the redraw. Does nothing when the stack is empty.
	 */
	public void checkReturn() {
		if(theAct.ctDataLoaderStack.size() == 0)
			return ;
		theAct.setCtDataLoader(theAct.ctDataLoaderStack.remove(theAct.ctDataLoaderStack.size()-1));
		theAct.refreshCtView(); 
		if (theAct.ctDataLoader.uiValMap != null) {
			CtActEnvHelper.restoreUiValueMap(theAct, theAct.getRootView(), theAct.ctDataLoader.uiValMap);
		}
	}
    /**
     * Loads a CvDataLoader beside the current one without replacing it. Its dataMap is stored
     * inside the current loader's dataMap under targetMapName, and clickTargetView is then
     * clicked.
     */
    private void doCvAdd(final View view, final Map<String, String> urlparams) {
		String postfields = urlparams.get("postfields") ;
		Map<String, Object> pmap = new HashMap<String, Object>() ;
		if ("1".equals(urlparams.get("usePrevPostFields")) && theAct.ctDataLoader.postParams != null) {
			pmap.putAll(theAct.ctDataLoader.postParams) ;
		}
		// Post fields work as in cvpost, except that only usePrevPostFields seeds them from the
		// current loader.
		pmap = getCvPostMap(pmap, postfields) ;
		final CvDataLoader cvLoader = new CvDataLoader() ;
		cvLoader.initLoaderParams(theAct, urlparams) ;
		boolean forceLoad = false ;
		if ("1".equals(urlparams.get("forceRefresh")))
			forceLoad = true ;
		if (pmap.size() > 0) {
			cvLoader.postParams = pmap ;
			forceLoad = true ;
		}
		String targetMapName = urlparams.get("targetMapName");
		if (targetMapName == null || targetMapName.length() == 0) // 默认的 targetMapName名称
			targetMapName = "CV_ADD_MAP_" + Integer.toString(cvLoader.dataId) ;
		final String clickTargetView = urlparams.get("clickTargetView");
		// The cache is tried only when no refresh is forced. A cache hit stores the map and clicks
		// the target immediately, without a callback.
		if (forceLoad == false && cvLoader.tryLoadFromCache()) { // 读取缓存
			theAct.ctDataLoader.dataMap.put(targetMapName, cvLoader.dataMap) ;
			if (clickTargetView != null && clickTargetView.length() > 0) { // 执行 clickTargetView
                View targetView = CtActEnvHelper.findActSubviewOfCtName(theAct, view, clickTargetView) ;
                if (targetView != null)
                    doViewClicked(targetView);
            }
		} else {
			final String mapName = targetMapName ;
			cvLoader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
				@Override
				public void onDataError(String errMsg) {
					// Login errors are left to AppUrlManager. Any other error is shown in an alert
					// with only an OK button.
					if (AppUrlManager.showLoginError(theAct, errMsg)) {
		    			return ;
		    		}
					AlertDialog.Builder builder = UserApp.createAlertBuilder(theAct) ;
					builder.setTitle(UserApp.getResString("ba_msg_error"));
					builder.setMessage(errMsg);
					builder.setPositiveButton(UserApp.getResString("ba_btn_ok"), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							UserApp.dismissDialog(dialog);
						}
					});
					UserApp.showDialog(builder.create());
				}
				@Override
				public void onDataCanceled() { }
				@Override
				public void onDataLoaded(CtDataLoader loader) {
					// theAct.ctDataLoader is read when the callback fires, so the map goes into
					// whichever loader is current at that moment.
					theAct.ctDataLoader.dataMap.put(mapName, cvLoader.dataMap) ;
					if (clickTargetView != null && clickTargetView.length() > 0) { // 执行 clickTargetView
			        	View targetView = CtActEnvHelper.findActSubviewOfCtName(theAct, view, clickTargetView) ;
			        	if (targetView != null)
			        		doViewClicked(targetView);
					}
				}
				@Override
				public void afterFetchData() { }
			}) ;
			// A forced load calls refreshData. Otherwise loadData may still use cached data.
			if (forceLoad)
				cvLoader.refreshData();
			else
				cvLoader.loadData();
		}
    }
	/**
	 * Parses postfields of the form "key=name,key2:name2" into ret, creating ret when it is null,
	 * and returns it. Each value is treated as a variable name wrapped as ${name}. If substitution
	 * leaves that text unchanged, the literal is kept. For example, "mode=edit" stores "edit" when
	 * ${edit} does not resolve.
	 */
	public Map<String, Object> getCvPostMap(Map<String, Object> ret, String postfields) {
		if (ret == null)
			ret = new HashMap<String, Object>() ;
		if (postfields == null || postfields.length() == 0) return ret ;
		String str = postfields ; int p ;
		// A trailing comma ends the loop on the empty remainder. Later duplicate keys overwrite
		// earlier ones and any seeded values.
		while (str != null && !"".equals(str)) {
			p = str.indexOf(',') ;
			if (p >= 0) {
				String pfitem = str.substring(0, p) ;
				str = str.substring(p+1) ;
				// '=' is tried before ':', so "a=b:c" gives key a and value "b:c". Items with
				// neither separator are skipped.
				p = pfitem.indexOf('=') ;
				if (p >= 0) {
					String szkey = pfitem.substring(0, p) ;
					String szval = pfitem.substring(p+1) ;
					String szval2 = CtActEnvHelper.checkSpecValue(theAct, "${" + szval + "}", theAct.ctDataLoader, null) ;
					if (!("${" + szval + "}").equals(szval2))
						szval = szval2 ;
					ret.put(szkey, szval) ;
				} else {
					p = pfitem.indexOf(':') ;
					if (p >= 0) {
						String szkey = pfitem.substring(0, p) ;
						String szval = pfitem.substring(p+1) ;
						String szval2 = CtActEnvHelper.checkSpecValue(theAct, "${" + szval + "}", theAct.ctDataLoader, null) ;
						if (!("${" + szval + "}").equals(szval2))
							szval = szval2 ;
						ret.put(szkey, szval) ;
					}
				}
			} else {
				String pfitem = str ;
				str = null ;
				p = pfitem.indexOf('=') ;
				if (p >= 0) {
					String szkey = pfitem.substring(0, p) ;
					String szval = pfitem.substring(p+1) ;
					String szval2 = CtActEnvHelper.checkSpecValue(theAct, "${" + szval + "}", theAct.ctDataLoader, null) ;
					if (!("${" + szval + "}").equals(szval2))
						szval = szval2 ;
					ret.put(szkey, szval) ;
				} else {
					p = pfitem.indexOf(':') ;
					if (p >= 0) {
						String szkey = pfitem.substring(0, p) ;
						String szval = pfitem.substring(p+1) ;
						String szval2 = CtActEnvHelper.checkSpecValue(theAct, "${" + szval + "}", theAct.ctDataLoader, null) ;
						if (!("${" + szval + "}").equals(szval2))
							szval = szval2 ;
						ret.put(szkey, szval) ;
					}
				} 
			}
		}
		return ret ;
	}
	/**
	 * Validates comma-separated key=label (or key:label) items by reading ${VIEW[key]}. It returns
	 * false at the first empty required field after showing a toast, and true otherwise, including
	 * for null or empty input.
	 */
	public boolean checkViewValues(String cv_checkViews) {
		if (cv_checkViews != null && cv_checkViews.length() > 0) {
			String str = cv_checkViews ; int p ;
			while (str != null && !"".equals(str)) {
				p = str.indexOf(',') ;
				String pfitem ;
				if (p >= 0) {
					pfitem = str.substring(0, p) ;
					str = str.substring(p+1) ;
				} else {
					pfitem = str ;
					str = null ;
				}
				p = pfitem.indexOf('=') ;
				if (p < 0) p = pfitem.indexOf(':') ;
				if (p >= 0) {
					String szkey = pfitem.substring(0, p) ;
					String szshow = pfitem.substring(p+1) ;
					String szval = CtActEnvHelper.checkSpecValue(theAct, "${VIEW[" + szkey + "]}", theAct.ctDataLoader, null) ;
					// A label without a "[" prefix is required and shown as is. [NOTNULL]label is
					// required and shows the label after the prefix. [NOTNULL_MSG]text shows the
					// text as the whole toast. Any other bracket prefix makes the field optional.
					if (!szshow.startsWith("[") && (szval == null || szval.length() == 0)) {
						UserApp.showShortToast(theAct, UserApp.formatResString("ba_ctact_field_not_nullable", "请填写%s的内容", szshow));
						return false ;
					} else if (szshow.startsWith("[NOTNULL]") && (szval == null || szval.length() == 0)) {
						UserApp.showShortToast(theAct, UserApp.formatResString("ba_ctact_field_not_nullable", "请填写%s的内容", szshow.substring("[NOTNULL]".length())));
						return false ;
					} else if (szshow.startsWith("[NOTNULL_MSG]") && (szval == null || szval.length() == 0)) {
						UserApp.showShortToast(theAct, szshow.substring("[NOTNULL_MSG]".length()));
						return false ;
					}
				}
			}
		}
		return true ;
	}
	
	/**
	 * Shows a choice dialog built from an inline list or from named data. The chosen value or text
	 * is written to a view, the row is optionally stored and a view is optionally clicked.
	 */
	protected void doExecSelectItem(final View view, final String cmdurl) {
		String itemlist = NetUtil.getUrlParam(cmdurl, "itemlist") ;
		final String target = NetUtil.getUrlParam(cmdurl, "target") ;
		String textfield = NetUtil.getUrlParam(cmdurl, "textfield") ;
		String valuefield = NetUtil.getUrlParam(cmdurl, "valuefield") ;
		String imagefield = NetUtil.getUrlParam(cmdurl, "imagefield") ;
		String needtrim = NetUtil.getUrlParam(cmdurl, "needtrim") ;
		boolean bNeedTrim = needtrim != null && needtrim.equals("1");
		String backGroundResource = NetUtil.getUrlParam(cmdurl, "backGroundResource");
		final String setvalue = NetUtil.getUrlParam(cmdurl, "setvalue");
		final String resultName = NetUtil.getUrlParam(cmdurl, "result"); //选择的结果信息以vmap的形式放入到ctDataLoader.paraMap中
		List<Map<String, Object>> items = null; 
		if (itemlist != null && itemlist.length() > 0) {
			// Inline form "{value=text,...}". Entries without '=' or ':' are plain text. For
			// example, "{1=Red,2=Blue}" gives [{TEXT:Red,VALUE:1},{TEXT:Blue,VALUE:2}].
			if (itemlist.startsWith("{") && itemlist.endsWith("}")) {
				items = new ArrayList<Map<String, Object>>();
				itemlist = itemlist.substring(1, itemlist.length()-1) ;
				int p ; String itm ;
				// Inline items always use TEXT for display. valuefield switches to VALUE as soon
				// as any entry carries a key.
				textfield = "TEXT" ;
				valuefield = "TEXT" ;
				String imageresource;
				while (itemlist != null) {
					if ("".equals(itemlist))
						break ;
					p = itemlist.indexOf(',') ;
					if (p >= 0) {
						itm = itemlist.substring(0,p) ;
						itemlist = itemlist.substring(p+1) ;
					} else {
						itm = itemlist ;
						itemlist = null ;
					}
					imageresource = "";
					
					p = itm.indexOf('=') ;
					if (p<0) p = itm.indexOf(':') ;
					String szkey = null ;
					if (p >= 0) {
						szkey = itm.substring(0, p) ;
						itm = itm.substring(p+1) ;
						// With imagefield set, the text part is split again at ':'. For example,
						// "a=Red:12" gives TEXT Red, VALUE a and image "12".
						if (imagefield != null && !imagefield.equals("")) {
							int pimg = itm.indexOf(':');
							if (pimg >= 0) {
								imageresource = itm.substring(pimg + 1);
								itm = itm.substring(0,pimg);
							}
							
						}
					} 
					
					Map<String, Object> itemVal = new HashMap<String, Object>(); //添加 Map
					if (bNeedTrim && itm!=null){
						itemVal.put("TEXT", itm.trim());						
					}
					else{
						itemVal.put("TEXT", itm);						
					}
					
					// 不存在时就没有存在imagefield字段和imagefield字段没有对应的值
					if (imageresource!=null && !imageresource.equals("")){
						itemVal.put(imagefield, imageresource);
					}
					
					if (p >= 0) {
						if (bNeedTrim && szkey!=null){
							itemVal.put("VALUE", szkey.trim());
						}
						else {
							itemVal.put("VALUE", szkey);
						}
						valuefield = "VALUE" ;
					}
					 
					// 判断对象是否为空
					if (!bNeedTrim 
						|| (bNeedTrim && (
								(szkey!=null && szkey.trim()!=null && !szkey.trim().equals(""))
								|| (itm!=null && itm.trim()!=null && !itm.trim().equals("")))
							)
					   )
					{
						items.add(itemVal) ;
					}
					
				}
			} else {
				// A named list is searched as the name, then DROPDOWNSQL_name, then DataBand_name,
				// then as a property path resolved by GetMapPropertyInfo.
				Map<String, Object> dataMap = theAct.ctDataLoader.getCurrentDataMap() ;
				items = DataUtil.toList(dataMap.get(itemlist));
				if (items == null) items = DataUtil.toList(dataMap.get("DROPDOWNSQL_" + itemlist));
				if (items == null) items = DataUtil.toList(dataMap.get("DataBand_" + itemlist));
				if (items == null) {
					Map<String, Object> rsvalInfo = CtActEnvHelper.GetMapPropertyInfo(dataMap, itemlist) ;
					if (rsvalInfo != null) {
						String rsvalKey = (String) rsvalInfo.get("RESULT_KEY") ;
						List<Object> rsvalList = (List<Object>) rsvalInfo.get("RESULT_LIST") ;
						Map<String, Object> rsvalMap = (Map<String, Object>) rsvalInfo.get("RESULT_MAP") ;
						// A RESULT_LIST is used directly. Otherwise the RESULT_MAP entry at
						// RESULT_KEY is used, but only if it is a List.
						if (rsvalList != null) items = DataUtil.toList(rsvalList) ;
						else if (rsvalMap != null) {
							Object o = rsvalMap.get(rsvalKey) ;
							if (o instanceof List) {
								items = DataUtil.toList(o) ;
							}
						}
					}
				}
					
			} 
		}
		// Nothing to choose from means no dialog, only the optional emptyHint toast.
		if (items == null || items.size() == 0) {
			String emptyHint = NetUtil.getUrlParam(cmdurl, "emptyHint") ;
			if (emptyHint != null && emptyHint.length() > 0) {
				UserApp.showShortToast(theAct, emptyHint) ;
			}
			return ;
		}
		if (textfield == null || textfield.length() == 0) textfield = "TEXT" ;
		// Without an explicit value field, VALUE is used if the first row has it, else the text
		// field.
		if (valuefield == null || valuefield.length() == 0) { 
			if (items.get(0).containsKey("VALUE")) valuefield = "VALUE" ;
			else valuefield = textfield ;
		}
		// The view's item_value tag holds the last chosen value. It picks the preselected row, or
		// row 0 when nothing matches.
		String szCheck = CtActEnvHelper.getTagItemValue(view, "item_value") ;
		szCheck = CtActEnvHelper.checkSpecValue(theAct, szCheck, theAct.ctDataLoader,null) ;
		if (szCheck == null) szCheck = "" ;
		String[] libitems = new String[items.size()] ;
		final String[] libvalues = new String[items.size()] ;
		int p = -1 ;
		for (int i = 0; i < items.size(); i++) {
			Map<String, Object> itemMap = items.get(i) ;
			String sztext = DataUtil.toStr(itemMap.get(textfield)) ;
			// Missing text shows as "<index>:null" and a missing value becomes the index. For
			// example, the second row without a value gets "1".
			if (sztext == null)
				sztext = Integer.toString(i) + ":null" ;
			libitems[i] = sztext ;
			libvalues[i] = DataUtil.toStr(itemMap.get(valuefield)) ;
			if (libvalues[i] == null) libvalues[i] = Integer.toString(i) ;
			if (p < 0 && szCheck.equals(libvalues[i])) p = i ;
		}
		if (p < 0) p = 0 ;
		final String clickTargetView = NetUtil.getUrlParam(cmdurl, "clickTargetView") ;
		String dlgTitle = NetUtil.getUrlParam(cmdurl, "title") ;
		final List<Map<String, Object>> rows = items ;
		String strcancel = NetUtil.getUrlParam(cmdurl, "cancelButton") ;
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				UserApp.dismissDialog(dialog);
				// which indexes libvalues, libitems and rows in the same order as items, for both
				// the plain list and the image adapter.
				String val = libvalues[which] ;
				String outVal = libitems[which] ;
				if (resultName != null && resultName.length() > 0)
					theAct.ctDataLoader.paraMap.put(resultName, rows.get(which)) ;
				// Storing the value back on the tag makes the next opening preselect this choice.
				CtActEnvHelper.setTagItemValue(view, "item_value", val);
				View theView = null ;
				if (target != null && target.length() > 0) {
					int vid = AppUrlManager.getAndroidResourceIdOfURL("res://id/" + target) ;
					if (vid <= 0) vid = AppUrlManager.getAndroidResourceIdOfURL("res://id/ct_field_" + target) ;
					if (vid > 0) theView = theAct.findViewById(vid) ;
				} else if (view instanceof TextView || view instanceof EditText || view instanceof Button)
					theView = view ;
				if (theView != null) {
					// setvalue=1 writes the item's value. Otherwise the displayed text is written.
					if (setvalue != null && setvalue.equals("1"))
						CtActEnvHelper.setCtViewValue(theAct, theView, null, val, theAct.ctDataLoader, null);
					else
						CtActEnvHelper.setCtViewValue(theAct, theView, null, outVal, theAct.ctDataLoader, null);
				}
				if (clickTargetView != null && clickTargetView.length() > 0) {
					View targetView = CtActEnvHelper.findActSubviewOfCtName(theAct, view, clickTargetView) ;
					if (targetView != null)
						doViewClicked(targetView);
				}
			}
		};
		//图片菜单选择器
		if(imagefield != null && !imagefield.equals("")){
			//backGroundResource 格式0xab、数字 或者是 资源URL
			int nbackgroud = 0;
			// backGroundResource may be "0x" hex, a number or a resource URL. For example, "0x1A"
			// parses to 26. A value that fails to parse falls back to the URL lookup.
			if(backGroundResource != null&& !backGroundResource.equals("")){
				String szbckgrid=backGroundResource;
				try{
					if(szbckgrid.startsWith("0x")){
						nbackgroud = Integer.parseInt(szbckgrid.substring(2,szbckgrid.length()), 16);
					}else{
						nbackgroud = DataUtil.toInt(szbckgrid) ;
					}
				}catch(Throwable e){
					nbackgroud = AppUrlManager.getAndroidResourceIdOfURL(szbckgrid);
				}			
				
			}
			showSelect(theAct, dlgTitle, textfield, valuefield, clickTargetView, imagefield, items, strcancel, listener,nbackgroud);
		}else{
			AlertDialog.Builder builder = UserApp.createAlertBuilder(theAct) ;
			if (dlgTitle != null && dlgTitle.length() > 0) {
				builder.setTitle(dlgTitle) ;
			}
			// hideRadioBox=1 shows a plain list. Otherwise a single-choice list with row p
			// checked.
			if ("1".equals(NetUtil.getUrlParam(cmdurl, "hideRadioBox")))
				builder.setItems(libitems, listener) ;
			else
				builder.setSingleChoiceItems(libitems, p, listener) ;
			if (strcancel != null && strcancel.length() > 0) {
				builder.setNegativeButton(strcancel, null);
			}
			UserApp.showDialog(builder.create());
		}
	}
	/**
	 * One row of the image selector, converted from an item map by showSelect.
	 */
	public static class CtImageListItem {
		public String text;
		public int    imgid;
		public String value;
	}
	/**
	 * Adapter for the image selector. The row background is em_107 unless a positive resource id
	 * is supplied.
	 */
	public static class CtImageListAdapter extends ArrayAdapter<CtImageListItem> {
		private Activity activity;
		private List<CtImageListItem> items;
		private int backgroundRes = R.drawable.em_107;
		public CtImageListAdapter(Activity act, List<CtImageListItem> list,int backgroundid) {
			super(act, 0, list);
			activity = act;
			items = list;
			if(backgroundid > 0){
				backgroundRes = backgroundid;
			}
		}
		/**
		 * Builds a fresh row on every call: the image on the left, with the text placed to its
		 * right.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			CtImageListItem item = items.get(position);
			RelativeLayout rl = new RelativeLayout(activity);
			rl.setBackgroundResource(backgroundRes);
			
			ImageView tv = new ImageView(activity);
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
			layoutParams.leftMargin = dip2px(activity, 10);
			layoutParams.topMargin  = dip2px(activity, 30);
			layoutParams.bottomMargin = dip2px(activity, 30);
			tv.setLayoutParams(layoutParams);
			tv.setBackgroundResource(item.imgid);
			// The image takes its own resource id as view id, so the text can be laid out RIGHT_OF
			// it.
			tv.setId(item.imgid);
			
			rl.addView(tv,layoutParams);			
			
			TextView tv2 = new TextView(activity);
			RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			layoutParams2.addRule(RelativeLayout.RIGHT_OF, tv.getId());
			layoutParams2.addRule(RelativeLayout.CENTER_VERTICAL);
			layoutParams2.leftMargin = dip2px(activity, 10);
			tv2.setLayoutParams(layoutParams2);
			tv2.setTextColor(Color.parseColor("#000000"));
			tv2.setTextSize(18);
			tv2.setText(item.text);
			
			rl.addView(tv2,layoutParams2);
			
			return rl;
		}
	}
	/**
	 * Converts item maps to CtImageListItem rows, parsing the image entry like backGroundResource,
	 * and shows them through CtImageListAdapter. context must be an Activity. A null title gets
	 * the default "select" string.
	 */
	public void showSelect(Context context,String title,String textfield ,String valuefield,String clickTargetView 
							,String imagefield,List<Map<String, Object>> items,String strcancel,DialogInterface.OnClickListener listener,int backgroundRes){
		List<CtImageListItem> itemsbackup = new ArrayList<CtImageListItem>();
		for(final Map<String, Object> itemv : items){			
			CtImageListItem itembackup = new CtImageListItem();
			itembackup.text = (String) itemv.get(textfield);
			itembackup.value = (String) itemv.get(valuefield);
			
			//Backroundid
			String szbackgroud = (String) itemv.get(imagefield);
			try{
				if(szbackgroud.startsWith("0x")){
					itembackup.imgid = Integer.parseInt(szbackgroud.substring(2,szbackgroud.length()), 16);
				}else{				
					itembackup.imgid = DataUtil.toInt(szbackgroud);
				}
				}catch(Throwable e){
					itembackup.imgid = AppUrlManager.getAndroidResourceIdOfURL(szbackgroud);
				}

				itemsbackup.add(itembackup);
			}
			
		CtImageListAdapter adapter = new CtImageListAdapter((Activity) context, itemsbackup,backgroundRes);
		AlertDialog.Builder builder = UserApp.createAlertBuilder(context) ;
		
		if (title == null){
			builder.setTitle(UserApp.formatResString("ba_ctact_selector_title", "请选择")) ;
		}else{
			builder.setTitle(title);
		}
		// The adapter position passed to listener matches the items order that doExecSelectItem
		// used to fill its arrays.
		builder.setAdapter(adapter, listener);

		if (strcancel != null && strcancel.length() > 0) {
			// An empty listener still lets the cancel button close the dialog.
			builder.setNegativeButton(strcancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
		}
		UserApp.showDialog(builder.create());

	}
	/**
	 * Returns true when a watched expression changed. Values are refreshed before acting. Changed
	 * commands run against the content root view; if there are none, data is reloaded without
	 * forcing.
	 */
	public boolean checkWatchExpr() {
		if (exprWatcher.isChanged()) {
			String cmds = exprWatcher.getChangedCmds();
			if (cmds != null && cmds.length() > 0) {
				exprWatcher.refreshValues();
				doExecUrl(theAct.findViewById(android.R.id.content), cmds);
			} else {
				exprWatcher.refreshValues();
				theAct.loadData(false);
			}
			return true;
		} else
			return false;
	}

	/**
	 * One timer slot. An empty name marks the slot as free for reuse. what is the slot's index in
	 * threads and is sent as the message code.
	 */
	public static class CtThreadListItem {
		public View view ;
		public String name;
		public String clickview;
		public int delayMillis; 
		public Runnable runnable;
		public int what;
		public Thread thread;
		public long startTick;
	};
	/**
	 * Created with the no-argument constructor, so it runs on the looper of the thread that built
	 * this helper. An out-of-range what is ignored.
	 */
	public Handler handler = new Handler(){ 
        public void handleMessage(android.os.Message msg) { 
        	if (msg.what < 0 || msg.what >= threads.size()) {return ;}
        	CtThreadListItem objThreadListItem ;
        	objThreadListItem = threads.get(msg.what) ;
            // The click view is found relative to the view that started the timer.
            View dataview = CtActEnvHelper.findActSubviewOfCtName(theAct, objThreadListItem.view, objThreadListItem.clickview) ;
    		if (dataview != null) { 
		    	// For a timer named "t1", the view's data map gets t1_STARTTICK and t1_CURTICK as
		    	// millisecond strings before the click.
		    	Map<String, Object> curMap = CtActEnvHelper.getDataMapOfView(objThreadListItem.view);
				// 线程ID 【 objThreadListItem.name 】 线程开始默认设置一个值，是开始的时间
		    	curMap.put(objThreadListItem.name+"_STARTTICK", Long.toString(objThreadListItem.startTick));
		    	// 线程ID 【 objThreadListItem.name 】 设置一个值，是当前时刻的时间
		    	long curTick = System.currentTimeMillis();
		    	curMap.put(objThreadListItem.name+"_CURTICK", Long.toString(curTick));
		    	
        		doViewClicked(dataview); 
			}
            super.handleMessage(msg); 
        };
    };
	/**
	 * Slots stay in place when stopped, so an index used as a message code keeps pointing at the
	 * same entry.
	 */
	protected ArrayList<CtThreadListItem> threads = new ArrayList<CtThreadListItem>() ;
	/**
	 * Starts a repeating tick named by name, with delay in milliseconds. A missing or non-numeric
	 * delay makes Integer.parseInt throw.
	 */
	protected void doExecThreadAdd(View v, String cmdurl){
		String imId = NetUtil.getUrlParam(cmdurl,"name");
		String clickTargetView = NetUtil.getUrlParam(cmdurl, "clickTargetView") ;
		String time = NetUtil.getUrlParam(cmdurl,"delay");//delay
		int b;
		CtThreadListItem objThreadListItem ;
        // A name that is already running is ignored.
        for (b = 0; b < threads.size(); b++) {
        	objThreadListItem = threads.get(b) ;
        	if(objThreadListItem.name.equals(imId)) return;
        }
        // A free slot is reused at its own index b, so its message code still maps back to it.
        for (b = 0; b < threads.size(); b++) 
        	{
        	objThreadListItem = threads.get(b) ;
        	if(objThreadListItem.name.equals(""))
        	{
        	 final CtThreadListItem threadItem = objThreadListItem ;
        	 objThreadListItem.name = imId;
        	 objThreadListItem.delayMillis = Integer.parseInt(time);
        	 objThreadListItem.clickview = clickTargetView;
        	 objThreadListItem.what = b;
        	 objThreadListItem.runnable = new Runnable() {
                 // The first run happens on the new thread and sends a tick at once. postDelayed
                 // then repeats it on the handler's thread. For example, delay 1000 ticks at about
                 // 0, 1000, 2000 ms.
                 public void run() { 
                	 //只是个通知， 具体的线程ID 有CtThreadListItem.name 携带
                     Message message = new Message(); 
                     message.what = threadItem.what; 
                     handler.sendMessage(message); 
                     handler.postDelayed(this, threadItem.delayMillis); 
                 }
             };
             objThreadListItem.view = v;
             objThreadListItem.thread = new Thread(objThreadListItem.runnable);
 		        // 循环添加，设置线程开始执行的时间，为了在线程执行中，插入到Map表中
 		     objThreadListItem.startTick = System.currentTimeMillis();
 	        objThreadListItem.thread.start();
        	return;
        	}
        	}
        objThreadListItem = new CtThreadListItem(); ;
        final CtThreadListItem threadItem = objThreadListItem ;
        objThreadListItem.name = imId;
        objThreadListItem.delayMillis = Integer.parseInt(time);
        objThreadListItem.clickview = clickTargetView;
        // The size before the add equals the new entry's index.
        objThreadListItem.what = threads.size();
        threads.add(objThreadListItem) ;
        objThreadListItem.runnable = new Runnable() {
            public void run() { 
           	 //只是个通知， 具体的线程ID 有CtThreadListItem.name 携带
                Message message = new Message(); 
                message.what = threadItem.what; 
                handler.sendMessage(message); 
                handler.postDelayed(this, threadItem.delayMillis); 
            }
        };
        objThreadListItem.view = v;
        objThreadListItem.thread = new Thread(objThreadListItem.runnable);
		        // 循环添加，设置线程开始执行的时间，为了在线程执行中，插入到Map表中
		        objThreadListItem.startTick = System.currentTimeMillis();   
	        objThreadListItem.thread.start();
	}
	/**
	 * all=1 stops and clears every timer. Otherwise the named timer is stopped and its slot freed
	 * but left in the list.
	 */
	protected void doExecThreadStop(View v,String cmdurl){
        String allStop = NetUtil.getUrlParam(cmdurl,"all");//停止限定目标的线程，应该是定时器某个指定的实例，还是所有的实例都要停止
        if(allStop != null && allStop.equals("1")){
        	stopAllThread(true);
        }else{
        	String imId = NetUtil.getUrlParam(cmdurl,"name");
        	CtThreadListItem objThreadListItem ;
        	for(int b = 0;b <threads.size();b ++) {
        		objThreadListItem = threads.get(b) ;
        		if(objThreadListItem.name.equals(imId))
        		{		
        			if(handler != null && objThreadListItem.runnable != null) {
        				handler.removeCallbacks(objThreadListItem.runnable); 
        			}
        			objThreadListItem.name = "";
        			objThreadListItem.runnable = null;
    				objThreadListItem.thread = null ;
        			return;
        		}
        	}
        }
	}
	/**
	 * clearAll=false removes pending ticks but keeps the names, so resumeAllThread can restart
	 * them. clearAll=true frees every slot and empties the list.
	 */
	public void stopAllThread(boolean clearAll){
		CtThreadListItem objThreadListItem ;
    	for (int b = 0; b < threads.size(); b++) {
    		objThreadListItem = threads.get(b) ;
    		if (!objThreadListItem.name.equals("")) {
    			if(handler != null && objThreadListItem.runnable != null) {
    				handler.removeCallbacks(objThreadListItem.runnable); 
    			}
    			if (clearAll)
    				objThreadListItem.name = "";
    			objThreadListItem.runnable = null;
    			objThreadListItem.thread = null ;
    		}
    	}
    	if (clearAll)
    		threads.clear();
	}
	/**
	 * Restarts only entries paused by stopAllThread(false): named, with runnable and thread both
	 * null. startTick is left unchanged, so STARTTICK still shows the first start.
	 */
	public void resumeAllThread() {
    	for (int i=0; i <threads.size();i++) {
    		CtThreadListItem item = threads.get(i) ;
    		if (item.name.equals("") || item.runnable != null || item.thread != null)
    			continue ;
			item.runnable = new Runnable() {
	            public void run() { 
	           	 //只是个通知， 具体的线程ID 有CtThreadListItem.name 携带
	                Message message = new Message(); 
	                message.what = item.what; 
	                handler.sendMessage(message); 
	                handler.postDelayed(this, item.delayMillis); 
	            }
			};
			item.thread = new Thread(item.runnable);
			item.thread.start();
		}
	}
	/**
	 * Rounds to the nearest pixel. For example, at density 1.5, 10 dp gives 15.5, which truncates
	 * to 15.
	 */
	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}
	/**
	 * Inverse of dip2px, rounded the same way. For example, 15 px at density 1.5 gives 10.5, which
	 * truncates to 10.
	 */
	public static int px2dip(Context context, float pxValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (pxValue / scale + 0.5f);
	}
	/**
	 * Orders maps by one String field, with a missing field counted as "". desc reverses the
	 * result.
	 */
	public static class ListSortComparator implements Comparator<Object> {
		private String fieldName ;
		private boolean desc ;
		public ListSortComparator(String fieldName, boolean desc) {
			super();
			this.fieldName = fieldName;
			this.desc = desc;
		}
		@Override
		public int compare(Object m1, Object m2) {
			try {
				Map<?,?> mm1 = (Map<?,?>)m1 ;
				Map<?,?> mm2 = (Map<?,?>)m2 ;
				String sz1,sz2;
				// A non-String field value makes the cast throw, and the outer catch then treats
				// the pair as equal.
				if (mm1.get(fieldName) == null) sz1 = "";
				else sz1 = (String)mm1.get(fieldName) ;
				if (mm2.get(fieldName) == null) sz2 = "";
				else sz2 = (String)mm2.get(fieldName) ;
				try {
					Double n1,n2;
					n1 = DataUtil.toDouble(sz1);
					n2 = DataUtil.toDouble(sz2);
					// The numeric branch returns 0 for equal numbers. A
					// conversion that throws falls back to string comparison.
					int cmpr = Double.compare(n1, n2) ;
					if (desc) cmpr = -cmpr ;
					return cmpr ;
				} catch (Exception e) {
					// String order applies only when the numeric conversion throws. For example,
					// "10" and "9" compare numerically as 10 > 9, but as strings "10" sorts first.
					int cmpr = sz1.compareTo(sz2) ;
					if (desc) cmpr = -cmpr ;
					return cmpr ;
				}
			} catch (Exception e) {
				return 0 ;
			}
		}
	}
	/**
	 * Forwards to a static setter on CtActEnvHelper, so the value is not held by this helper
	 * instance.
	 */
	public void setClickDelayTime(int millisec) {
		CtActEnvHelper.setClickDelayTime(millisec);
	}
}
