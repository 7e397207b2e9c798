package com.lorrazo.common.select;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.NetUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.AppUrlParserIntf;
import com.lorrazo.ba.ctact.CtAcExprHelper;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CvActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SelectParserRegistry{
	private Activity activity;
	
	public static class SelectUrlParser implements AppUrlParserIntf{
		@Override
		public String getParserName() {
			return "CtSelectUrlParser";
		}

		@Override
		public boolean gotoUrl(Context context, String mUrl) {
			// Returns false for other URLs so that another parser can take them; a matching URL
			// requires the context to be an Activity.
			if(!isMyUrl(mUrl)) return false;
			SelectParserRegistry pr = new SelectParserRegistry();
			Activity cur = (Activity)context;
			pr.launch(cur, mUrl);
			return true;
		}

		@Override
		public String getSampleUrl() {
			return "app://selectitem/?";
		}

		@Override
		public String getUrlProtocol() {
			return "app://selectitem/";
		}
		@Override
		public String getDescribe() {
			return "按分组方式选择资源";
		}
		@Override
		public boolean isMyUrl(String mUrl) {
			return mUrl.startsWith(this.getUrlProtocol());
		}
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void launch(Activity activity,String sUrl){
		this.activity = activity;
        // When cv_execwhen is given and its trimmed expression evaluates to false, nothing
        // happens.
        String cvExecWhen = NetUtil.getUrlParam(sUrl, "cv_execwhen");
        if (cvExecWhen != null && !CtAcExprHelper.evalExpr(CtActEnvHelper.trimExprVal(cvExecWhen)))
        	return;
        
        List<Map<String,Object>> filesList=null;
        String itemList = NetUtil.getUrlParam(sUrl, "itemlist");
		String textKey =  NetUtil.getUrlParam(sUrl, "textfield");
		String valueKey = NetUtil.getUrlParam(sUrl, "valuefield");
		String filterKey  = NetUtil.getUrlParam(sUrl, "filterfield");
		String imgePamraKey  = NetUtil.getUrlParam(sUrl, "imagefield");
		String needTrim = NetUtil.getUrlParam(sUrl, "needtrim");
		String expandAll = NetUtil.getUrlParam(sUrl, "expandall");
		String resultName = NetUtil.getUrlParam(sUrl, "gResultName");
		String title = NetUtil.getUrlParam(sUrl, "title");
		// expandall defaults to "1", so groups open expanded unless the URL says otherwise.
		if(expandAll==null || expandAll.equals("")) expandAll = "1";
		boolean trimText = needTrim != null && needTrim.equals("1");
        
        if (itemList != null && itemList.length() > 0) {
        	// An itemlist wrapped in braces is parsed inline; any other value names a list to look
        	// up.
        	if (itemList.startsWith("{") && itemList.endsWith("}")) {
        		filesList = new ArrayList<Map<String,Object>>();
				// Strips the braces. For "{a}", the first substring gives "a}" and the second
				// keeps its first length minus two characters, "a".
				itemList=itemList.substring(1).substring(0,itemList.length()-2);
				
				// 每项格式：值=文本:分组，各项以逗号分隔
				for(valueKey="TEXT"; ; ){
					if(itemList == null || "".equals(itemList)){
						textKey = "TEXT";
						break;
					}
					int listsplit=itemList.indexOf(',');
					String mSplit=null;
					if (listsplit >= 0){
						mSplit=itemList.substring(0, listsplit);
						itemList = itemList.substring(listsplit+1);
					}else{
						mSplit=itemList;
						itemList=null;
					}
					String filesStr= mSplit;
					listsplit=mSplit.indexOf('=');
					if(listsplit<0){
						listsplit=mSplit.indexOf(':');
					}
					String valueStr=null;
					String filterStr="";
					if (listsplit >= 0){
						valueStr =mSplit.substring(0, listsplit);
						filesStr=mSplit.substring(listsplit+1);
						int groupSplit=filesStr.indexOf(':');
						if (groupSplit >= 0) {
							filterStr = filesStr.substring(groupSplit + 1);
							filesStr = filesStr.substring(0, groupSplit);
						}
					}
					Map<String, Object> mapStr=new HashMap<String, Object>();
					if(trimText && filesStr != null){
						mapStr.put("TEXT", filesStr.trim());
					}else{
						mapStr.put("TEXT", filesStr);
					}

					// filterKey becomes "GROUP" only if some entry names a group; otherwise the
					// URL's filterfield stays.
					if(filterStr!=null && !filterStr.equals("")){
						mapStr.put("GROUP", filterStr);
						filterKey = "GROUP";
					}
					if(listsplit >= 0){
						if(!trimText || valueStr == null){
							mapStr.put("VALUE", valueStr);
						}else{
							mapStr.put("VALUE", valueStr.trim());
						}
						valueKey = "VALUE";
					}	
					// With trimming on, entries whose value and text are both blank are dropped.
					if(trimText && (valueStr == null || valueStr.trim()==null || valueStr.trim().equals(""))
							&& (filesStr == null || filesStr.trim()==null || filesStr.trim().equals(""))){
						continue;
					}
					filesList.add(mapStr);
				}
        	}else if(activity instanceof CvActivity ){
        		Map dataMap = ((CvActivity)activity).cvDataLoader.getCurrentDataMap();
        		filesList=DataUtil.toList(dataMap.get(itemList));
        		if(filesList==null){
        			filesList=DataUtil.toList(dataMap.get("DROPDOWNSQL_"+itemList));
        		}
        		if(filesList==null){
        			filesList=DataUtil.toList(dataMap.get("DataBand_"+itemList));
        		}
        		if(filesList==null){
        			   Map<String,Object> grp=CtActEnvHelper.GetMapPropertyInfo(dataMap, itemList);
        	           if (grp!=null){
        	        	   String mKey=(String)grp.get("RESULT_KEY");
        	        	   List listRst=(List)grp.get("RESULT_LIST");
        	        	   Map maoRst=(Map)grp.get("RESULT_MAP");
        	        	   if (listRst!=null){
        	        		   filesList= DataUtil.toList(listRst);
        	        	   }else if (maoRst!=null){
        	        		   Object oRst=maoRst.get(mKey);
        	        		   if(oRst instanceof List<?>){
        	        			   filesList = DataUtil.toList(oRst);
        	        		   }
        	        	   }
        	           }
        			
        		}
        	}
        	// Any named list not found so far is read from UserApp's city info map; when the
        	// activity is not a CvActivity, every named list comes from there.
        	if(filesList==null){
        		filesList=DataUtil.toList(UserApp.getInstance().getCityInfoMap().get(itemList));
        	}
        }
        if(filesList != null && filesList.size() != 0){
        	if(textKey == null || textKey.length() == 0) textKey = "TEXT";
           	// Without a valuefield, the value key is "VALUE" if the first item has that key;
           	// otherwise it is the text key, so the text itself is stored as the value.
           	if(valueKey == null || valueKey.length() == 0){
        		Map item0 = filesList.get(0);
        		if(item0.containsKey("VALUE")){
        			valueKey = "VALUE";
        		}else{
        			valueKey = textKey;
        		}
        	}
           	
        	// The selector opens only when no imagefield parameter is given.
        	if(imgePamraKey == null || imgePamraKey.equals("")){
            	Bundle bundle = new Bundle();
            	bundle.putString("textfield", textKey);
            	bundle.putString("valuefield", valueKey);
            	bundle.putString("groupfield", filterKey);
            	bundle.putString("expandall", expandAll);
            	bundle.putString("needtrim", needTrim);
            	bundle.putString("gResultName", resultName);
            	bundle.putString("title", title);
            	// The list travels through UserApp's city info map rather than the bundle. It is
            	// stored under a key made from the current time in milliseconds, which
            	// CtListViewActivity reads back through listname.
            	String random=Long.toString(System.currentTimeMillis());
            	UserApp.getInstance().getCityInfoMap().put(random, filesList);
            	bundle.putString("listname", random);
            	UserApp.openActivity(activity, CtListViewActivity.class, false, bundle);
        	}
        }else{
        	// An empty or missing list opens nothing; the emptyHint parameter, if non-empty, is
        	// shown as a short toast.
        	String hint = NetUtil.getUrlParam(sUrl, "emptyHint");
        	if(hint != null && hint.length() > 0){
        		UserApp.showShortToast(activity, hint);
        	}
        	
        }
	}
}
